/*
 * Defines the client side of a data swap. A subclass keeps the target address and settings, opens
 * the link in startConnector, sends TransferBean messages with send, and hands messages from the
 * server to the TransferReceiver callback. The status methods report on the live link.
 */
package com.ralvalor.csagent.dataswap.core.communication;

import com.ralvalor.csagent.dataswap.comm.bean.TransferBean;

import java.net.SocketAddress;
import java.util.Properties;

/**
 * ClassName: SwapConnector
 * @Description: 连接者抽象模型
 */
public abstract class SwapConnector {
    /**
     * 与Server端约定的URI
     */
    public static final String URI = "/index";
    /**
     * 接收数据回调对象
     */
    protected final TransferReceiver receiver;
    /**
     * 连接对象的ip
     */
    protected final String ip;
    /**
     * 连接对象的端口
     */
    protected final int port;
    /**
     * 通信配置信息
     */
    protected final Properties properties;

    /**
     * All four values are stored as given with no checks; subclasses read them when building and
     * opening the link, so a null receiver or ip only fails later.
     */
    public SwapConnector(TransferReceiver receiver, String ip, int port, Properties properties) {
        this.ip = ip;
        this.port = port;
        this.receiver = receiver;
        this.properties = properties;
    }

    /**
     * 接收数据回调接口
     */
    public interface TransferReceiver {
        /**
         * 报文接收
         * @param data
         */
        void receive(TransferBean data);
    }

    /**
     * 启动连接
     * @throws Exception
     */
    public abstract void startConnector() throws Exception;

    /**
     * 是否连接
     * @return true 已连接, 反之未连接
     */
    public abstract boolean isConnected();

    public abstract SocketAddress remoteAddress();

    public abstract String remoteInfo();

    public abstract String localInfo();

    /**
     * 发送报文
     * @param data
     * @throws Exception
     */
    public abstract void send(TransferBean data) throws Exception;

    public abstract void stopConnector() throws Exception;
}
