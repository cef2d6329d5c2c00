<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>PRS配置</title></head>
<body>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%@ include file="/WEB-INF/views/common/ajax.jspf" %>
<h2>PRS配置</h2>
<%-- 内网(1)显示基础及后置配置，接入网(2)显示基础及前置配置 --%>
<table border="1" cellspacing="0" cellpadding="4">
    <thead><tr><th>配置项</th><th>说明</th><th>值</th><th>备注</th></tr></thead>
    <tbody id="configList"></tbody>
</table>
<script>
post('/prs/config/show.do', {}, function (r) {
    if (r.code != 1) { document.getElementById('configList').innerHTML = '<tr><td colspan="4">' + esc(r.msg) + '</td></tr>'; return; }
    var list = r.data.configList, html = '';
    for (var i = 0; i < list.length; i++) {
        html += '<tr><td>' + esc(list[i].code) + '</td><td>' + esc(list[i].desc) + '</td><td>' + esc(list[i].value) + '</td><td>' + esc(list[i].note) + '</td></tr>';
    }
    document.getElementById('configList').innerHTML = html;
});
</script>
</body>
</html>
