package com.ralvalor.csIntegrate.prs.manager;

import com.ralvalor.csIntegrate.prs.bean.PrsAgentConfigBean;

import java.util.List;

public interface PrsManager {
	/**
	 * 删除代理服务
	 * @param resourceId
	 */
	void deleteAgentService(String resourceId)throws Exception;
	/**
	 * 全量读取所有代理服务
	 * @return
	 */
	List<PrsAgentConfigBean> getAllAgentService();
	
	/**
	 * 测试指定地址的网络连通性
	 * @param host
	 * @param port
	 * @param timeout
	 * @return
	 */
	boolean netConnect(String resourceId, Integer location, Integer agentType, String host, Integer port, String contextPath, Integer timeout);
	
	/**
	 * 新增/更新代理服务
	 * @param one
	 * @throws Exception
	 */
	void saveOrUpdateAgentService(PrsAgentConfigBean one)throws Exception;
	
}
