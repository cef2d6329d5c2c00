<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>重启服务</title></head>
<body>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%@ include file="/WEB-INF/views/common/ajax.jspf" %>
<h2>重启代理服务</h2>
<p>先停止，再启动代理服务。</p>
<p><button onclick="call('stopAgentServer', '已停止')">停止</button> <button onclick="call('startAgentServer', '已启动')">启动</button></p>
<script>
function call(action, okText) {
    post('/system/reboot/' + action + '.do', {}, function (r) {
        alert(r === true ? okText : '操作失败: ' + (r && r.msg || r));
    });
}
</script>
</body>
</html>
