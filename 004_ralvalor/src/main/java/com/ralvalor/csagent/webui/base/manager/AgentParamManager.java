package com.ralvalor.csagent.webui.base.manager;

import com.ralvalor.common.util.page.Pagination;
import com.ralvalor.csagent.webui.base.bean.AgentParamBean;
import com.ralvalor.csagent.webui.base.bean.DefaultAgentMeta;

import java.util.List;

/**
 * Stores agent parameter rows and converts them into DefaultAgentMeta for the agent engine.
 */
public interface AgentParamManager {
	
	/**
	 * 根据指定的查询条件，查询出 分页查询出结果，绑定列表数据到分页插件
	 * 
	 * @param portDO
	 *            查询条件
	 * @param pageSize
	 *            每页大小
	 * @param pageNo
	 *            页号
	 * @return 分页查询结果
	 */
	public Pagination<AgentParamBean> findAgentParamList(AgentParamBean portDO, Integer pageSize, Integer pageNo);

	void deleteAgentParam(String uuid);

	AgentParamBean getAgentParam(String uuid);

	/**
	 * The implementation throws IllegalArgumentException if another row already has the same agent
	 * description.
	 */
	void addAgentParam(AgentParamBean portBean);

	/**
	 * 从数据表中取出所有代理配置项，并将其转换为AgentServiceConfig
	 * 
	 * @return
	 */
	public List<DefaultAgentMeta> getAgentServiceConfig();

	/**
	 * 将 AgentConfig 转换为AgentServiceConfig
	 * 
	 * @param input
	 * @return
	 */
	public DefaultAgentMeta transferAgentParam2AgentServiceConfig(AgentParamBean input);

	/**
	 * Returns every row without paging, unlike the paged overload above.
	 */
	public List<AgentParamBean> findAgentParamList();
	
	public void updateAgentParam(AgentParamBean agentConfigBean);

}
