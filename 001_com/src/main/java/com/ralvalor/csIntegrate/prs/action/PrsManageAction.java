/*
 * Exposes HTTP endpoints for listing, deleting, connection-testing and saving agent services, each
 * delegating to PrsManager. Every handler builds a map with rst set to PrsUtils.SUCCESS or FAILURE
 * and a msg. Each handler catches any exception, so errors come back inside that map instead of
 * propagating. The bean is lazy, and PrsIntegration registers it as a controller only when the
 * network location is 1.
 */
package com.ralvalor.csIntegrate.prs.action;

import com.ralvalor.csIntegrate.prs.bean.PrsAgentConfigBean;
import com.ralvalor.csIntegrate.prs.manager.PrsManager;
import com.ralvalor.csIntegrate.prs.util.PrsUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Prs资源管理动作类
 */
@Component
@Lazy
public class PrsManageAction {

	Logger log  = LoggerFactory.getLogger(getClass());

	@Autowired
	private PrsManager prsManager;

	/**
	 * The resourceId goes to the manager unchecked; any exception there becomes a FAILURE result
	 * carrying PrsUtils.getErrMsg of it.
	 */
	@RequestMapping(value = "/manage/agentService/delete")
	@ResponseBody
	public Map<String, Object> delete(String resourceId) {
		log.info("删除代理服务{}",resourceId);
		Map<String, Object> rst = new HashMap<String, Object>();
		try {
			prsManager.deleteAgentService(resourceId);
			rst.put("rst", PrsUtils.SUCCESS);
			rst.put("msg", "success");
		} catch (Exception e) {
			log.error("删除代理服务出错！", e);
			rst.put("rst", PrsUtils.FAILURE);
			rst.put("msg", PrsUtils.getErrMsg(e));
		}
		return rst;
	}

	/**
	 * On success the map also carries the manager's list under the key list.
	 */
	@RequestMapping(value = "/manage/agentService/list")
	@ResponseBody
	public Map<String, Object> list() {
		log.info("获取当前代理服务器列表");
		Map<String, Object> rst = new HashMap<String, Object>();
		try {
			List<PrsAgentConfigBean> list = prsManager.getAllAgentService();
			rst.put("list", list);
			rst.put("rst", PrsUtils.SUCCESS);
			rst.put("msg", "success");
		} catch (Exception e) {
			log.error("", e);
			rst.put("rst", PrsUtils.FAILURE);
			rst.put("msg", PrsUtils.getErrMsg(e));
		}
		return rst;
	}

	@RequestMapping(value = "/manage/agentService/netConnectTest")
	@ResponseBody
	public Map<String, Object> netConnectTest(String resourceId, Integer location, Integer agentType, String host,
			Integer port, String contextPath, Integer timeout) {
		log.info("测试网络连接");
		Map<String, Object> rst = new HashMap<String, Object>();
		try {
			// A false result and an exception both give FAILURE. Only msg tells them apart: the
			// fixed text for false, the error message for an exception.
			boolean connected = prsManager.netConnect(resourceId, location, agentType, host, port, contextPath, timeout);
			if (connected) {
				rst.put("rst", PrsUtils.SUCCESS);
				rst.put("msg", "success");
			} else {
				rst.put("rst", PrsUtils.FAILURE);
				rst.put("msg", "can't connected");
			}
		} catch (Exception e) {
			log.error("", e);
			rst.put("rst", PrsUtils.FAILURE);
			rst.put("msg", PrsUtils.getErrMsg(e));
		}
		return rst;
	}

	@RequestMapping(value = "/manage/agentService/saveOrUpdate", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> saveOrUpdate(PrsAgentConfigBean bean) {
		log.info("保存或更新代理服务{}",bean.toString());
		Map<String, Object> rst = new HashMap<String, Object>();
		try {
			// Each Assert throws IllegalArgumentException with the field name as its message,
			// which the catch turns into a FAILURE result before anything is saved.
			Assert.hasText(bean.getResourceDesc(), "resourceDesc");
			Assert.notNull(bean.getStatus(), "status");
			Assert.isTrue(Arrays.asList(0, 1).contains(bean.getStatus()), "status");
			Assert.notNull(bean.getAgentType(), "agentType");
			// Only agent types 1, 2 and 3 pass.
			Assert.isTrue(Arrays.asList(2, 1, 3).contains(bean.getAgentType()),
					"agentType");
			Assert.notNull(bean.getLocation(), "location");
			Assert.isTrue(Arrays.asList(1/* 内网 */, 2/* 接入网 */).contains(bean.getLocation()), "location");

			// A missing scope defaults to 0 before the check, so only explicit values outside 0 to
			// 2 are rejected.
			if (bean.getScope() == null) {
				bean.setScope(0);
			}
			Assert.isTrue(Arrays.asList(0, 1, 2).contains(bean.getScope()), "scope");

			// agent 开关
			Integer agentPort = bean.getAgentPort();
			Assert.notNull(agentPort, "agentPort");
			// Because && binds tighter than ||, -1 passes. Otherwise the port must be 1025 to
			// 65534, so 1024 and 65535 are both rejected.
			Assert.isTrue(agentPort == -1 || agentPort > 1024 && agentPort < 65535, "agentPort");

			// server端信息
			Integer originalPort = bean.getOriginalPort();
			Assert.notNull(originalPort, "originalPort");
			// Unlike agentPort, the full range 1 to 65535 is accepted here.
			Assert.isTrue(originalPort > 0 && originalPort <= 65535, "originalPort");

			Assert.hasText(bean.getOriginalHost(), "originalHost");
            // A missing context path is stored as an empty string rather than null.
            if (bean.getOriginalContextPath() == null) {
				bean.setOriginalContextPath("");
			}
			prsManager.saveOrUpdateAgentService(bean);
			rst.put("rst", PrsUtils.SUCCESS);
			rst.put("msg", "success");
			// These are read from the bean after the save, so the caller sees any values the
			// manager set on it.
			rst.put("resourceId", bean.getResourceId());
			rst.put("agentPort", bean.getAgentPort());
			rst.put("agentContextPath", bean.getAgentContextPath());
		} catch (Exception e) {
			log.error("保存或更新代理服务出错", e);
			rst.put("rst", PrsUtils.FAILURE);
			rst.put("msg", PrsUtils.getErrMsg(e));
		}
		return rst;
	}
}
