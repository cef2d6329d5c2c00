<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>新增代理</title></head>
<body>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%@ include file="/WEB-INF/views/common/ajax.jspf" %>
<h2>新增代理</h2>
<%@ include file="/WEB-INF/views/agent/form.jspf" %>
<script>
function save() {
    post('/agent/addOne.do', formParams(document.getElementById('agentForm')), function (r) {
        if (showResult(r, '新增成功')) location.href = ctx + '/agent/index.do';
    });
}
</script>
</body>
</html>
