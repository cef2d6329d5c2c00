package com.ralvalor.csIntegrate.prs.manager.impl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.ralvalor.csIntegrate.prs.bean.PrsAgentConfigBean;
import com.ralvalor.csIntegrate.prs.manager.PrsManager;
import com.ralvalor.csIntegrate.prs.util.InetAddressConnectTest;
import com.ralvalor.csIntegrate.prs.util.PrsProps;
import com.ralvalor.csagent.agentCore.Utils;
import com.ralvalor.csagent.agentCore.consts.AgentType;
import com.ralvalor.csagent.agentServer.PortRangeUtils;
import com.ralvalor.csagent.agentServer.bean.AgentConfigBean;
import com.ralvalor.csagent.agentServer.exception.InvalidAgentDescException;
import com.ralvalor.csagent.agentServer.exception.InvalidAgentPortException;
import com.ralvalor.csagent.agentServer.manager.ConfigManager;
import com.ralvalor.csagent.web.port.manager.AgentManager;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Service
@Lazy
public class PrsManagerImpl implements PrsManager {
	
	Logger log = LoggerFactory.getLogger(getClass());
	@Autowired
	private InetAddressConnectTest netConnectTest;
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	@Autowired
	private AgentManager agentManager;
	@Autowired
	private ConfigManager configManager;

	/**
	 * Returns the lowest CS_OUT port not used by any configured agent. The scan covers
	 * lowerEndpoint inclusive up to upperEndpoint exclusive. Example: if lower and lower+1 are
	 * taken, lower+2 is returned.
	 */
	private Integer autoGeneratePort(){
		List<AgentConfigBean> currents = configManager.queryAgentConfigList();
		if(currents.size()>0){
			List<Integer> ports = Lists.transform(currents, new Function<AgentConfigBean, Integer>() {
				@Override
				public Integer apply(AgentConfigBean input) {
					return input.getAgentPort();
				}
			});
			for (int i = PortRangeUtils.CS_OUT.lowerEndpoint(); i < PortRangeUtils.CS_OUT.upperEndpoint(); i++) {
				if(!ports.contains(i)){
					return i;
				}
			}
			logger.error("无法自动分配端口");
			// Every port in the range is already used.
			throw new IllegalStateException("无法自动分配端口");
		}else{
			// With no agents configured, the first port of the range is free.
			return PortRangeUtils.CS_OUT.lowerEndpoint();
		}
	}
	
	@Override
	public void deleteAgentService(String resourceId) throws Exception {
		agentManager.delAgent(resourceId);
	}

	@Override
	public List<PrsAgentConfigBean> getAllAgentService() {
		List<AgentConfigBean> tmp = agentManager.queryAgentList();
		// Guava returns a lazy view, so each element is converted again on every access.
		return Lists.transform(tmp, new Function<AgentConfigBean, PrsAgentConfigBean>() {
			@Override
			public PrsAgentConfigBean apply(AgentConfigBean input) {
				return PrsAgentConfigBean.transferFromAgentConfig(input);
			}
		});
	}

	@Override
	public boolean netConnect(String resourceId, Integer location, Integer agentType, String host, Integer port, String contextPath, Integer timeout) {
		AgentConfigBean agent = null;
		if (StringUtils.hasText(resourceId)) {
			agent = configManager.getAgentConfig(resourceId);
		}
		
		// Default 10 seconds; multiplied by 1000 below, e.g. 5 becomes 5000 ms.
		if(timeout==null || timeout<1){
			timeout=10;
		}
		
		// For a known resource, the stored destination replaces the host and port passed in.
		if(agent != null){
			host = agent.getDestHost();
			port = agent.getDestPort();
		}
		
		// These checks throw IllegalArgumentException before any connection is attempted.
		Assert.hasText(host,"host");
		Assert.notNull(port,"port");
		Assert.notNull(location,"location");
		
		if (location == PrsProps.PRS_NET_LOCATION) {
			return netConnectTest.connectDirectTest(host, port, timeout * 1000);
		} else {
			return netConnectTest.connectProxyTest(host, port, timeout * 1000);
		}
	}

	@Override
	public void saveOrUpdateAgentService(PrsAgentConfigBean bean)
			throws Exception {
		// Routes locally when the bean's location equals this node's PRS_NET_LOCATION.
		AgentConfigBean acb = PrsAgentConfigBean.transferToAgentConfig(bean, PrsProps.PRS_NET_LOCATION);
		//为了支持并发，加锁，防止过度更新或过度新增
		synchronized (this) {
			// Update only when the id names an existing agent. Name and port checks pass the id so
			// the agent does not clash with itself.
			if(StringUtils.hasText(acb.getId()) && configManager.getAgentConfig(acb.getId())!=null){
				if (!agentManager.isAgentNameAvailable(acb.getAgentDesc(), acb.getId())) {
					throw new InvalidAgentDescException(acb.getAgentDesc());
				}
				if (!agentManager.isAgentPortAvailable(acb.getAgentPort(), acb.getAgentType(), acb.getId())) {
					throw new InvalidAgentPortException(acb.getAgentPort().toString());
				}
				
				agentManager.updateAgent(acb);
			}else{
				if(!StringUtils.hasText(acb.getId())){
					acb.setId(Utils.uuid());
				}
				// Only a null or negative port is auto-assigned; 0 is kept as given.
				if (acb.getAgentPort() == null || acb.getAgentPort() < 0) {
					Integer autoPort = autoGeneratePort();
					acb.setAgentPort(autoPort);
				}
				
				acb.setCreateTime(new Date());
				// Type-2 agents with no context path get "/<id>", which keeps them apart on a
				// shared port.
				if(AgentType.URLForward == acb.getAgentType()&&!StringUtils.hasText(acb.getLocalContext())){
					acb.setLocalContext("/"+acb.getId());
				}
				
				if (!agentManager.isAgentNameAvailable(acb.getAgentDesc(), null)) {
					throw new InvalidAgentDescException(acb.getAgentDesc());
				}
				if (!agentManager.isAgentPortAvailable(acb.getAgentPort(), acb.getAgentType(), null)) {
					throw new InvalidAgentPortException(acb.getAgentPort().toString());
				}
				// Context path uniqueness is checked only when adding.
				if (!agentManager.isContextPathAvailabel(acb.getAgentPort(), acb.getLocalContext(), null)) {
					throw new IllegalArgumentException("agentContextPath");
				}
				
				agentManager.addNewAgent(acb);
			}
		}
		
		// Runs outside the lock. Status 1 starts the agent; any other value stops it.
		if(acb.getStatus()==1)
			agentManager.startAgent(acb.getId());
		else
			agentManager.stopAgent(acb.getId());
		
		//更新原始参数
		bean.setResourceId(acb.getId());
		bean.setAgentPort(acb.getAgentPort());
		bean.setAgentContextPath(acb.getLocalContext());
		
	}
}
