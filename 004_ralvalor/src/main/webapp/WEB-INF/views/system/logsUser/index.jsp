<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>操作日志</title></head>
<body>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%@ include file="/WEB-INF/views/common/ajax.jspf" %>
<h2>操作日志</h2>
<form id="searchForm" onsubmit="search(1); return false;">
    用户: <input name="userName" size="10">
    结果: <select name="result"><option value="">全部</option><option value="true">成功</option><option value="false">失败</option></select>
    参数: <input name="args" size="10"> 异常: <input name="note" size="10">
    日期: <input type="date" name="searchStartTime"> 至 <input type="date" name="searchEndTime">
    每页: <select name="pageSize"><option>10</option><option>20</option><option>50</option></select>
    <button>查询</button>
</form>
<table border="1" cellspacing="0" cellpadding="4">
    <thead><tr><th>时间</th><th>用户</th><th>操作</th><th>参数</th><th>结果</th><th>耗时(ms)</th><th>异常</th></tr></thead>
    <tbody id="logList"></tbody>
</table>
<p><button onclick="search(pageNo - 1)">上一页</button> <span id="pageInfo"></span> <button onclick="search(pageNo + 1)">下一页</button></p>
<h3>清除日志</h3>
<form id="cleanForm" onsubmit="clean(); return false;">
    <input type="date" name="searchStartTime"> 至 <input type="date" name="searchEndTime"> <button>清除</button>
</form>
<script>
var pageNo = 1, totalPage = 1;
function search(no) {
    if (no < 1 || no > totalPage && no > 1) return;
    var p = formParams(document.getElementById('searchForm'));
    p.pageNo = no;
    post('/system/logsUser/searchLogs.do', p, function (r) {
        if (!r.list) { document.getElementById('logList').innerHTML = '<tr><td colspan="7">查询失败: ' + esc(r.msg || r) + '</td></tr>'; return; }
        pageNo = r.pageNo; totalPage = Math.max(r.totalPage, 1);
        var html = '';
        for (var i = 0; i < r.list.length; i++) {
            var l = r.list[i];
            html += '<tr><td>' + fmtTime(l.createtime) + '</td><td>' + esc(l.userName) + '</td><td>' + esc(l.logsType) + '</td><td>' + esc(l.args)
                + '</td><td>' + (l.result ? '成功' : '失败') + '</td><td>' + esc(l.useTime) + '</td><td>'
                + (l.note ? '<details><summary>查看</summary><pre>' + esc(l.note) + '</pre></details>' : '') + '</td></tr>';
        }
        document.getElementById('logList').innerHTML = html || '<tr><td colspan="7">无记录</td></tr>';
        document.getElementById('pageInfo').innerHTML = '第' + pageNo + '/' + totalPage + '页，共' + r.totalCount + '条';
    });
}
function clean() {
    if (!confirm('确定清除该日期范围内的日志?')) return;
    post('/system/logsUser/cleanLogs.do', formParams(document.getElementById('cleanForm')), function (r) {
        alert(r === true ? '清除成功' : '清除失败: ' + (r && r.msg || r));
        search(1);
    });
}
search(1);
</script>
</body>
</html>
