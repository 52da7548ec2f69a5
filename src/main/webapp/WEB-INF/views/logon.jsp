<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="java.util.ResourceBundle" %><%!
  static String html(Object text)
  {
    return text == null ? "" : text.toString().replace("&", "&amp;").replace("<", "&lt;")
      .replace(">", "&gt;").replace("\"", "&quot;");
  }
%><%
  ResourceBundle msg = (ResourceBundle) request.getAttribute("loginBundle");
  Object intro = session.getAttribute("EM_introStr");
%><!DOCTYPE html>
<html lang="<%= msg.getLocale().getLanguage().length() == 0 ? "en" : msg.getLocale().getLanguage() %>">
<head><title><%= html(msg.getString("LOGON")) %></title></head>
<body>
<h1><%= html(msg.getString("LOGON")) %></h1>
<% if (intro != null) { %><p class="intro"><%= html(intro) %></p><% } %>
<form method="post" action="<%= html(response.encodeURL((String) request.getAttribute("loginUrl"))) %>">
  <p><label><%= html(msg.getString("USER_NAME")) %>
    <input type="text" name="userName" value="<%= html(session.getAttribute("EM_userNameStr")) %>"></label></p>
  <p><label><%= html(msg.getString("PASSWORD")) %>
    <input type="password" name="userPassword"></label></p>
  <p><input type="submit" value="<%= html(msg.getString("LOGON")) %>"></p>
</form>
</body>
</html>
