<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>CSAgent 登录</title>
</head>
<body>
<h2>CSAgent ${version}</h2>
<c:if test="${not empty param.error and not empty sessionScope.SPRING_SECURITY_LAST_EXCEPTION}">
    <p class="error" style="color:red">登录失败: <c:out value="${sessionScope.SPRING_SECURITY_LAST_EXCEPTION.message}"/></p>
</c:if>
<form method="post" action="${pageContext.request.contextPath}/j_spring_security_check">
    <p><label>用户名 <input type="text" name="j_username" autofocus></label></p>
    <p><label>密码 <input type="password" name="j_password"></label></p>
    <p><button type="submit">登录</button></p>
</form>
</body>
</html>
