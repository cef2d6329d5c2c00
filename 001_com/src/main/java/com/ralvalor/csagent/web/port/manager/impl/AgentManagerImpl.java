/*
 * Implements AgentManager on top of three collaborators: ConfigManager for stored agent configs,
 * ICSDao for lookups by port or server name, and the AgentServer's listener and swap manager for
 * running services. Each write persists first, then converts the stored bean to a
 * DefaultAgentServiceConfig and pushes it into the listener, then stamps an in-memory last-update
 * time. List reads overlay each stored config with live state from the listener. The availability
 * checks let the record named by self keep its own port, context path or name.
 */
package com.ralvalor.csagent.web.port.manager.impl;

import com.google.common.collect.Iterables;
import com.ralvalor.csagent.agentCore.AgentService;
import com.ralvalor.csagent.agentCore.MakerUtils;
import com.ralvalor.csagent.agentCore.Utils;
import com.ralvalor.csagent.agentServer.AgentServer;
import com.ralvalor.csagent.agentServer.bean.AgentConfigBean;
import com.ralvalor.csagent.agentServer.bean.DefaultAgentServiceConfig;
import com.ralvalor.csagent.agentServer.dao.ICSDao;
import com.ralvalor.csagent.agentServer.manager.ConfigManager;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.util.Collections3;
import com.ralvalor.csagent.util.ICallback;
import com.ralvalor.csagent.util.page.Pagination;
import com.ralvalor.csagent.web.port.manager.AgentManager;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class AgentManagerImpl implements AgentManager {
	
	@Autowired
	private AgentServer agentServer;	//缓存的核心服务实例
	@Autowired
	private ConfigManager configManager;	//配置管理
	@Autowired
	private ICSDao dao;				//数据存取组件
	
	/**
	 * Set when the bean is created and held only in memory, so after a restart it reads as the
	 * startup time; add, delete and update move it forward, and the setter can overwrite it.
	 */
	private Long agentConfigLastUpdateTime = System.currentTimeMillis();	//配置数据最后更新时间(不落地保存)
	
	@Override
	public void addNewAgent(AgentConfigBean portBean) throws Exception {
		// A caller-supplied id is kept, and only a blank one gets a fresh UUID. This happens
		// before saving so the stored record and the listener entry share the same id.
		if (!StringUtils.hasText(portBean.getId())){
			portBean.setId(Utils.uuid());
		}
		
		//保存代理配置
		configManager.addAgentConfig(portBean);

		//对上述修改后的代理配置实体进行配置转换
		DefaultAgentServiceConfig serviceConfig = configManager.transferAgentConfig2AgentServiceConfig(portBean);
		
		//将新建的代理服务信息注册进去
		agentServer.getAgentListen().addAgentService(serviceConfig);
		// Reached only if saving and registration both succeed, so a failed add leaves the
		// timestamp unchanged.
		triggerUpdateTime();
	}

	@Override
	public void delAgent(String id) throws Exception{
		//删除代理配置信息
		configManager.deleteAgentConfig(id);
		
		//从本地代理中"注销"该代理服务
		agentServer.getAgentListen().removeAgentService(id);
		// Storage is cleared before the listener entry is removed; the timestamp moves only when
		// both steps return normally.
		triggerUpdateTime();
	}
	
	/**
	 * 获取配置文件最后更新的时间
	 * @return
	 */
	@Override
	public Long getAgentConfigLastUpdateTime() {
		return agentConfigLastUpdateTime;
	}
	@Override
	public void setAgentConfigLastUpdateTime(Long time) {
		agentConfigLastUpdateTime = time;
	}
	@Override
	public String getRemoteCsAgentIP(){
		// remoteAddress is cast to InetSocketAddress; a null result means no remote peer, and the
		// method then returns null instead of an IP string.
		InetSocketAddress socketAddress = (InetSocketAddress) agentServer.getSwapManager().remoteAddress();
		if (socketAddress != null) {
			return socketAddress.getAddress().getHostAddress();
		}
		
		else {
			return null;
		}
	}

	@Override
	public boolean hasAgent(String newId) {
		return agentServer.getAgentListen().getAgentService(newId) != null;
	}

	@Override
	public boolean isAgentNameAvailable(String name, String self) {
		List<AgentConfigBean> configs = dao.findAgentConfigByServerName(name);
		// No config with this name means the name is free.
		if(CollectionUtils.isEmpty(configs)) {
			return true;
		}
		
		// A single match that is the record being edited keeps its own name. For example, self "a"
		// with one stored "a" gives true, while two matches give false even if one of them is
		// self.
		if(StringUtils.hasText(self) && configs.size() == 1) {
			AgentConfigBean first = Iterables.getFirst(configs, null);
			if(first.getId().equals(self)) {
				return true;
			}
		}		
		return false;
	}

	@Override
	public boolean isAgentPortAvailable(Integer port, Integer destAgentType, String self) {
		// Only ports 1 through 65534 pass this range check; 65535 is rejected along with zero and
		// negatives.
		if(port <= 0 || port >= 65535) {
			return false;
		}
		boolean rst = true;
		List<AgentConfigBean> configs = dao.findAgentConfigByPort(port);
		//没有被占用, 可以使用
		if(!CollectionUtils.isEmpty(configs)) {
			// Each record on the port with an id other than self conflicts when its port differs,
			// when its type's maker does not support port sharing, or when its type differs from
			// destAgentType. For example, with a record on 8080 of a sharing-capable type T, a new
			// agent of type T may reuse 8080 but one of another type may not. A null self matches
			// no id, so every record is checked.
			for(AgentConfigBean one : configs) {
				//Id不同, 并且端口一样, 但不能共享, 必须端口不同
				if(!one.getId().equals(self) && (
						!one.getAgentPort().equals(port) || 
						!MakerUtils.getMaker(one.getAgentType()).supportPortShare() || 
						!one.getAgentType().equals(destAgentType))) {
					// The loop does not stop early, but a single conflict is enough to make the
					// port unavailable.
					rst = false;
				}
			}
		}
		return rst;
	}

	@Override
	public boolean isContextPathAvailabel(Integer port, String localContext, String self) {
		boolean rst = true;
		List<AgentConfigBean> configs = dao.findAgentConfigByPort(port);
		if(!CollectionUtils.isEmpty(configs)) {
			// Both paths go through Utils.fixContextPath and are compared ignoring case, so paths
			// that differ only in letter case clash; the record whose id equals self is skipped.
			for(AgentConfigBean one : configs) {
				//Id不同, 并且同一个context， 不可用
				if(!one.getId().equals(self) && Utils.fixContextPath(one.getLocalContext()).equalsIgnoreCase(
						Utils.fixContextPath(localContext))) {
					rst = false;
				}
			}
		}
		return rst;
	}

	@Override
	public Pagination queryAgentList(AgentConfigBean portBean,Integer pageSize, Integer pageNo){
		// The page comes from stored configs; the callback below then overwrites active and
		// connCount on each bean with the listener's current values.
		Pagination<AgentConfigBean> pagination = configManager.queryAgentConfigList(portBean,pageSize,pageNo);
		
		//此处检查各个代理服务当前是否正在运行,状态信息是实时的
		Collections3.each(pagination.getList(), new ICallback<AgentConfigBean>() {
			@Override
			public void doWork(int index, AgentConfigBean one) {
				AgentService agentService = agentServer.getAgentListen()
						.getAgentService(one.getId().toString());
				
				//该服务已注册
				if(agentService != null) {
					// A registered service reports its own running flag and connection count; an
					// unregistered one is shown inactive with zero connections.
					one.setActive(agentService.isRunning());
					one.setConnCount(agentService.getConnectedCount());					
				}
				else {
					one.setActive(false);
					one.setConnCount(0);
				}
			}
		});
		return pagination;
	}

	@Override
	public List<AgentConfigBean> queryAgentList() {
		// Same overlay as the paged query, applied to the full unpaged list.
		List<AgentConfigBean> pagination = configManager.queryAgentConfigList();
		
		//此处检查各个代理服务当前是否正在运行,状态信息是实时的
		Collections3.each(pagination, new ICallback<AgentConfigBean>() {
			@Override
			public void doWork(int index, AgentConfigBean one) {
				AgentService agentService = agentServer.getAgentListen()
						.getAgentService(one.getId().toString());
				
				//该服务已注册
				if(agentService != null) {
					one.setActive(agentService.isRunning());
					one.setConnCount(agentService.getConnectedCount());					
				}
				else {
					one.setActive(false);
					one.setConnCount(0);
				}
			};
		});
		return pagination;
	}

	@Override
	public List<AgentConfigBean> querySystemStatus() {
		//端口监听服务
		AgentConfigBean listenService = new AgentConfigBean();
		listenService.setAgentDesc("端口监听");
		// The first entry carries the listener's listening flag.
		listenService.setActive(agentServer.getAgentListen().isListening());
		
		//数据交换服务
		AgentConfigBean swapService = new AgentConfigBean();
		swapService.setAgentDesc("数据交换");
		SwapManager swap = agentServer.getSwapManager();
		boolean swapConnected = swap.isSwapConnected();
		swapService.setActive(swapConnected);
		
		// The note always shows the swap mode, and it adds local and remote connection info only
		// while the link is connected.
		StringBuilder status = new StringBuilder("模式:"+swap.getMode());
		if (swapConnected) {
			status.append(" # 本地:" + swap.localConnInfo());
			status.append(" # 远程:" + swap.remoteConnInfo());						
		}
		swapService.setNote(status.toString());
		// Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
		return Arrays.asList(listenService,swapService);
	}

	@Override
	public void startAgent(String id)  throws Exception{
		// Start and stop act on the service already registered under the id; neither touches
		// storage nor the update time.
		agentServer.getAgentListen().startAgentService(id);
	}

	@Override
	public void startListen() throws Exception {
		agentServer.getAgentListen().startup();
	}

	@Override
	public void stopAgent(String id) throws Exception{
		agentServer.getAgentListen().stopAgentService(id);
	}

	@Override
	public void stopListen() throws Exception{
		agentServer.getAgentListen().shutdown();
	}
	
	/**
	 * Add, delete and update each call this as their last step, after their other work has
	 * returned normally.
	 */
	private void triggerUpdateTime(){
		agentConfigLastUpdateTime = System.currentTimeMillis();
	}

	@Override
	public void updateAgent(AgentConfigBean portBean) throws Exception {
		//更新持久化配置
		configManager.updateAgentConfig(portBean);
		//对上述修改后的代理配置实体进行配置转换
		DefaultAgentServiceConfig serviceConfig = configManager.transferAgentConfig2AgentServiceConfig(portBean);
		
		//尝试更新运行时代理服务的配置信息
		AgentService agentService = agentServer.getAgentListen().getAgentService(portBean.getId());
		// The stored config is updated before the running service, so if updateConfig throws,
		// storage already holds the new values and the update time is not bumped. A service the
		// listener does not hold has no running config to update.
		if (agentService != null) {
			agentService.updateConfig(serviceConfig);
		}
		triggerUpdateTime();		
	}
	
}
