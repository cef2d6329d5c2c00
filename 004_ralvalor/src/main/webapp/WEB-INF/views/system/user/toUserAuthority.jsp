<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>用户授权</title></head>
<body>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%@ include file="/WEB-INF/views/common/ajax.jspf" %>
<h2>为用户 <c:out value="${user.name}"/> 授权菜单</h2>
<div id="tree"></div>
<p><button onclick="save()">保存</button> <a href="${pageContext.request.contextPath}/system/user/getUserList.do">返回</a></p>
<script>
// treeJson: [{id,pId,name,open,checked}]，按id排序，pId为上级菜单id
var nodes = ${treeJson};
var userId = '<c:out value="${user.id}"/>';
var html = '';
for (var i = 0; i < nodes.length; i++) {
    var n = nodes[i], depth = n.id.split('.').length - 1;
    html += '<div style="margin-left:' + depth * 2 + 'em"><label><input type="checkbox" value="' + esc(n.id) + '" data-pid="' + esc(n.pId || '')
        + '"' + (n.checked ? ' checked' : '') + ' onclick="cascade(this)"> ' + esc(n.name) + '</label></div>';
}
document.getElementById('tree').innerHTML = html;
function boxes() { return document.getElementById('tree').getElementsByTagName('input'); }
// 勾选时连带上级与下级，取消时连带下级
function cascade(box) {
    var all = boxes();
    for (var i = 0; i < all.length; i++) {
        if (all[i].value.indexOf(box.value + '.') == 0) all[i].checked = box.checked;
        if (box.checked && (box.value + '.').indexOf(all[i].value + '.') == 0) all[i].checked = true;
    }
}
function save() {
    var ids = [], all = boxes();
    for (var i = 0; i < all.length; i++) if (all[i].checked) ids.push(all[i].value);
    post('/system/user/saveUserAuthority.do', {userId: userId, 'ids[]': ids}, function (r) {
        alert(r === true ? '授权已保存' : '保存失败: ' + (r && r.msg || r));
    });
}
</script>
</body>
</html>
