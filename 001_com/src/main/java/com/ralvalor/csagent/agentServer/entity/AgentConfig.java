/*
 * Plain entity for one proxy service configuration: listen port and type, destination host and
 * port, context paths, a description, creation time, status, an extension field and an IP filter
 * strategy. Every field is exposed through a getter and setter with no checks, so any value is
 * stored as given, including null for the wrapper types.
 */
package com.ralvalor.csagent.agentServer.entity;

import java.util.Date;

/**
 * 代理配置。
 * 
 */
public class AgentConfig {

	/**
	 * Codes for the ipFilterStrategy field: no filtering, blacklist or whitelist.
	 */
	public static final int FILTER_NONE = 0;
	public static final int FILTER_BLACK = 1;
	public static final int FILTER_WHITE = 2;
	
	private String id;
	private Integer agentType;
	/**
	 * Stored here as an Integer, while the DefaultAgentServiceConfig constructors take routeLocal
	 * as a Boolean.
	 */
	private Integer routeLocal;
	private Integer agentPort;
	private String agentDesc;
	private String localContext;
	private String destContext;
	private String destHost;
	private Integer destPort;
	private Date createTime;
	/**
	 * Defaults to 1, the same value that the DefaultAgentServiceConfig constructors without a
	 * status argument pass.
	 */
	private Integer status = 1;//启停状态
	private String extendField;// 扩展字段
	/**
	 * A primitive int, so it starts at 0 (FILTER_NONE) and can never be null.
	 */
	private int ipFilterStrategy;
	
	/**
	 * 返回status
	 *
	 * @return  status
	 */
	public Integer getStatus() {
		return status;
	}
	
	/**
	 * 设置status
	 *
	 * @param status status
	 */
	public void setStatus(Integer status) {
		this.status = status;
	}


	public String getExtendField() {
		return extendField;
	}

	public void setExtendField(String extendField) {
		this.extendField = extendField;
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

	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * Keeps the caller's Date object itself, so changing that Date afterwards changes this entity.
	 */
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getDestContext() {
		return destContext;
	}

	public void setDestContext(String destContext) {
		this.destContext = destContext;
	}

	public String getDestHost() {
		return destHost;
	}

	public void setDestHost(String destHost) {
		this.destHost = destHost;
	}

	public Integer getDestPort() {
		return destPort;
	}

	public void setDestPort(Integer destPort) {
		this.destPort = destPort;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getIpFilterStrategy() {
		return ipFilterStrategy;
	}

	public void setIpFilterStrategy(int ipFilterStrategy) {
		this.ipFilterStrategy = ipFilterStrategy;
	}

	public String getLocalContext() {
		return localContext;
	}

	public void setLocalContext(String localContext) {
		this.localContext = localContext;
	}

	public Integer getRouteLocal() {
		return routeLocal;
	}

	public void setRouteLocal(Integer routeLocal) {
		this.routeLocal = routeLocal;
	}

	public String getAgentDesc() {
		return agentDesc;
	}

	public void setAgentDesc(String agentDesc) {
		this.agentDesc = agentDesc;
	}
}
