<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>PRS状态</title></head>
<body>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%@ include file="/WEB-INF/views/common/ajax.jspf" %>
<h2>PRS状态</h2>
<h3>鉴权</h3>
<table border="1" cellspacing="0" cellpadding="4"><tbody id="auth"></tbody></table>
<h3>资源同步</h3>
<table border="1" cellspacing="0" cellpadding="4"><tbody id="res"></tbody></table>
<h3>访问日志</h3>
<table border="1" cellspacing="0" cellpadding="4"><tbody id="log"></tbody></table>
<p><button onclick="load()">刷新</button></p>
<script>
function load() {
    post('/prs/info/show.do', {}, function (r) {
        if (r.code != 1) { document.getElementById('auth').innerHTML = '<tr><td>' + esc(r.msg) + '</td></tr>'; return; }
        var html = {auth: '', res: '', log: ''};
        for (var i = 0; i < r.data.length; i++) {
            html[r.data[i].type] += '<tr><th>' + esc(r.data[i].name) + '</th><td>' + esc(r.data[i].value) + '</td></tr>';
        }
        for (var k in html) document.getElementById(k).innerHTML = html[k];
    });
}
load();
</script>
</body>
</html>
