<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>系统信息</title></head>
<body>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%@ include file="/WEB-INF/views/common/ajax.jspf" %>
<h2>系统信息</h2>
<h3>基本信息</h3>
<table border="1" cellspacing="0" cellpadding="4"><tbody id="base"></tbody></table>
<h3>运行信息</h3>
<table border="1" cellspacing="0" cellpadding="4"><tbody id="run"></tbody></table>
<script>
post('/system/info/show.do', {}, function (r) {
    if (r.code != 1) { document.getElementById('base').innerHTML = '<tr><td>' + esc(r.msg) + '</td></tr>'; return; }
    var html = {base: '', run: ''};
    for (var i = 0; i < r.data.length; i++) {
        html[r.data[i].type] += '<tr><th>' + esc(r.data[i].name) + '</th><td>' + esc(r.data[i].value) + '</td></tr>';
    }
    document.getElementById('base').innerHTML = html.base;
    document.getElementById('run').innerHTML = html.run;
});
</script>
</body>
</html>
