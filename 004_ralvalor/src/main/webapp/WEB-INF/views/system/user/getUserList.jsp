<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>用户管理</title></head>
<body>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%@ include file="/WEB-INF/views/common/ajax.jspf" %>
<h2>用户管理</h2>
<form id="searchForm" onsubmit="load(1); return false;">
    用户名: <input name="name" value="<c:out value='${userBean.name}'/>"> <button>查询</button>
</form>
<table border="1" cellspacing="0" cellpadding="4">
    <thead><tr><th>用户名</th><th>状态</th><th>备注</th><th>操作</th></tr></thead>
    <tbody id="userList"></tbody>
</table>
<p><button onclick="load(pageNo - 1)">上一页</button> <span id="pageInfo"></span> <button onclick="load(pageNo + 1)">下一页</button></p>
<h3 id="formTitle">新增用户</h3>
<form id="userForm" onsubmit="save(); return false;">
    <input type="hidden" name="id">
    <p>用户名: <input name="name"></p>
    <p>密码: <input type="password" name="password"> (编辑时留空则不修改，改用户名时须重新输入)</p>
    <p>状态: <select name="status"><option value="1">启用</option><option value="0">禁用</option></select></p>
    <p>备注: <input name="note"></p>
    <p><button>保存</button> <button type="button" onclick="resetForm()">新增用户</button></p>
</form>
<script>
var pageNo = 1, totalPage = 1, pageSize = 10;
function load(no) {
    if (no < 1 || no > totalPage && no > 1) return;
    post('/system/user/loadMore.do', {name: document.getElementById('searchForm').name.value, pageSize: pageSize, pageNo: no}, function (r) {
        if (!r.list) { document.getElementById('userList').innerHTML = '<tr><td colspan="4">查询失败: ' + esc(r.msg || r) + '</td></tr>'; return; }
        pageNo = r.pageNo; totalPage = Math.max(r.totalPage, 1);
        var html = '';
        for (var i = 0; i < r.list.length; i++) {
            var u = r.list[i], id = esc(u.id);
            html += '<tr><td>' + esc(u.name) + '</td><td>' + (u.status == 1 ? '启用' : '禁用') + '</td><td>' + esc(u.note) + '</td><td>'
                + '<button onclick="edit(\'' + id + '\')">编辑</button> <button onclick="del(\'' + id + '\')">删除</button>'
                + ' <a href="' + ctx + '/system/user/toUserAuthority.do?userId=' + encodeURIComponent(u.id) + '">授权菜单</a></td></tr>';
        }
        document.getElementById('userList').innerHTML = html || '<tr><td colspan="4">无用户</td></tr>';
        document.getElementById('pageInfo').innerHTML = '第' + pageNo + '/' + totalPage + '页，共' + r.totalCount + '条';
    });
}
function edit(id) {
    post('/system/user/viewUser.do', {id: id}, function (u) {
        var f = document.getElementById('userForm');
        f.id.value = u.id; f.name.value = u.name; f.password.value = ''; f.status.value = u.status; f.note.value = u.note || '';
        document.getElementById('formTitle').innerHTML = '编辑用户';
    });
}
function resetForm() {
    document.getElementById('userForm').reset();
    document.getElementById('userForm').id.value = '';
    document.getElementById('formTitle').innerHTML = '新增用户';
}
function save() {
    post('/system/user/addOrEditUser.do', formParams(document.getElementById('userForm')), function (r) {
        alert(r == 'success' ? '保存成功' : r == 'doubleName' ? '用户名已存在' : '保存失败: ' + (r && r.msg || r));
        if (r == 'success') { resetForm(); load(pageNo); }
    });
}
function del(id) {
    if (!confirm('确定删除该用户?')) return;
    post('/system/user/delUser.do', {id: id}, function (r) {
        alert(r === true ? '删除成功' : r === false ? '不能删除自己' : '删除失败: ' + (r && r.msg || r));
        load(1);
    });
}
load(1);
</script>
</body>
</html>
