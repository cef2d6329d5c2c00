<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>初始化引导 - 完成</title>
    <%@ include file="post.jspf" %>
</head>
<body>
<h2>初始化引导: 4. 完成</h2>
<p>保存配置并启动CSAgent服务, 然后登录.</p>
<form onsubmit="return setupPost(this, false, '${pageContext.request.contextPath}/login.do')">
    <input type="hidden" name="step" value="over">
    <p><button type="submit">完成</button></p>
</form>
</body>
</html>
