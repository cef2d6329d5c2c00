<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>初始化引导 - 通信链路类型</title>
    <%@ include file="post.jspf" %>
</head>
<body>
<h2>初始化引导: 1. 通信链路类型</h2>
<form onsubmit="return setupPost(this, false, '${pageContext.request.contextPath}/setup.do?step=base')">
    <input type="hidden" name="step" value="type">
    <p><label><input type="radio" name="communication_type" value="0" ${communication_type == 0 ? 'checked' : ''}> http双向通信</label></p>
    <p><label><input type="radio" name="communication_type" value="1" ${communication_type == 1 ? 'checked' : ''}> ftp单向通信</label></p>
    <p><button type="submit">下一步</button></p>
</form>
</body>
</html>
