package com.ralvalor.csIntegrate.prs.bean;

import com.ralvalor.csagent.agentServer.bean.AgentConfigBean;
import com.ralvalor.csagent.agentServer.entity.AgentConfig;
import com.ralvalor.csagent.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.util.StringUtils;

public class PrsAgentConfigBean {
	
	private String resourceId;
	private String resourceDesc;
	private Integer status; 
	private Integer agentType;
	private Integer location;
	private Integer scope;
	
	private Integer agentPort;
	private Integer originalPort;
	private String agentContextPath;
	private String originalContextPath;
	private String originalHost;
	
	
	/**
	 * Maps a resource onto an agent config. The resourceId becomes the agent id, and original
	 * host, port and context become the destination.
	 */
	public static AgentConfigBean transferToAgentConfig(PrsAgentConfigBean one,Integer currentNetLocation){
		AgentConfigBean rst = new AgentConfigBean();
		
		rst.setId(one.getResourceId());
		rst.setAgentDesc(one.getResourceDesc());
		// The IP filter strategy is always set to 1 for resources created here.
		rst.setIpFilterStrategy(AgentConfig.FILTER_BLACK);
		rst.setStatus(one.getStatus());
		rst.setAgentType(one.getAgentType());
		
		rst.setAgentPort(one.getAgentPort());
		rst.setLocalContext(one.getAgentContextPath());
		rst.setDestContext(one.getOriginalContextPath());
		rst.setDestHost(one.getOriginalHost());
		rst.setDestPort(one.getOriginalPort());
		
		// The agent routes locally (1) only when the resource's location matches the given current
		// network location; otherwise it gets 0.
		if(currentNetLocation==one.getLocation()){
			rst.setRouteLocal(1);
		}else{
			rst.setRouteLocal(0);
		}
		
		// Location and scope have no own field on AgentConfigBean, so they travel as JSON in
		// extendField, e.g. {"location":1,"scope":2}.
		Map<String,Integer> jsonMap = new HashMap<>();
		jsonMap.put("location",one.getLocation());
		jsonMap.put("scope",one.getScope());
		
		rst.setExtendField(JsonUtils.toJsonStr(jsonMap));
		
		return rst;
	}
	
	/**
	 * Reverse of transferToAgentConfig. IP filter strategy, route flag and create time are not
	 * carried back.
	 */
	public static PrsAgentConfigBean transferFromAgentConfig(AgentConfigBean input){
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
		// With a blank extendField, or with a key absent from it, location and scope stay null.
		if(StringUtils.hasText(input.getExtendField())){
			Map<String, Object> map = JsonUtils.toMap(input.getExtendField());
			if(map.containsKey("location")){
				rst.setLocation((Integer)map.get("location"));
			}
			if(map.containsKey("scope")){
				rst.setScope((Integer)map.get("scope"));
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
	
	@Override
	public String toString() {
		return "PrsAgentConfigBean{" +
				"resourceId='" + resourceId + '\'' +
				", resourceDesc='" + resourceDesc + '\'' +
				", status=" + status +
				", agentType=" + agentType +
				", location=" + location +
				", scope=" + scope +
				", agentPort=" + agentPort +
				", originalPort=" + originalPort +
				", agentContextPath='" + agentContextPath + '\'' +
				", originalContextPath='" + originalContextPath + '\'' +
				", originalHost='" + originalHost + '\'' +
				'}';
	}
}
