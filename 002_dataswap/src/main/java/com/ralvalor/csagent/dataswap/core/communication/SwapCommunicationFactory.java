package com.ralvalor.csagent.dataswap.core.communication;

import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.communication.netty.Netty4HttpSwapConnector;
import com.ralvalor.csagent.dataswap.core.communication.netty.Netty4HttpSwapServer;

/**
 * Agent客户端-服务端通讯工厂
 *
 */
public class SwapCommunicationFactory {
    public static SwapServer getAgentServer(int communicationType, SwapServer.TransferIO receiverUseSender, int port, SwapConfig properties) {
        if (communicationType == SwapConfig.COMMUNICATION_TYPE_NETTY4_HTTP) {
            return new Netty4HttpSwapServer(receiverUseSender, port, properties);
        } else {
            throw new IllegalArgumentException("unknow communicationType : " + communicationType);
        }
    }

    public static SwapConnector getAgentConnector(int communicationType, SwapConnector.TransferReceiver receiver, String ip, int port, SwapConfig properties) {
        if (communicationType == SwapConfig.COMMUNICATION_TYPE_NETTY4_HTTP) {
            return new Netty4HttpSwapConnector(receiver, ip, port, properties);
        } else {
            throw new IllegalArgumentException("unknow communicationType : " + communicationType);
        }
    }
}
