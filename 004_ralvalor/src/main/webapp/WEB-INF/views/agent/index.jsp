<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>代理管理</title></head>
<body>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%@ include file="/WEB-INF/views/common/ajax.jspf" %>
<h2>代理管理</h2>
<p>数据交换: <span id="swapStatus"></span></p>
<p><a href="${pageContext.request.contextPath}/agent/addView.do">新增代理</a> <button onclick="loadAll()">刷新</button></p>
<table border="1" cellspacing="0" cellpadding="4">
    <thead><tr><th>类型</th><th>监听端口</th><th>代理上下文</th><th>目标</th><th>本地路由</th><th>用途</th><th>状态</th><th>当前连接</th><th>历史连接</th><th>操作</th></tr></thead>
    <tbody id="agentList"></tbody>
</table>
<script>
function loadSwapStatus() {
    post('/agent/swapStatus.do', {}, function (r) {
        var s = r.data || {};
        document.getElementById('swapStatus').innerHTML = r.code == 1
            ? (s.connected ? '已连接' : '未连接') + ' 模式:' + esc(s.mode) + ' 本地:' + esc(s.localAddress) + ' 远端:' + esc(s.remoteAddress)
            : esc(r.msg);
    });
}
function loadAll() {
    loadSwapStatus();
    post('/agent/showAll.do', {}, function (r) {
        if (r.code != 1) { document.getElementById('agentList').innerHTML = '<tr><td colspan="10">' + esc(r.msg) + '</td></tr>'; return; }
        var html = '';
        for (var i = 0; i < r.data.length; i++) {
            var a = r.data[i], id = encodeURIComponent(a.id);
            var dest = a.destHost ? esc(a.destHost) + ':' + esc(a.destPort) + esc(a.destContext) : '';
            html += '<tr><td>' + esc(AGENT_TYPES[a.agentType] || a.agentType) + '</td><td>' + esc(a.agentPort) + '</td><td>' + esc(a.agentContext)
                + '</td><td>' + dest + '</td><td>' + (a.routeLocal == 1 ? '是' : '否') + '</td><td>' + esc(a.note)
                + '</td><td>' + esc(AGENT_STATES[a.activeState] || a.activeState) + '</td><td>' + a.connCount + '</td><td>' + a.historyCount
                + '</td><td>' + (a.active ? '<button onclick="act(\'stopOne\',\'' + id + '\')">停止</button>' : '<button onclick="act(\'startOne\',\'' + id + '\')">启动</button>')
                + ' <button onclick="del(\'' + id + '\')">删除</button>'
                + ' <a href="' + ctx + '/agent/editView.do?agentId=' + id + '">编辑</a>'
                + ' <a href="' + ctx + '/agent/detailView.do?agentId=' + id + '">详情</a></td></tr>';
        }
        document.getElementById('agentList').innerHTML = html || '<tr><td colspan="10">暂无代理</td></tr>';
    });
}
function act(action, id) {
    post('/agent/' + action + '.do', {agentId: decodeURIComponent(id)}, function (r) { showResult(r); loadAll(); });
}
function del(id) {
    if (confirm('确定删除该代理?')) act('deleteOne', id);
}
loadAll();
</script>
</body>
</html>
