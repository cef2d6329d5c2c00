/*
 * Controller for user administration: adding or editing users with a role, deleting users, paging
 * and viewing them, and editing per-user resource authority. The authority page joins the full
 * menu list with the user's granted ids into JSON tree nodes. The save action sends the checked
 * ids back to the user manager. Every handler delegates storage to UserManager.
 */
package com.ralvalor.csagent.webui.functions.system.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.ralvalor.common.util.Collections3;
import com.ralvalor.common.util.ICallback;
import com.ralvalor.common.util.JsonUtils;
import com.ralvalor.common.util.page.Pagination;
import com.ralvalor.csagent.webui.base.action.BaseAction;
import com.ralvalor.csagent.webui.base.bean.Node;
import com.ralvalor.csagent.webui.base.bean.UserBean;
import com.ralvalor.csagent.webui.base.entity.User;
import com.ralvalor.csagent.webui.functions.system.manager.UserManager;
import com.ralvalor.csagent.webui.security.MyPrincipal;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * No class-level mapping exists, so each method carries its full /system/user path.
 */
@Controller
public class UserAction extends BaseAction {
	@Autowired
	private UserManager userManager;

	/**
	 * 新增或编辑用户
	 * @param user
	 * @param roleId
	 * @return
	 */
	@RequestMapping("/system/user/addOrEditUser")
	@ResponseBody
	public String addOrEditUser(UserBean user, String roleId) {
		// A blank id means a new user. The name check passes null for a new user, or the user's
		// own id on an edit, so keeping the same name while editing does not count as a clash.
		boolean available;
		if (!StringUtils.hasText(user.getId())) {
			available = userManager.isNameAvailable(user.getName(), null);
			if (!available) {
				// The page script looks for the plain strings doubleName and success.
				return "doubleName";
			}
			userManager.addUser(user, roleId);
		} else {
			available = userManager.isNameAvailable(user.getName(), user.getId());
			if (!available) {
				return "doubleName";
			}
			userManager.editUser(user, roleId);
		}
		return "success";
	}
	
	 //删除用户
    @RequestMapping("/system/user/delUser")
    @ResponseBody
    public boolean delUser(User user){
    	//获取当前登陆的用户
    	SecurityContext context = SecurityContextHolder.getContext();
		// This cast expects an authenticated request whose principal is a MyPrincipal.
		MyPrincipal principal = (MyPrincipal)context.getAuthentication().getPrincipal();
		// The ids are compared as strings, and returning false stops users from deleting their own
		// account.
		if(principal.getUserId().equals(user.getId().toString())){//不能删除自己
			return false;
		}
    	userManager.delUser(user.getId());
    	return true;
    }
	

	/**
	 * The empty body leaves view resolution to the request path.
	 */
	@RequestMapping("/system/user/getUserList")
	public void getUserList(UserBean user, ModelMap map) {
	}

	@RequestMapping("/system/user/loadMore")
	@ResponseBody
	public Pagination queryPage(UserBean user, Integer pageSize, Integer pageNo) {
		return userManager.getUserList(user, pageSize, pageNo);
	}

	@RequestMapping("/system/user/viewUser")
	@ResponseBody
	public UserBean viewUser(UserBean user) {
		return userManager.viewUser(user);
	}

	/**
	 * 弹出用户授权单页面
	 * @param userId
	 * @param map
	 */
	@RequestMapping(value = "/system/user/toUserAuthority")
	public void toUserAuthority(String userId, ModelMap map) {
		// Each node's map carries id, pId, name, open and checked for a client-side tree, and the
		// whole list is then serialised into treeJson.
		final List<Map<String, Object>> treeList = Lists.newArrayList();
		List<Node> resourceList = this.getMenuListService().findAllMenuList();
		// The resources are sorted by ascending id before the nodes are built.
		Collections.sort(resourceList, new Ordering<Node>(){
			public int compare(Node left, Node right){
				return left.getId().compareTo(right.getId());
			}
		});
		// The granted resource ids decide each node's checked flag. The set is final so the
		// anonymous callback can read it.
		final Set<String> auth = userManager.findUserAuth(userId);
		Collections3.each(resourceList, new ICallback<Node>(){
			public void doWork(int index, Node resourceBean) {
				// This local map shadows the ModelMap parameter, which is only written after the
				// loop.
				Map<String, Object> map = Maps.newHashMap();
				map.put("id", resourceBean.getId());
				map.put("pId", resourceBean.parentId());
				map.put("name", resourceBean.getDesc());
				map.put("open", true);
				//用户是否拥有该资源
				map.put("checked", auth.contains(resourceBean.getId()));
				treeList.add(map);
			}
		});
		String jsonlist = JsonUtils.toJsonStr(treeList);
		map.put("treeJson", jsonlist);

		// Only the id is set, so viewUser looks the user up by it for display on the page.
		UserBean user = new UserBean();
		user.setId(userId);
		UserBean userBean = userManager.viewUser(user);
		map.put("user", userBean);
	}

	/**
	 * 保存用户资源授权
	 * @param ids 资源id数组
	 * @param userId 用戶id
	 * @return
	 */
	@RequestMapping(value = "/system/user/saveUserAuthority")
	@ResponseBody
	public boolean saveUserAuthority(@RequestParam("ids[]") List<String> ids,String userId) {
		// The ids come from a request parameter literally named ids[], holding every checked
		// resource id.
		userManager.replaceUserAuthority(userId,ids);
		return true;
	}
}
