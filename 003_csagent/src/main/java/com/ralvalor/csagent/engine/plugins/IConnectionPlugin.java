package com.ralvalor.csagent.engine.plugins;

import com.ralvalor.csagent.engine.Agent;
import com.ralvalor.csagent.engine.AgentConnection;
import com.ralvalor.csagent.engine.AgentMeta;

import java.util.Map;

/**
 * 
 * 连接插件接口
 *
 */
public interface IConnectionPlugin{
	
	/**
	 * 插件销毁
	 */
	public void onPluginDestroy();
	
	/**
	 * 应用新的配置
	 * @param connection 端口所在的连接
	 * @param portConfig 新的配置
	 */
	public void applyNewConfig(AgentConnection connection, AgentMeta portConfig);
    
	/**
	 * Http请求拦截
	 * @param conn 连接
	 * @param config agent配置
	 * @param serverContext 服务器上下文
	 * @param destHost 目标主机
	 * @param destPort 目标端口
	 * @param destPath 目标文件路径
	 * @return true：拦截，false：放行
	 */
	public boolean httpRequestIntercept(AgentConnection conn, AgentMeta config, Map<String, Object> serverContext,
			String destHost, int destPort, String destPath);
	
	
	/**
	 * 活动拦截
	 * @param conn 端口连接
	 * @param config agent配置
	 * @param serverContext 服务器全局上下文
	 * @return true 连接被拦截，false 正常
	 */
	public boolean activeIntercept(AgentConnection conn, AgentMeta config, Map<String, Object> serverContext);
	
	/**
	 * 连接结束后的关闭事件
	 * @param agent 连接对象
	 * @param serverContext 服务器全局上下文
	 * @param destAddress 目标
	 * @param success 连接是否成功
	 * @param startTime 开始时间
	 * @param endTime 结束时间
	 * @param networkFlow 本次连接所使用的网络流量
	 */
	public void onConnectOver(Agent agent, Map<String, Object> serverContext, String destAddress, boolean success,
			long startTime, long endTime, int networkFlow);

}
