package com.ralvalor.csagent.dataswap.core.communication;

import com.ralvalor.csagent.dataswap.comm.bean.TransferBean;
import com.ralvalor.csagent.dataswap.core.SwapConfig;

import java.net.SocketAddress;

/**
 * Agent客户端连接器
 *
 */
public abstract class SwapConnector {
    public static final String URI = "/index";
    protected final String ip;
    protected final int port;
    protected final TransferReceiver receiver;
    protected final SwapConfig properties;

    public SwapConnector(TransferReceiver receiver, String ip, int port, SwapConfig properties) {
        this.ip = ip;
        this.port = port;
        this.receiver = receiver;
        this.properties = properties;
    }

    /**
     * 接收对方消息方法
     */
    public interface TransferReceiver {
        /**
         * 接收对方消息
         *
         * @param msg
         */
        public void receive(TransferBean msg);
    }

    /**
     * 启动Agent客户端
     *
     * @throws Exception
     */
    public abstract void startConnector() throws Exception;

    /**
     * 关闭Agent客户端
     *
     * @throws Exception
     */
    public abstract void stopConnector() throws Exception;

    public abstract void send(TransferBean one) throws Exception;

    public abstract boolean isConnected();

    /**
     * 上次连接尝试时间
     *
     * @return
     */
    public abstract long latestRetryTime();

    public abstract SocketAddress remoteAddress();

    public abstract String localInfo();

    public abstract String remoteInfo();
}
