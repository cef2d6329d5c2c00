package com.ralvalor.csagent.dataswap.core;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.io.Serializable;
import java.net.SocketAddress;

/**
 * CAPACITY is the default queue bound of 10000 items.
 */
public interface SwapManager{

    // 默认缓存的数据量
    final static int CAPACITY = 10000;

    /**
     * SwapConfig and SwapManagerFactory select on this enum. AbstractSwapManager declares its own
     * Mode with the same constants, which is a distinct type.
     */
    enum Mode {
        None,
        Client,
        Server,
    }

    /**
     * @return 返回某一个接收到的数据，type 必须和 send 一致
     * @throws InterruptedException
     */
    Serializable receive() throws InterruptedException;

    /**
     * 连接的另一端地址
     */
    SocketAddress remoteAddress();

    /**
     * 连接的本地端
     */
    SocketAddress localAddress();


    /**
     * 发送一个序列化对象，具体对象类型必须结合实现来确定
     * @param send 待发送的序列化对象
     */
    boolean send(Serializable send);

    /**
     * 获取当前 SwapManager 的运行模式
     */
    @Deprecated
    String getMode();

    /**
     * 启动通信
     * @return 启动结果
     * @throws Exception
     */
    Future<SwapManager> startSwap() throws Exception;

    /**
     * 添加监听器--监听是否同数据交换机断开连接
     */
    void addDisconnectedListener(GenericFutureListener listener);

    /**
     * 停止通信
     */
    void stopSwap() throws Exception;



    /**
     * 当前通信通道以及接通可以使用，只有通道初始化或接通的状态才可靠，其余情况(state == connecting)为可疑状态
     */
    boolean isSwapConnected();

}
