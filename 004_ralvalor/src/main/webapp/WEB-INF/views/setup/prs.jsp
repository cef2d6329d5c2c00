<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>初始化引导 - PRS集成</title>
    <%@ include file="post.jspf" %>
</head>
<body>
<h2>初始化引导: 3. PRS集成</h2>
<form id="form" onsubmit="return setupPost(this, false, '${pageContext.request.contextPath}/setup.do?step=over')">
    <input type="hidden" name="step" value="prs">
    <p><label>是否启用PRS集成模块
        <select name="integrate_prs_enable">
            <option value="0" ${integrate_prs_enable == 0 ? 'selected' : ''}>0: 不启用</option>
            <option value="1" ${integrate_prs_enable == 1 ? 'selected' : ''}>1: 启用</option>
        </select></label></p>
    <fieldset ${network_location == 1 ? '' : 'disabled'}>
        <legend>内网(网络位置 1): PRS后台应用机</legend>
        <p><label>资源配置同步周期(毫秒) <input type="text" name="integrate_prs_resource_sync_period_millis" value="${integrate_prs_resource_sync_period_millis}"></label></p>
        <p><label>开放平台内部HttpProxy端口 <input type="text" name="integrate_prs_self_http_proxy_port" value="${integrate_prs_self_http_proxy_port}"></label></p>
        <p><label>开放平台内部SocksProxy端口 <input type="text" name="integrate_prs_self_socks_proxy_port" value="${integrate_prs_self_socks_proxy_port}"></label></p>
        <p><label>MDP数据库地址 <input type="text" name="integrate_prs_auth_mdp_jdbc_url" value="${integrate_prs_auth_mdp_jdbc_url}"></label></p>
        <p><label>MDP数据库驱动 <input type="text" name="integrate_prs_auth_mdp_jdbc_driver" value="${integrate_prs_auth_mdp_jdbc_driver}"></label></p>
        <p><label>MDP数据库账号 <input type="text" name="integrate_prs_auth_mdp_jdbc_username" value="${integrate_prs_auth_mdp_jdbc_username}"></label></p>
        <p><label>MDP数据库密码 <input type="password" name="integrate_prs_auth_mdp_jdbc_password" value="${integrate_prs_auth_mdp_jdbc_password}"></label></p>
        <p><label>PRS数据库地址 <input type="text" name="integrate_prs_auth_prs_jdbc_url" value="${integrate_prs_auth_prs_jdbc_url}"></label></p>
        <p><label>PRS数据库驱动 <input type="text" name="integrate_prs_auth_prs_jdbc_driver" value="${integrate_prs_auth_prs_jdbc_driver}"></label></p>
        <p><label>PRS数据库账号 <input type="text" name="integrate_prs_auth_prs_jdbc_username" value="${integrate_prs_auth_prs_jdbc_username}"></label></p>
        <p><label>PRS数据库密码 <input type="password" name="integrate_prs_auth_prs_jdbc_password" value="${integrate_prs_auth_prs_jdbc_password}"></label></p>
        <p><label>PAMS数据库地址 <input type="text" name="integrate_prs_auth_pams_jdbc_url" value="${integrate_prs_auth_pams_jdbc_url}"></label></p>
        <p><label>PAMS数据库驱动 <input type="text" name="integrate_prs_auth_pams_jdbc_driver" value="${integrate_prs_auth_pams_jdbc_driver}"></label></p>
        <p><label>PAMS数据库账号 <input type="text" name="integrate_prs_auth_pams_jdbc_username" value="${integrate_prs_auth_pams_jdbc_username}"></label></p>
        <p><label>PAMS数据库密码 <input type="password" name="integrate_prs_auth_pams_jdbc_password" value="${integrate_prs_auth_pams_jdbc_password}"></label></p>
        <p><label>鉴权数据同步目标URL <input type="text" name="integrate_prs_auth_sync_url" value="${integrate_prs_auth_sync_url}"></label></p>
        <p><label>鉴权数据同步周期(毫秒) <input type="text" name="integrate_prs_auth_sync_period_millis" value="${integrate_prs_auth_sync_period_millis}"></label></p>
        <p><label>鉴权数据同步HttpProxy地址 <input type="text" name="integrate_prs_auth_http_proxy_host" value="${integrate_prs_auth_http_proxy_host}"></label></p>
        <p><label>鉴权数据同步HttpProxy端口 <input type="text" name="integrate_prs_auth_http_proxy_port" value="${integrate_prs_auth_http_proxy_port}"></label></p>
    </fieldset>
    <fieldset ${network_location == 2 ? '' : 'disabled'}>
        <legend>接入网(网络位置 2): 网关</legend>
        <p><label>网关地址列表(逗号分隔) <input type="text" name="integrate_prs_auth_gateway_ip_list" value="${integrate_prs_auth_gateway_ip_list}"></label></p>
        <p><label>网关在线情况查询端口列表(逗号分隔) <input type="text" name="integrate_prs_auth_gateway_port_list" value="${integrate_prs_auth_gateway_port_list}"></label></p>
        <p><label>网关上下线信息接收端口 <input type="text" name="integrate_prs_auth_receive_gateway_port" value="${integrate_prs_auth_receive_gateway_port}"></label></p>
        <p><label>鉴权信息接收端口 <input type="text" name="integrate_prs_auth_receive_http_data_port" value="${integrate_prs_auth_receive_http_data_port}"></label></p>
    </fieldset>
    <p>
        <button type="button" onclick="setupPost(document.getElementById('form'), true)">检查</button>
        <button type="submit">下一步</button>
    </p>
</form>
</body>
</html>
