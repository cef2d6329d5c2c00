/*
 * Manages roles and their links to resources through ICSDao. Role lists are paged with defaults
 * for missing paging values. Deletes are blocked while users still hold the role. Resource grants
 * are added or removed one link row at a time, and each new link row, like each new role, gets its
 * own uuid.
 */
package com.ralvalor.csagent.web.system.manager.impl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.ralvalor.csagent.agentCore.Utils;
import com.ralvalor.csagent.agentServer.SystemPropertisConfig;
import com.ralvalor.csagent.agentServer.bean.ResourceBean;
import com.ralvalor.csagent.agentServer.bean.RoleBean;
import com.ralvalor.csagent.agentServer.bean.RoleToResourceBean;
import com.ralvalor.csagent.agentServer.bean.UserToRoleBean;
import com.ralvalor.csagent.agentServer.dao.ICSDao;
import com.ralvalor.csagent.util.Collections3;
import com.ralvalor.csagent.util.ICallback;
import com.ralvalor.csagent.util.page.Pagination;
import com.ralvalor.csagent.web.system.manager.RoleManager;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class RoleManagerImpl implements RoleManager {

	@Autowired
	private ICSDao dao;

	public Pagination getRoleList(RoleBean queryParam, Integer pageSize,
			Integer pageNo) {

		if (pageNo == null) {
			pageNo = 1;
		}

		// Null pageNo has become 1 above; a null or negative pageSize takes the configured size,
		// while zero is passed through.
		if (pageSize == null || pageSize < 0) {
			pageSize = SystemPropertisConfig.getPageSize();
		}

		int totalCount = dao.countRole(queryParam);

		Pagination pagination = new Pagination(pageNo, pageSize, totalCount);

		List<RoleBean> roleBeans = dao.findRoleList(queryParam, pageSize, pageNo);

		pagination.setList(roleBeans);

		return pagination;

	}

	@Override
	public List<RoleBean> getRoleList(RoleBean queryParam) {
		return dao.findRoleList(queryParam, null, null);
	}

	public RoleBean addRole(RoleBean roleBean) {

		// Any id already set on the bean is replaced with a fresh uuid.
		roleBean.setId(Utils.uuid());

		dao.saveRole(roleBean);

		return roleBean;
	}

	public RoleBean updateRole(RoleBean roleBean) {

		dao.updateRole(roleBean);

		return roleBean;

	}

	public boolean deleteRole(RoleBean roleBean) {

		List<UserToRoleBean> list = dao.findUserToRoleByRole(roleBean.getId());

		// Returns false without deleting when at least one user still holds the role; no exception
		// is raised, so the caller must check the result.
		if (!CollectionUtils.isEmpty(list)) {
			return false;
		}

		dao.deleteRole(roleBean.getId());

		return true;
	}

	public List<ResourceBean> getFunctionByRoleId(String roleID) {

		return dao.findResourceByRole(roleID);

	}

	public void batchRoleFunction(final String roleId, List<String> functionIds) {

		if (functionIds == null || functionIds.size() == 0){
			return;
		}

		// Lists.transform returns a lazy view, so each link bean and its uuid are built when the
		// element is read in the save loop below, not here.
		List<RoleToResourceBean> list = Lists.transform(functionIds, new Function<String, RoleToResourceBean>() {
			@Override
			public RoleToResourceBean apply(String input) {
				RoleToResourceBean obj=new RoleToResourceBean();
				obj.setId(Utils.uuid());
				obj.setRoleId(roleId);
				obj.setResourceId(input);
				return obj;
			}
		});


		// Saves one RoleToResourceBean per function id, e.g. ids [a, b] give two rows for roleId,
		// each with its own uuid; existing links for the role are not removed first.
		Collections3.each(list, new ICallback<RoleToResourceBean>() {
			@Override
			public void doWork(int index, RoleToResourceBean roleToResourceBean) {
				dao.saveRoleToResource(roleToResourceBean);
			}
		});

	}

	/**
	 * Removes every resource link of the role, whereas the overload below removes only the listed
	 * ones.
	 */
	public void deleteRoleFunction(String roleId) {
		dao.deleteRoleToResourceByRole(roleId);
	}

	public void deleteRoleFunction(final String roleId, List<String> functionIds) {

		// A null or empty list does nothing here rather than removing all links.
		if (functionIds == null || functionIds.size() == 0) {
			return ;
		}

		Collections3.each(functionIds, new ICallback<String>() {
			@Override
			public void doWork(int index, String s) {
				dao.deleteRoleToResourceByRoleAndResource(roleId,s);
			}
		});


	}

	@Override
	public RoleBean getRoleByUserName(String name) {
		return dao.findRoleByUserName(name);
	}

}
