/*
 * Declares the operations the port web layer uses: creating, editing and deleting agent configs;
 * checking whether a port, context path or server name is free; listing configs with live status;
 * starting and stopping single agents or the whole listener; and reading or setting an in-memory
 * time of the last config change.
 */
package com.ralvalor.csagent.web.port.manager;

import com.ralvalor.csagent.agentServer.bean.AgentConfigBean;
import com.ralvalor.csagent.util.page.Pagination;

import java.util.List;

public interface AgentManager {

	public void addNewAgent(AgentConfigBean portBean) throws Exception;

	public void delAgent(String id)  throws Exception;

	/**
	 * 获取配置文件最后更新的时间
	 * @return
	 */
	public Long getAgentConfigLastUpdateTime();

	public boolean hasAgent(String newId);

	/**
	 * self is the id of the record being edited, which the implementation exempts from the clash
	 * check.
	 */
	public boolean isContextPathAvailabel(Integer port,
			String localContext,String self);

	/**
	 * 设置配置数据更新时间
	 * @param time
	 */
	public void setAgentConfigLastUpdateTime(Long time);

	public String getRemoteCsAgentIP();

	/**
	 * 更新代理
	 * @param portBean
	 * @throws Exception 
	 */
	public void updateAgent(AgentConfigBean portBean) throws Exception;

	public boolean isAgentNameAvailable(String name, String self);

	public boolean isAgentPortAvailable(Integer port, Integer destAgentType, String self);

	public Pagination<AgentConfigBean> queryAgentList(AgentConfigBean portBean, Integer pageSize,
			Integer pageNo);

	public List<AgentConfigBean> queryAgentList();

	public List<AgentConfigBean> querySystemStatus();

	public void startAgent(String id)  throws Exception;

	public void startListen() throws Exception;

	public void stopAgent(String id) throws Exception;

	public void stopListen() throws Exception;

}
