package com.ralvalor.csagent.webui.functions.port.manager;

import com.ralvalor.common.util.page.Pagination;
import com.ralvalor.csagent.webui.base.bean.AgentParamBean;
import com.ralvalor.csagent.webui.functions.port.bean.DataSwapStatus;

import java.util.List;

/**
 * 端口管理
 */
public interface AgentManager {


	/**
	 * 添加代理
	 * @param portBean
	 * @throws Exception
	 */
	void addNewAgent(AgentParamBean portBean)throws Exception ;


	/**
	 * 删除代理
	 * @param id 代理的ID值
	 * @throws Exception
	 */
	void delAgent(String id)throws Exception;

	/**
	 * 获取代理服务信息最后变化时间
	 * @return
	 */
	Long getAgentConfigLastUpdateTime();

	/**
	 * 判断是否存在指定id的代理
	 * @return
	 */
	boolean hasAgent(String newId);

	/**
	 * 检查 是否可以作为上下文path
	 * @param port
	 * @param localContext
	 * @param self
	 * @return
	 */
	boolean isContextPathAvailabel(Integer port, String localContext, String self);

	/**
	 * 当代理服务信息变化时，修改变化时间
	 * @param time
	 */
	void setAgentConfigLastUpdateTime(Long time);

	void updateAgent(AgentParamBean portBean) throws Exception;

	/**
	 * 查询远端Agent地址
	 * @return
	 */
	String getRemoteCsAgentIP();

	/**
	 * 检查 是否可以作为agent名称
	 * @param name
	 * @param self
	 * @return
	 */
	boolean isAgentNameAvailable(String name,String self);

	/**
	 * 检查 端口是否可用，考虑端口共享的情况
	 * @param port
	 * @param destAgentType
	 * @param self
	 * @return
	 */
	boolean isAgentPortAvailable(Integer port, Integer destAgentType, String self);


	/**
	 * 分页方式查询所有的代理服务
	 * @param portBean
	 * @param pageSize
	 * @param pageNo
	 * @return
	 */
	Pagination<AgentParamBean> queryAgentList(AgentParamBean portBean, Integer pageSize, Integer pageNo);


	/**
	 * 查询所有的代理服务列表
	 * @return
	 */
	List<AgentParamBean> queryAgentList();

	/**
	 * 查询数据交换通道状态
	 * @return
	 */
	DataSwapStatus queryDataSwapStatus();

	/**
	 * 判断agent服务是否正在运行
	 * @return
	 */
	boolean isAgentServerRunning();

	/**
	 * 启动Agent代理
	 * @param id
	 * @throws Exception
	 */
	void startAgent(String id)throws Exception ;
	void startListen()throws Exception ;
	/**
	 * 停止Agent代理
	 * @param id
	 * @throws Exception
	 */
	void stopAgent(String id)throws Exception;
	void stopListen()throws Exception;



}
