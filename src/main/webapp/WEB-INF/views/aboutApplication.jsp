<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="oracle.cabo.ui.RenderingContext, oracle.cabo.share.config.Configuration,
            oracle.cabo.ui.data.DataObjectList, oracle.sysman.eml.app.AboutApplication" %><%!
  static String html(Object text)
  {
    return text == null ? "" : text.toString().replace("&", "&amp;").replace("<", "&lt;")
      .replace(">", "&gt;").replace("\"", "&quot;");
  }

  /** The list's values of the key, one item a line. */
  static String items(DataObjectList list, String key)
  {
    StringBuffer out = new StringBuffer();
    for (int i = 0; i < list.getLength(); i++)
      out.append("<li>").append(html(list.getItem(i).selectValue(null, key))).append("</li>\n");
    return out.toString();
  }
%><%
  AboutApplication about = (AboutApplication) request.getAttribute("aboutApplication");
  RenderingContext rendering = new RenderingContext()
  {
    public Configuration getConfiguration()
    {
      return null;
    }
  };
%><!DOCTYPE html>
<html>
<head><title><%= html(request.getAttribute("header")) %></title></head>
<body>
<% if (request.getAttribute("oraclelogo") != null) { %><img src="<%= html(request.getAttribute("oraclelogo")) %>" alt=""><% } %>
<h1><%= html(request.getAttribute("header")) %></h1>
<p class="product"><%= html(request.getAttribute("productLabel")) %> <%= html(request.getAttribute("productVersionText")) %></p>
<p class="access"><%= html(request.getAttribute("accessLabel")) %>: <%= html(about.AccessibilityMode(rendering)) %></p>
<% if (request.getAttribute("dbLabel") != null) { %>
<h2><%= html(request.getAttribute("dbLabel")) %></h2>
<ul class="db"><%= items(about.getSupportedDBList(), "dbVersionText") %></ul>
<% } if (request.getAttribute("iasLabel") != null) { %>
<h2><%= html(request.getAttribute("iasLabel")) %></h2>
<ul class="ias"><%= items(about.getSupportedIASList(), "iasVersionText") %></ul>
<% } %>
<p class="copyright"><%= html(request.getAttribute("copyrightText")) %></p>
<p class="otn"><%= html(request.getAttribute("otnText")) %>
  <a href="<%= html(request.getAttribute("otnUrlText")) %>"><%= html(request.getAttribute("otnUrlText")) %></a></p>
<p class="warning"><%= html(request.getAttribute("warningText")) %></p>
</body>
</html>
