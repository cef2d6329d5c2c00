<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>代理详情</title></head>
<body>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%@ include file="/WEB-INF/views/common/ajax.jspf" %>
<h2>代理详情</h2>
<table border="1" cellspacing="0" cellpadding="4"><tbody id="info"></tbody></table>

<h3>IP过滤</h3>
<form id="strategyForm" onsubmit="return false;">
    策略: <label><input type="radio" name="strategy" value="0">不过滤</label>
    <label><input type="radio" name="strategy" value="1">黑名单(拒绝列表中的IP)</label>
    <label><input type="radio" name="strategy" value="2">白名单(只允许列表中的IP)</label>
    <button onclick="setStrategy()">保存策略</button>
</form>
<h4>黑名单</h4>
<table border="1" cellspacing="0" cellpadding="4"><tbody id="blackList"></tbody></table>
<h4>白名单</h4>
<table border="1" cellspacing="0" cellpadding="4"><tbody id="whiteList"></tbody></table>
<form id="ipForm" onsubmit="return false;">
    <select name="type"><option value="1">黑名单</option><option value="2">白名单</option></select>
    IP: <input name="ip"> 备注: <input name="note"> <button onclick="addIp()">添加</button>
</form>

<h3>HTTP协议</h3>
<form id="httpForm" onsubmit="return false;">
    <label><input type="checkbox" name="disable"> 禁用HTTP协议</label>
    <button id="httpSave" onclick="saveHttp()">保存</button> <span id="httpTip"></span>
</form>
<p><a href="${pageContext.request.contextPath}/agent/index.do">返回</a></p>
<script>
var agentId = new URLSearchParams(location.search).get('agentId');
function ipRows(list, type) {
    var html = '';
    for (var i = 0; i < (list || []).length; i++) {
        html += '<tr><td>' + esc(list[i].ip) + '</td><td>' + esc(list[i].note) + '</td><td><button onclick="delIp(' + type + ',\'' + esc(list[i].ip) + '\')">删除</button></td></tr>';
    }
    return html || '<tr><td>无</td></tr>';
}
function load() {
    post('/agent/showOne.do', {agentId: agentId}, function (r) {
        if (r.code != 1 || !r.data) { alert('加载失败: ' + (r.msg || '代理不存在')); return; }
        var a = r.data;
        var rows = [['类型', AGENT_TYPES[a.agentType] || a.agentType], ['监听端口', a.agentPort], ['代理上下文', a.agentContext],
            ['目标地址', a.destHost], ['目标端口', a.destPort], ['目标上下文', a.destContext], ['本地路由', a.routeLocal == 1 ? '是' : '否'],
            ['用途', a.note], ['状态', AGENT_STATES[a.activeState] || a.activeState], ['当前连接', a.connCount], ['历史连接', a.historyCount]];
        var html = '';
        for (var i = 0; i < rows.length; i++) html += '<tr><th>' + rows[i][0] + '</th><td>' + esc(rows[i][1]) + '</td></tr>';
        document.getElementById('info').innerHTML = html;
        var radios = document.getElementById('strategyForm').strategy;
        for (var j = 0; j < radios.length; j++) radios[j].checked = radios[j].value == a.ipFilterStrategy;
        document.getElementById('blackList').innerHTML = ipRows(a.ipFilterBlackSet, 1);
        document.getElementById('whiteList').innerHTML = ipRows(a.ipFilterWhiteSet, 2);
        var http = document.getElementById('httpForm');
        http.disable.checked = a.disableHttpProtocol;
        // 只能在代理停止时修改
        http.disable.disabled = document.getElementById('httpSave').disabled = a.active;
        document.getElementById('httpTip').innerHTML = a.active ? '修改前请先停止该代理服务' : '';
    });
}
function done(r) { showResult(r); load(); }
function setStrategy() {
    post('/agent/setIpFilter.do', {agentId: agentId, strategy: formParams(document.getElementById('strategyForm')).strategy}, done);
}
function addIp() {
    var p = formParams(document.getElementById('ipForm'));
    p.agentId = agentId;
    post('/agent/addIpFilter.do', p, done);
}
function delIp(type, ip) {
    post('/agent/deleteIpFilter.do', {agentId: agentId, type: type, ip: ip}, done);
}
function saveHttp() {
    post('/agent/disableHttpProtocol.do', {agentId: agentId, disableHttpProtocol: document.getElementById('httpForm').disable.checked}, done);
}
load();
</script>
</body>
</html>
