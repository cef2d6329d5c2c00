<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>系统配置</title></head>
<body>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%@ include file="/WEB-INF/views/common/ajax.jspf" %>
<h2>系统配置</h2>
<table border="1" cellspacing="0" cellpadding="4">
    <thead><tr><th>配置项</th><th>说明</th><th>值</th><th>备注</th></tr></thead>
    <tbody id="configList"></tbody>
</table>
<h3>导出代理配置</h3>
<p><a href="${pageContext.request.contextPath}/system/config/exportConfigFile.do">导出(.cson)</a></p>
<h3>导入代理配置</h3>
<form id="uploadForm" onsubmit="return false;">
    <input type="file" name="configFile" accept=".cson"> <button onclick="upload()">导入</button>
</form>
<script>
post('/system/config/show.do', {}, function (r) {
    if (r.code != 1) { document.getElementById('configList').innerHTML = '<tr><td colspan="4">' + esc(r.msg) + '</td></tr>'; return; }
    var list = r.data.configList, html = '';
    for (var i = 0; i < list.length; i++) {
        html += '<tr><td>' + esc(list[i].code) + '</td><td>' + esc(list[i].desc) + '</td><td>' + esc(list[i].value) + '</td><td>' + esc(list[i].note) + '</td></tr>';
    }
    document.getElementById('configList').innerHTML = html;
});
function upload() {
    // 已存在的代理被更新，新的代理被添加
    post('/system/config/uploadConfigFile.do', null, function (r) {
        showResult(r, '导入成功: ' + (r && r.data));
    }, new FormData(document.getElementById('uploadForm')));
}
</script>
</body>
</html>
