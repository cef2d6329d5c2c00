/*
 * Picks the concrete server or connector for a communication type, so callers can build either
 * side of a data swap without naming the Netty classes. Both methods accept only
 * SwapConfig.COMMUNICATION_TYPE_NETTY4_HTTP and pass their arguments straight to the matching
 * constructor.
 */
package com.ralvalor.csagent.dataswap.core.communication;

import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.communication.netty.Netty4HttpSwapConnector;
import com.ralvalor.csagent.dataswap.core.communication.netty.Netty4HttpSwapServer;

import java.util.Properties;

/**
 * ClassName: SwapCommunicationFactory
 * @Description: 用于生产数据交换对应的实际的通信对象
 */
public class SwapCommunicationFactory {
    /**
     * 创建服务端
     * communicationType 通信类型 (0: netty http)
     * receiverUseSender 接收数据并通过发送对象返回响应的回调对象
     * port 监听端口
     * properties 通信配置信息
     */
    public static SwapServer getAgentServer(int communicationType, SwapServer.TransferIO receiverUseSender, int port, Properties properties) {
        if (communicationType == SwapConfig.COMMUNICATION_TYPE_NETTY4_HTTP)
            return new Netty4HttpSwapServer(receiverUseSender, port, properties);
        // Any other type value throws here instead of returning null, so a caller never holds an
        // object it cannot use.
        throw new IllegalArgumentException("unknow communicationType : " + communicationType);
    }
    /**
     * 创建发起者
     * communicationType 通信类型 (0: netty http)
     * receiver 接收服务端发送过来的消息
     * ip/port 连接到哪个服务端
     * properties 通信配置信息
     */
    public static SwapConnector getAgentConnector(int communicationType, SwapConnector.TransferReceiver receiver,String ip, int port, Properties properties) {
        // Construction only prepares the client; no link is opened until startConnector or the
        // first send.
        if (communicationType == SwapConfig.COMMUNICATION_TYPE_NETTY4_HTTP)
            return new Netty4HttpSwapConnector(receiver, ip,  port, properties);
        throw new IllegalArgumentException("unknow communicationType : " + communicationType);
    }
}
