/*
 * Keeps stored agent parameters and the agent server's live listener in step, and checks names,
 * ports and context paths against stored records. Add, update and delete first write through the
 * parameter manager, then mirror the change on the listener, and then stamp
 * agentConfigLastUpdateTime, the only mutable state this bean holds. Listings read stored rows and
 * overlay each one with live running state looked up by id. Start, stop and swap-status calls go
 * straight to the agent server without touching storage.
 */
package com.ralvalor.csagent.webui.functions.port.manager.impl;

import com.google.common.collect.Iterables;
import com.ralvalor.common.util.Collections3;
import com.ralvalor.common.util.ICallback;
import com.ralvalor.common.util.page.Pagination;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.engine.Agent;
import com.ralvalor.csagent.engine.MakerUtils;
import com.ralvalor.csagent.engine.Utils;
import com.ralvalor.csagent.webui.agentServer.AgentServer;
import com.ralvalor.csagent.webui.base.bean.AgentParamBean;
import com.ralvalor.csagent.webui.base.bean.DefaultAgentMeta;
import com.ralvalor.csagent.webui.base.dao.ICSDao;
import com.ralvalor.csagent.webui.base.manager.AgentParamManager;
import com.ralvalor.csagent.webui.functions.port.bean.DataSwapStatus;
import com.ralvalor.csagent.webui.functions.port.manager.AgentManager;

import java.net.InetSocketAddress;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 端口管理
 */
@Service
public class AgentManagerImpl implements AgentManager {

	@Autowired
	private AgentServer agentServer;
	@Autowired
	private AgentParamManager agentParamManager;
	@Autowired
	private ICSDao dao;

	/**
	 * Starts at construction time; add, update and delete reset it to the current clock, and the
	 * setter can overwrite it with any value.
	 */
	private Long agentConfigLastUpdateTime = System.currentTimeMillis();


	@Override
	public void addNewAgent(AgentParamBean portBean) throws Exception {
		// A blank id gets a fresh uuid before storing, so the stored record and the registered
		// service share one id.
		if(!StringUtils.hasText(portBean.getId())){
			portBean.setId(Utils.uuid());
		}
		// Persisting before registering means that a failed insert leaves the listener untouched.
		agentParamManager.addAgentParam(portBean);
		DefaultAgentMeta serviceConfig = agentParamManager.transferAgentParam2AgentServiceConfig(portBean);
		agentServer.getAgentListen().addAgentService(serviceConfig);
		triggerUpdateTime();
	}

	@Override
	public void delAgent(String id) throws Exception {
		// The record is removed before the service, so if deletion throws, the service stays
		// registered and the timestamp is unchanged.
		agentParamManager.deleteAgentParam(id);
		agentServer.getAgentListen().removeAgentService(id);
		triggerUpdateTime();
	}

	@Override
	public Long getAgentConfigLastUpdateTime() {
		return agentConfigLastUpdateTime;
	}

	@Override
	public void setAgentConfigLastUpdateTime(Long time) {
		agentConfigLastUpdateTime = time;
	}

	@Override
	public String getRemoteCsAgentIP() {
		InetSocketAddress socketAddress = (InetSocketAddress) agentServer.getSwapManager().remoteAddress();
		if (socketAddress != null){
			return socketAddress.getAddress().getHostAddress();
		}
		return null;
	}

	@Override
	public boolean hasAgent(String newId) {
		return agentServer.getAgentListen().getAgentService(newId) != null;

	}

	@Override
	public boolean isAgentNameAvailable(String name, String self) {
		List<AgentParamBean> configs = dao.findAgentParamByServerName(name);
		if(CollectionUtils.isEmpty(configs)){
			return true;
		}
		// A single match is tolerated only when it is the record being edited, so keeping a
		// record's own name succeeds; two matches fail even if one is self, and any match fails
		// when self is blank.
		if(StringUtils.hasText(self) && configs.size()==1){
			AgentParamBean first = Iterables.getFirst(configs, null);
			if(first!=null && first.getId().equals(self)){
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isAgentPortAvailable(Integer port, Integer destAgentType, String self) {
		// Only ports 1 to 65534 are checked; 0, negatives and 65535 return false without a lookup.
		if(port > 0 && port < 65535) {
			boolean rst = true;
			List<AgentParamBean> configs = dao.findAgentParamByPort(port);
			if(!CollectionUtils.isEmpty(configs)){
				// Every other record on the port must allow sharing, and the loop never stops
				// early. Example: port 8080 held by one agent of type 1 whose maker supports
				// sharing is available for destAgentType 1 but not for 2, and an agent there
				// without sharing blocks both.
				for(AgentParamBean one : configs) {
					if (one.getId().equals(self)){
						continue;
					} else if (one.getAgentPort().equals(port) && MakerUtils.getMaker(one.getAgentType()).supportPortShare() && one.getAgentType().equals(destAgentType)) {
						// 同类型且支持端口共享的代理可共用端口
						continue;
					} else {
						rst = false;
					}
				}
				return rst;
			}
			return rst;
		}
		return false;
	}

	@Override
	public boolean isContextPathAvailabel(Integer port, String localContext, String self) {
		boolean rst = true;
		List<AgentParamBean> configs = dao.findAgentParamByPort(port);
		if (!CollectionUtils.isEmpty(configs)) {
			for (AgentParamBean one : configs) {
				if (one.getId().equals(self)) {
					continue;
				}
				// Both paths go through Utils.fixContextPath and are compared ignoring case, so
				// "/App" and "/app" on one port collide; records on other ports never conflict.
				String ctx = Utils.fixContextPath(one.getLocalContext());
				String ctx2 = Utils.fixContextPath(localContext);
				if (ctx.equalsIgnoreCase(ctx2)) {
					rst = false;
				}
			}
			return rst;
		}
		return rst;
	}


	@Override
	public Pagination<AgentParamBean> queryAgentList(AgentParamBean portBean, Integer pageSize, Integer pageNo) {

			final Pagination<AgentParamBean> pagination = agentParamManager.findAgentParamList(portBean,pageSize,pageNo);
			// A registered agent supplies its running flag and connection count, while an
			// unregistered one shows as inactive with 0 connections; the page's beans are changed
			// in place.
			Collections3.each(pagination.getList(), new ICallback<AgentParamBean>() {
				@Override
				public void doWork(int index, AgentParamBean one) {
					Agent agent = agentServer.getAgentListen().getAgentService(one.getId());
					if(agent!=null){
						one.setActive(agent.isRunning());
						one.setConnCount(agent.getConnectedCount());
					}else{
						one.setActive(false);
						one.setConnCount(0);
					}
				}
			});
			return pagination;

	}
	@Override
	public List<AgentParamBean> queryAgentList() {

		List<AgentParamBean> pagination = agentParamManager.findAgentParamList();
		// Same live overlay as the paged query, applied to the full unpaged list.
		Collections3.each(pagination, new ICallback<AgentParamBean>() {
			@Override
			public void doWork(int index, AgentParamBean one) {
				Agent agent = agentServer.getAgentListen().getAgentService(one.getId());
				if(agent!=null){
					one.setActive(agent.isRunning());
					one.setConnCount(agent.getConnectedCount());
				}else{
					one.setActive(false);
					one.setConnCount(0);
				}
			}
		});
		return pagination;

	}

	@Override
	public DataSwapStatus queryDataSwapStatus() {
		DataSwapStatus swapService = new DataSwapStatus();
		SwapManager swap = agentServer.getSwapManager();
		// A missing swap manager is treated like a disconnected one, and the placeholder mode and
		// addresses keep every response field non-null.
		if (swap!=null && swap.isSwapConnected() ) {
			swapService.setConnected(true);
			swapService.setMode(swap.getMode());
			swapService.setLocalAddress(swap.localConnInfo());
			swapService.setRemoteAddress(swap.remoteConnInfo());
		}else{
			swapService.setConnected(false);
			swapService.setMode("None");
			swapService.setLocalAddress("无");
			swapService.setRemoteAddress("无");
		}
		return swapService;
	}

	@Override
	public boolean isAgentServerRunning() {
		return agentServer.isRunning();
	}

	@Override
	public void startAgent(String id) throws Exception {
		// Acts only on the listener's registered service; the stored record and the timestamp are
		// not touched.
		agentServer.getAgentListen().startAgentService(id);
	}

	@Override
	public void startListen() throws Exception {
		agentServer.getAgentListen().startup();
	}

	@Override
	public void stopAgent(String id) throws Exception {
		agentServer.getAgentListen().stopAgentService(id);
	}

	@Override
	public void stopListen() throws Exception {
		agentServer.getAgentListen().shutdown();

	}




	private void triggerUpdateTime(){
		agentConfigLastUpdateTime = System.currentTimeMillis();
	}

	@Override
	public void updateAgent(AgentParamBean portBean) throws Exception {
		agentParamManager.updateAgentParam(portBean);
		DefaultAgentMeta serviceConfig = agentParamManager.transferAgentParam2AgentServiceConfig(portBean);
		Agent agent = agentServer.getAgentListen().getAgentService(portBean.getId());
		// 未注册的服务没有运行时配置可更新，存储中的新配置即为准
		if (agent != null) {
			agent.updateConfig(serviceConfig);
		}
		// The timestamp moves even when no live agent was updated.
		triggerUpdateTime();
	}
}
