<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>编辑代理</title></head>
<body>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%@ include file="/WEB-INF/views/common/ajax.jspf" %>
<h2>编辑代理</h2>
<%@ include file="/WEB-INF/views/agent/form.jspf" %>
<script>
var form = document.getElementById('agentForm');
var agentId = new URLSearchParams(location.search).get('agentId');
post('/agent/showOne.do', {agentId: agentId}, function (r) {
    if (r.code != 1 || !r.data) { alert('加载失败: ' + (r.msg || '代理不存在')); return; }
    form.agentId.value = r.data.id;
    var names = ['agentType', 'agentPort', 'agentContext', 'destHost', 'destPort', 'destContext', 'routeLocal', 'note'];
    for (var i = 0; i < names.length; i++) {
        var v = r.data[names[i]];
        form[names[i]].value = v === null || v === undefined ? '' : v;
    }
});
function save() {
    post('/agent/updateOne.do', formParams(form), function (r) {
        if (showResult(r, '修改成功')) location.href = ctx + '/agent/index.do';
    });
}
</script>
</body>
</html>
