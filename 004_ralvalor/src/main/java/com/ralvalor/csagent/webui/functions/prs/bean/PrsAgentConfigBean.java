/*
 * Converts between the resource-style agent config and AgentParamBean. transferToAgentConfig
 * copies the fields across, sets the IP filter strategy to 1, derives routeLocal from the
 * deployment location, and packs location and scope into a JSON extend field.
 * transferFromAgentConfig reads location and scope back from that field. The filter strategy and
 * routeLocal are not read back, so across a round trip only location holds the routing choice.
 */
package com.ralvalor.csagent.webui.functions.prs.bean;

import com.ralvalor.common.util.JsonUtils;
import com.ralvalor.csagent.webui.base.bean.AgentParamBean;

import java.util.HashMap;
import java.util.Map;

import org.springframework.util.StringUtils;

public class PrsAgentConfigBean {
	private String resourceId;// 资源id
	private String resourceDesc;// 资源描述

	private Integer status;// 状态
	private Integer agentType;// 代理类型
	private Integer location;// 部署位置
	private Integer scope;// 代理范围
	private Integer agentPort;// 代理端口
	private Integer originalPort;// 原服务端口
	private String agentContextPath;// 代理上下文路径
	private String originalContextPath;// 原上下文路径
	private String originalHost;// 原服务地址

	/**
	 * currentNetLocation must be non-null because equals is called on it; a null location on the
	 * bean simply gives routeLocal 0.
	 */
	public static AgentParamBean transferToAgentConfig(PrsAgentConfigBean one, Integer currentNetLocation) {
		AgentParamBean rst = new AgentParamBean();
		rst.setId(one.getResourceId());
		rst.setAgentDesc(one.getResourceDesc());
		// 默认设置用黑名单机制
		rst.setIpFilterStrategy(1);

		rst.setStatus(one.getStatus());
		rst.setAgentType(one.getAgentType());

		// The agent-side port and context path become the local side, and the original service's
		// host, port and context path become the destination side.
		rst.setAgentPort(one.getAgentPort());
		rst.setLocalContext(one.getAgentContextPath());
		rst.setDestContext(one.getOriginalContextPath());
		rst.setDestHost(one.getOriginalHost());
		rst.setDestPort(one.getOriginalPort());

		// routeLocal is 1 only when the resource is deployed at the current network location: with
		// currentNetLocation 2, location 2 gives 1 and location 3 gives 0.
		if (currentNetLocation.equals(one.getLocation())) {
			rst.setRouteLocal(1);
		} else {
			rst.setRouteLocal(0);
		}

		// Location and scope are stored as a JSON object in the extend field; location 2 and scope
		// 1 give an object with those two keys. A null location or scope is still put into the
		// map.
		Map<String, Integer> jsonMap = new HashMap<>();
		jsonMap.put("location", one.getLocation());
		jsonMap.put("scope", one.getScope());
		rst.setExtendField(JsonUtils.toJsonStr(jsonMap));
		return rst;
	}

	/**
	 * An empty or blank extend field, or one without these keys, leaves location and scope null.
	 */
	public static PrsAgentConfigBean transferFromAgentConfig(AgentParamBean input) {
		PrsAgentConfigBean rst = new PrsAgentConfigBean();
		rst.setAgentType(input.getAgentType());
		rst.setResourceDesc(input.getAgentDesc());
		rst.setAgentPort(input.getAgentPort());
		rst.setAgentContextPath(input.getLocalContext());
		rst.setStatus(input.getStatus());
		rst.setOriginalContextPath(input.getDestContext());
		rst.setOriginalHost(input.getDestHost());
		rst.setOriginalPort(input.getDestPort());
		rst.setResourceId(input.getId());

		if (StringUtils.hasText(input.getExtendField())) {
			Map<String, Object> map = JsonUtils.toMap(input.getExtendField());
			if (map.containsKey("location")) {
				// The cast requires the parsed JSON value to be an Integer; a value of any other
				// type makes it throw ClassCastException.
				rst.setLocation((Integer) map.get("location"));
			}
			if (map.containsKey("scope")) {
				rst.setScope((Integer) map.get("scope"));
			}
		}
		return rst;
	}

	public String getAgentContextPath() {
		return agentContextPath;
	}

	public void setAgentContextPath(String agentContextPath) {
		this.agentContextPath = agentContextPath;
	}

	public Integer getAgentPort() {
		return agentPort;
	}

	public void setAgentPort(Integer agentPort) {
		this.agentPort = agentPort;
	}

	public Integer getAgentType() {
		return agentType;
	}

	public void setAgentType(Integer agentType) {
		this.agentType = agentType;
	}

	public Integer getLocation() {
		return location;
	}

	public void setLocation(Integer location) {
		this.location = location;
	}

	public String getOriginalContextPath() {
		return originalContextPath;
	}

	public void setOriginalContextPath(String originalContextPath) {
		this.originalContextPath = originalContextPath;
	}

	public String getOriginalHost() {
		return originalHost;
	}

	public void setOriginalHost(String originalHost) {
		this.originalHost = originalHost;
	}

	public Integer getOriginalPort() {
		return originalPort;
	}

	public void setOriginalPort(Integer originalPort) {
		this.originalPort = originalPort;
	}

	public String getResourceDesc() {
		return resourceDesc;
	}

	public void setResourceDesc(String resourceDesc) {
		this.resourceDesc = resourceDesc;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public Integer getScope() {
		return scope;
	}

	public void setScope(Integer scope) {
		this.scope = scope;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String toString() {
		return "PrsAgentConfigBean{" + "resourceId='" + this.resourceId + '\'' + ", resourceDesc='" + this.resourceDesc + '\'' + ", status=" + this.status + ", agentType=" + this.agentType + ", location=" + this.location + ", scope=" + this.scope + ", agentPort=" + this.agentPort + ", originalPort=" + this.originalPort + ", agentContextPath='" + this.agentContextPath + '\'' + ", originalContextPath='" + this.originalContextPath + '\''
				+ ", originalHost='" + this.originalHost + '\'' + '}';
	}
}
