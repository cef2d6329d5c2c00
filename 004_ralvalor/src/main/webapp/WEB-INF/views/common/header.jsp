<%--
  页头与菜单 (common header + menu fragment).
  Include it inside <body> of a page served by a BaseAction handler:
      <%@ include file="/WEB-INF/views/common/header.jsp" %>
  The including page needs nothing else: this file declares the JSTL prefix "c" itself (the same
  declaration in the page is allowed) and only reads the model attributes navList (List<Navigate>)
  and menuList (List<Menu>), each node with id, href, desc and active. The active nodes carry
  class="active". Links are written with the context path. Static files go under /static/ (no login).
--%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<div class="header">
    <ul class="nav">
        <c:forEach items="${navList}" var="nav">
            <li class="${nav.active ? 'active' : ''}"><a href="${pageContext.request.contextPath}${nav.href}"><c:out value="${nav.desc}"/></a></li>
        </c:forEach>
    </ul>
    <span class="user">
        <c:out value="${pageContext.request.userPrincipal.name}"/>
        <a href="${pageContext.request.contextPath}/j_spring_security_logout">退出</a>
    </span>
</div>
<div class="menu">
    <ul>
        <c:forEach items="${menuList}" var="menu">
            <li class="${menu.active ? 'active' : ''}"><a href="${pageContext.request.contextPath}${menu.href}"><c:out value="${menu.desc}"/></a></li>
        </c:forEach>
    </ul>
</div>
