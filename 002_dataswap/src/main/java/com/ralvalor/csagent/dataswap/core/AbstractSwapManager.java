package com.ralvalor.csagent.dataswap.core;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both queues are bounded; send never blocks, receive blocks until data arrives.
 */
public abstract class AbstractSwapManager implements SwapManager {

    /**
     * Inside this class and its subclasses, the simple name Mode means this enum, a separate type
     * from SwapManager.Mode used by SwapConfig.
     */
    public enum Mode {
        None,
        Client,
        Server,
    }

    protected enum State {
        init,           // 初始化
        connecting,     // 连接中
        connected       // 连接已建立
    }


    protected static final Serializable EMPTY_DATA = new Serializable() {};
    protected final int defaultDataCountMax;     // 一次请求允许获取的数据量的最大值
    protected final BlockingQueue<Serializable> sendQueue;
    protected BlockingQueue<Serializable> receiveQueue;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private SwapConfig swapConfig;

    /**
     * Each queue holds at most CAPACITY items, which is 10000.
     */
    public AbstractSwapManager(SwapConfig swapConfig) {
        this(swapConfig,
                new LinkedBlockingQueue<Serializable>(CAPACITY),
                new LinkedBlockingQueue<Serializable>(CAPACITY));
    }

    public AbstractSwapManager(SwapConfig swapConfig, BlockingQueue<Serializable> sendQueue,
                               BlockingQueue<Serializable> receiveQueue) {
        this.swapConfig = swapConfig;
        // Read once, so later changes to the config do not affect it.
        this.defaultDataCountMax = swapConfig.getHttpDataCountMax();
        this.sendQueue = sendQueue;
        this.receiveQueue = receiveQueue;
    }

    @Override
    public Serializable receive() throws InterruptedException {
        return getReceiveQueue().take();
    }

    @Override
    public boolean send(Serializable send) {
        // Returns false without waiting once the queue is full.
        return getSendQueue().offer(send);
    }

    protected final void addReceiveDataListToQueue(List<Serializable> dataList) {
        int size = dataList.size();
        if (size > 0) {
            for (Serializable one : dataList) {
                // On a full queue offer returns false, that item is dropped, and the loop
                // continues with the rest.
                getReceiveQueue().offer(one);
            }
        }
    }

    protected SwapConfig getSwapConfig() {
        return swapConfig;
    }

    protected final BlockingQueue<Serializable> getSendQueue() {
        return sendQueue;
    }

    protected BlockingQueue<Serializable> getReceiveQueue() {
        return receiveQueue;
    }


}
