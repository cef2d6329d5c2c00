/*
 * Holds one proxy service's settings for AgentServiceConfig together with an IP filter: a strategy
 * code and black and white sets of address strings. Constructors come in pairs, and each variant
 * without a status argument passes 1 to the superclass, matching the default status of the
 * AgentConfig entity. The sets are plain mutable fields, so anyone holding a reference sees later
 * changes made through it.
 */
package com.ralvalor.csagent.agentServer.bean;

import com.ralvalor.csagent.agentCore.AgentServiceConfig;
import com.ralvalor.csagent.agentServer.entity.AgentConfig;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 代理配置类。
 * 
 */
public class DefaultAgentServiceConfig extends AgentServiceConfig implements Serializable {
	/**
	 * Starts at FILTER_BLACK (1), unlike the AgentConfig entity, whose int field starts at 0
	 * (FILTER_NONE), so a config built here filters by blacklist until it is set otherwise.
	 */
	private int ipFilterStrategy = AgentConfig.FILTER_BLACK;
	private Set<String> ipBlackList = new HashSet<String>();
	private Set<String> ipWhiteList = new HashSet<String>();

	public DefaultAgentServiceConfig(String id, Integer agentType,
                                     Boolean routeLocal, Integer status, Integer agentPort) {
		super(id, agentType, routeLocal, status, agentPort);
	}

	public DefaultAgentServiceConfig(String id, Integer agentType,
			Boolean routeLocal, Integer agentPort) {
		super(id, agentType, routeLocal, 1, agentPort);
	}


	public DefaultAgentServiceConfig(String id, Integer agentType,
			Boolean routeLocal, Integer status, Integer agentPort, String destHost,
			Integer destPort) {
		super(id, agentType, routeLocal, status ,agentPort, destHost, destPort);
	}

	public DefaultAgentServiceConfig(String id, Integer agentType,
			Boolean routeLocal, Integer agentPort, String destHost,
			Integer destPort) {
		super(id, agentType, routeLocal, 1, agentPort, destHost, destPort);
	}

	public DefaultAgentServiceConfig(String id, Integer agentType,
			Boolean routeLocal, Integer status, Integer agentPort, String localContext,
			String destHost, Integer destPort, String destContext) {
		super(id, agentType, routeLocal, status, agentPort, localContext, destHost, destPort, destContext);
	}

	public DefaultAgentServiceConfig(String id, Integer agentType,
			Boolean routeLocal, Integer agentPort, String localContext,
			String destHost, Integer destPort, String destContext) {
		super(id, agentType, routeLocal, 1, agentPort, localContext, destHost, destPort, destContext);
	}

	/**
	 * Returns the live set, so adding to it changes this config directly.
	 */
	public Set<String> getIpBlackList() {
		return ipBlackList;
	}

	/**
	 * Stores the caller's set itself, not a copy; passing null replaces the initial empty set with
	 * null.
	 */
	public void setIpBlackList(Set<String> ipBlackList) {
		this.ipBlackList = ipBlackList;
	}

	public int getIpFilterStrategy() {
		return ipFilterStrategy;
	}

	public void setIpFilterStrategy(int ipFilterStrategy) {
		this.ipFilterStrategy = ipFilterStrategy;
	}

	public Set<String> getIpWhiteList() {
		return ipWhiteList;
	}

	public void setIpWhiteList(Set<String> ipWhiteList) {
		this.ipWhiteList = ipWhiteList;
	}
}
