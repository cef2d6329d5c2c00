/*
 * Creates, edits, deletes and looks up users and their role link through ICSDao. Passwords are
 * stored as SHA hashes salted with the user name, which ties name and password changes together in
 * editing. Role assignment uses UserToRoleBean rows: one is added on create, and on edit the first
 * existing row is updated or a new one is saved.
 */
package com.ralvalor.csagent.web.system.manager.impl;

import com.google.common.collect.Iterables;
import com.ralvalor.csagent.agentCore.Utils;
import com.ralvalor.csagent.agentServer.bean.RoleBean;
import com.ralvalor.csagent.agentServer.bean.UserBean;
import com.ralvalor.csagent.agentServer.bean.UserToRoleBean;
import com.ralvalor.csagent.agentServer.dao.ICSDao;
import com.ralvalor.csagent.util.page.Pagination;
import com.ralvalor.csagent.web.system.manager.UserManager;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Service
public class UserManagerImpl implements UserManager {

	@Autowired
	private ICSDao dao;

	@Override
	public void addUser(UserBean user, String roleId) {
		ShaPasswordEncoder shaPasswordEncoder = new ShaPasswordEncoder();

		// the user name serves as the salt
		String psw = shaPasswordEncoder.encodePassword(user.getPassword(), user.getName());

		// The plain password on the passed bean is overwritten with the hash, so the caller's bean
		// no longer holds the plain text after this call.
		user.setPassword(psw);


		user.setId(Utils.uuid());

		dao.saveUser(user);
		// A blank roleId creates the user with no role link.
		if (StringUtils.hasText(roleId)) {
			UserToRoleBean obj=new UserToRoleBean();
			obj.setId(Utils.uuid());
			obj.setUserId(user.getId());
			obj.setRoleId(roleId);
			dao.saveUserToRole(obj);
		}
	}

	public void delUser(String userId) {
		dao.deleteUserToRoleByUser(userId);
		dao.deleteUser(userId);
	}

	public void editUser(UserBean user,String roleId) {

		// A null user or null id returns silently with nothing updated.
		if (user == null || user.getId() == null) {
			return;
		}

		// With a new password, the hash uses the submitted name, so a rename together with a
		// password works; e.g. a name changed from a to b is hashed with salt b.
		if (StringUtils.hasText(user.getPassword())) {
			ShaPasswordEncoder shaPasswordEncoder = new ShaPasswordEncoder();
			String psw = shaPasswordEncoder.encodePassword(user.getPassword(), user.getName());
			user.setPassword(psw);
		} else {
			UserBean old = this.dao.findUser(user.getId());
			// 密码以用户名为盐，改名须重输密码，否则新名字登录不了
			Assert.isTrue(old.getName().equals(user.getName()), "修改用户名时须重新输入密码");
			user.setPassword(old.getPassword());
		}
		
		dao.updateUser(user);

		// A blank roleId leaves role links untouched; otherwise only the first link row is
		// examined: none saves a new one, a different roleId updates it, and the same roleId
		// writes nothing.
		if (StringUtils.hasText(roleId)) {

			List<UserToRoleBean> userToRole = dao.findUserToRoleByUser(user.getId());


			UserToRoleBean first = Iterables.getFirst(userToRole, null);

			if (first == null) {
				first=new UserToRoleBean();
				first.setId(Utils.uuid());
				first.setRoleId(roleId);
				first.setUserId(user.getId());
				dao.saveUserToRole(first);
			} else if (!first.getRoleId().equals(roleId)) {
				first.setRoleId(roleId);
				dao.updateUserToRole(first);
			}

		}
	}

	public List<RoleBean> getRoleList() {
		return dao.findRoleList();
	}

	public int getUserCountByName(String userName) {
		if (StringUtils.hasText(userName)) {
			return dao.countUserByName(userName);
		}
		// A blank name counts as zero without a dao query.
		return 0 ;
	}
	public Pagination getUserList(UserBean user,Integer pageSize, Integer pageNo) {

		int totalCount = dao.countUser(user);

		Pagination pagination = new Pagination(pageNo, pageSize, totalCount);
		List<UserBean> list = dao.findUserList(user, pageSize, pageNo);
		pagination.setList(list);

		return pagination;
	}

	public boolean isNameAvailable(String name,String self) {

		UserBean userByName = dao.findUserByName(name);

		// A name is free when no user has it, or when its holder's id equals self, so an edited
		// user may keep its own name; e.g. with self blank and the name taken, the result is
		// false.
		if (userByName == null) {
			return true;
		} else if (StringUtils.hasText(self) && userByName.getId().equals(self)) {
			return true;
		} else {
			return false;
		}

	}

	public UserBean viewUser(UserBean user) {

		if (user == null || user.getId() == null) {
			return null;
		}

		return dao.findUser(user.getId());
	}
}
