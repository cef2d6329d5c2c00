/*
 * Defines the listening side of a data swap. A subclass binds the port in startServer, passes each
 * received TransferBean to a TransferIO together with a TransferSender for replying on the same
 * link, and releases its resources in stopServer.
 */
package com.ralvalor.csagent.dataswap.core.communication;

import com.ralvalor.csagent.dataswap.comm.bean.TransferBean;

import java.net.SocketAddress;
import java.util.Properties;

public abstract class SwapServer {
    /**
     * 发送数据定义
     */
    public interface TransferSender {
        /**
         * 发送报文
         * @param data
         */
        void send(TransferBean data);
    }

    /**
     * IO封装数据对象 接收数据并由{@link TransferSender} 返回报文响应
     */
    public interface TransferIO {
        /**
         * 接收远程消息
         * @param data
         * @param sender
         */
        void receive(TransferBean data, TransferSender sender);
    }

    /**
     * Replies go through the sender argument rather than a return value, so a reply need not be
     * sent inside receive.
     */
    protected final TransferIO transferIO;
    protected final int port;
    protected final Properties properties;

    public SwapServer(TransferIO transferIO, int port, Properties properties) {
        this.port = port;
        this.transferIO = transferIO;
        this.properties = properties;
    }

    /**
     * 启动服务
     * @throws Exception
     */
    public abstract void startServer() throws Exception;

    /**
     * 是否有客户端连接
     * @return true 已连接 false 未连接
     */
    public abstract boolean isConnected();

    public abstract SocketAddress remoteAddress();

    public abstract String remoteInfo();

    public abstract String localInfo();

    /**
     * 停止服务
     * @throws Exception
     */
    public abstract void stopServer() throws Exception;
}
