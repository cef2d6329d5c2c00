package com.ralvalor.csagent.agentCore;

import io.netty.channel.Channel;

/**
 * Proxy连接创建者
 */
public interface ConnectionMaker {

    /**
     * 工厂声明的代理类型
     * @return AgentProxyType
     */
    Integer agentType();

    /**
     * 创建客户端Connection
     *
     * @param channel
     * @param portContext
     * @return
     */
    AgentConnection makeFrontend(Channel channel, PortContext portContext);

    /**
     * 创建对端Connection
     *
     * @param channel
     * @return
     */
    AgentConnection makeBackend(Channel channel, String sourceId, boolean routeLocal, AgentBackend agentBackend);

    /**
     * 代理是否支持端口共享
     * @return
     */
    Boolean supportPortShare();
}
