<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="java.util.ResourceBundle, oracle.sysman.emSDK.eml.SDKUIMsg, oracle.sysman.emSDK.util.jdk.NLSUtil" %><%
  ResourceBundle msg = NLSUtil.getBundle(SDKUIMsg.class.getName(), request);
%><!DOCTYPE html>
<html lang="<%= msg.getLocale().getLanguage().length() == 0 ? "en" : msg.getLocale().getLanguage() %>">
<body>
<p><%= msg.getString("BROWSER_INCOMPATIBLE") %></p>
<p><%= msg.getString("COMPATIBLE_BROWSERS") %></p>
</body>
</html>
