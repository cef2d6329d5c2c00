<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>初始化引导 - http双向通信</title>
    <%@ include file="post.jspf" %>
</head>
<body>
<h2>初始化引导: 2. http双向通信</h2>
<p>网络位置与网闸通道方向相同的一端监听网闸通道端口, 另一端连接 网闸对端IP:网闸通道端口.</p>
<form id="form" onsubmit="return setupPost(this, false, '${pageContext.request.contextPath}/setup.do?step=prs')">
    <input type="hidden" name="step" value="httpDuplex">
    <p><label>网络位置
        <select name="network_location">
            <option value="1" ${network_location == 1 ? 'selected' : ''}>1: 内网</option>
            <option value="2" ${network_location == 2 ? 'selected' : ''}>2: 接入网</option>
        </select></label></p>
    <p><label>网闸通道方向
        <select name="network_channel_direction">
            <option value="1" ${network_channel_direction == 1 ? 'selected' : ''}>1: 接入网->内网</option>
            <option value="2" ${network_channel_direction == 2 ? 'selected' : ''}>2: 内网->接入网</option>
        </select></label></p>
    <p><label>网闸对端IP <input type="text" name="network_dest_host" value="${network_dest_host}"></label></p>
    <p><label>网闸通道端口 <input type="text" name="network_dest_port" value="${network_dest_port}"></label></p>
    <p><label>轮询周期上限(毫秒) <input type="text" name="swap_request_max_interval_millis" value="${swap_request_max_interval_millis}"></label></p>
    <p><label>单个http请求或响应最多携带的数据条数 <input type="text" name="swap_http_data_max_count" value="${swap_http_data_max_count}"></label></p>
    <p><label>连接建立超时时长(毫秒) <input type="text" name="agent_connect_timeout_millis" value="${agent_connect_timeout_millis}"></label></p>
    <p><label>连接闲置时间上限(毫秒) <input type="text" name="agent_connection_idle_max_millis" value="${agent_connection_idle_max_millis}"></label></p>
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
