package com.ralvalor.csagent.engine;

import io.netty.channel.Channel;

/**
 * 连接创建类，不同类型的代理根据不同的实现类创建连接
 */
public interface ConnectionMaker {

    /**
     * 该方法返回该创建类所支持的连接类型
     *
     * @return 连接类型
     */
    Integer agentType();

    /**
     * 创建相应的连接
     *
     * @param channel 连接所用的channel
     * @param sourceId 来源标识
     * @param routeLocal 是否本地路由
     * @param agentBackend 该连接所属的backend
     * @return 创建的连接
     */
    AgentConnection makeBackend(Channel channel, String sourceId, boolean routeLocal, AgentBackend agentBackend);
}
