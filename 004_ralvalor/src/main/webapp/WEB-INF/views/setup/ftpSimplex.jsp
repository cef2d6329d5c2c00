<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>初始化引导 - ftp单向通信</title>
    <%@ include file="post.jspf" %>
</head>
<body>
<h2>初始化引导: 2. ftp单向通信</h2>
<p>本地ftp服务器接收对端上传的数据, 本端的数据上传到目的ftp服务器.</p>
<form id="form" onsubmit="return setupPost(this, false, '${pageContext.request.contextPath}/setup.do?step=prs')">
    <input type="hidden" name="step" value="ftpSimplex">
    <p><label>网络位置
        <select name="network_location">
            <option value="1" ${network_location == 1 ? 'selected' : ''}>1: 内网</option>
            <option value="2" ${network_location == 2 ? 'selected' : ''}>2: 接入网</option>
        </select></label></p>
    <p><label>目的ftp服务器地址 <input type="text" name="network_dest_host" value="${network_dest_host}"></label></p>
    <p><label>目的ftp服务器端口 <input type="text" name="network_dest_port" value="${network_dest_port}"></label></p>
    <p><label>目的ftp服务器账号 <input type="text" name="network_dest_username" value="${network_dest_username}"></label></p>
    <p><label>目的ftp服务器密码 <input type="password" name="network_dest_password" value="${network_dest_password}"></label></p>
    <p><label>本地ftp服务器监听端口 <input type="text" name="network_local_port" value="${network_local_port}"></label></p>
    <p><label>本地ftp服务器账号 <input type="text" name="network_local_username" value="${network_local_username}"></label></p>
    <p><label>本地ftp服务器密码 <input type="password" name="network_local_password" value="${network_local_password}"></label></p>
    <p><label>HTTP协议代理替换Header信息
        <select name="agent_http_header_replace_enable">
            <option value="1" ${agent_http_header_replace_enable == 1 ? 'selected' : ''}>1: 启用</option>
            <option value="0" ${agent_http_header_replace_enable == 0 ? 'selected' : ''}>0: 不启用</option>
        </select></label></p>
    <p><label>替换后的User-Agent <input type="text" name="agent_http_header_user_agent" size="80" value="${agent_http_header_user_agent}"></label></p>
    <p>
        <button type="button" onclick="setupPost(document.getElementById('form'), true)">检查</button>
        <button type="submit">下一步</button>
    </p>
</form>
</body>
</html>
