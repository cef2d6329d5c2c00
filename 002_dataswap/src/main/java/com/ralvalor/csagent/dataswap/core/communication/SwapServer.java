package com.ralvalor.csagent.dataswap.core.communication;

import com.ralvalor.csagent.dataswap.comm.bean.TransferBean;
import com.ralvalor.csagent.dataswap.core.SwapConfig;

import java.net.SocketAddress;

/**
 * Agent服务端
 *
 */
public abstract class SwapServer {
    protected final int port;
    protected final TransferIO transferIO;
    protected final SwapConfig properties;

    public SwapServer(TransferIO transferIO, int port, SwapConfig properties) {
        this.port = port;
        this.transferIO = transferIO;
        this.properties = properties;
    }

    /**
     * 接收对方消息方法
     */
    public interface TransferIO {
        /**
         * 接收对方消息
         *
         * @param msg
         * @param sender
         */
        public void receive(TransferBean msg, TransferSender sender);
    }

    public interface TransferSender {
        void send(TransferBean data);
    }

    /**
     * 启动Agent服务端
     *
     * @throws Exception
     */
    public abstract void startServer() throws Exception;

    /**
     * 关闭Agent服务端
     *
     * @throws Exception
     */
    public abstract void stopServer() throws Exception;

    public abstract boolean isConnected();

    /**
     * 服务端是否已经运行
     *
     * @return
     */
    public abstract boolean isRunning();


    public abstract SocketAddress remoteAddress();

    public abstract String localInfo();

    public abstract String remoteInfo();
}
