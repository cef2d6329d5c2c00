/*
 * Runs the client side of a data swap. One background thread drains the inherited send queue in
 * batches and sends each batch to the remote side through a connector. Replies come back through
 * receive, which stores them in the receive queue. startSwap builds the connector and starts the
 * loop, and stopSwap ends the loop and the connector. When nothing is queued, the loop doubles its
 * poll wait up to the configured request interval, so requests keep going out, sometimes with no
 * data.
 */
package com.ralvalor.csagent.dataswap.core.swapManager;

import com.codahale.metrics.Timer;
import com.ralvalor.csagent.dataswap.comm.PropertiesConst;
import com.ralvalor.csagent.dataswap.comm.bean.TransferBean;
import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.dataswap.core.communication.SwapCommunicationFactory;
import com.ralvalor.csagent.dataswap.core.communication.SwapConnector;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.Serializable;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientSwapManager extends SwapManager implements SwapConnector.TransferReceiver {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientSwapManager.class);

    private SwapConnector connector;
    private Future<?> sendFuture;

    /**
     * Volatile so the send thread sees the flag that stopSwap sets from another thread.
     */
    private volatile boolean isStop;

    /**
     * A single thread runs the send loop, so batches leave one at a time.
     */
    private ExecutorService executorService =
            Executors.newSingleThreadExecutor(new DefaultThreadFactory("SwapSend-Loop"));

    public ClientSwapManager(SwapConfig config) {
        super(config);
    }

    @Override
    public SocketAddress remoteAddress() {
        return connector.remoteAddress();
    }


    @Override
    public String getMode() {
        return "Client";
    }

    @Override
    public String localConnInfo() {
        return connector.localInfo();
    }

    @Override
    public String remoteConnInfo() {
        return connector.remoteInfo();
    }

    @Override
    public void startSwap() throws Exception {
        isStop = false;
        // Upper bound in milliseconds for the idle back-off of the send loop.
        final int clientRequestInterval = PropertiesConst.getDefaultRequestInterval(getSwapConfig().getProperties());

        connector = SwapCommunicationFactory.getAgentConnector(getSwapConfig().getCommunicationType(),
                this, getSwapConfig().getIp(), getSwapConfig().getPort(), getSwapConfig().getProperties());
        sendFuture = executorService.submit(new Runnable() {
            @Override
            public void run() {
                // Poll wait in milliseconds. For example, with an interval of 1000 and an empty
                // queue, the waits are 1, 2, 4, …, 512, then 1000 from then on.
                long dynamicInterval = 1;
                while (!isStop) {
                    Timer.Context time = sendTimer.time();
                    try {
                        Serializable one = getSendQueue().poll(dynamicInterval, TimeUnit.MILLISECONDS);
                        List<Serializable> dataList = new ArrayList<>(defaultDataCountMax);
                        // EMPTY_DATA is never sent. It only wakes the blocked poll early, so the
                        // next request goes out at once while the back-off still grows.
                        if (one == null || one == EMPTY_DATA) {
                            dynamicInterval = dynamicInterval * 2;
                            if (dynamicInterval >= clientRequestInterval) {
                                dynamicInterval = clientRequestInterval;
                            }
                        } else {
                            // Real data resets the wait to 1 ms, so a busy queue is drained
                            // without delay.
                            dynamicInterval = 1;
                            dataList.add(one);
                        }

                        List<Serializable> collectDataList = null;
                        // Each full batch of defaultDataCountMax items is sent on its own. The
                        // first partial batch ends the loop and is merged with the polled item.
                        // That item plus fewer than max items never exceeds max.
                        while ((collectDataList = collectDataList()).size() == defaultDataCountMax) {
                            sendToServer(collectDataList);
                        }
                        if (!collectDataList.isEmpty()) {
                            dataList.addAll(collectDataList);
                        }

                        // Sent even when empty, so the remote side still gets a request it can
                        // answer with its own queued data.
                        sendToServer(dataList);
                    } catch (InterruptedException e) {
                        LOGGER.warn("client发送线程执行异常!", e);
                    } finally {
                        time.stop();
                    }
                }
            }
        });

    }

    /**
     * Non-blocking. It stops at defaultDataCountMax items or when the queue is empty, and skips
     * EMPTY_DATA markers without counting them.
     */
    private List<Serializable> collectDataList() {
        List<Serializable> dataList = new ArrayList<>(defaultDataCountMax);
        while (dataList.size() < defaultDataCountMax) {
            Serializable one = getSendQueue().poll();
            if (one == null) {
                return dataList;
            } else if (one == EMPTY_DATA) {
                continue;
            }
            dataList.add(one);
        }
        return dataList;
    }

    private void sendToServer(List<Serializable> dataList) {
        try {
            TransferBean transferBean = new TransferBean();
            // The client always reports zero retained items; only the server's retain count drives
            // follow-up requests.
            transferBean.setRetainCount(0);
            transferBean.setDataList(dataList);
            connector.send(transferBean);
            int size = dataList.size();
            if (size > 0) {
                sendHistogram.update(size);
            }
        } catch (Exception e) {
            LOGGER.warn("执行发送异常!", e);
            // 未连上或连接已断开: 这批数据放回发送队列, 下一次发送再带出
            if (!isStop && !connector.isConnected()) {
                for (Serializable one : dataList) {
                    getSendQueue().offer(one);
                }
            }
        }
    }

    @Override
    public void stopSwap() throws Exception {
        // The flag is set before cancelling, so the interrupted loop sees it and exits instead of
        // polling again.
        isStop = true;
        executorService.shutdown();
        if (sendFuture != null && !sendFuture.isDone()) {
            // Interrupting the thread ends a poll that is blocked waiting for data.
            sendFuture.cancel(true);
        }
        if (connector != null) {
            connector.stopConnector();
        }
    }

    @Override
    public boolean isSwapConnected() {
        return connector.isConnected();
    }

    @Override
    public void receive(TransferBean data) {
        addReceiveDataListToQueue(data.getDataList());
        // A positive retain count means the remote still holds data. The marker is added only to
        // an empty queue, so the loop wakes now rather than after its back-off, and markers do not
        // pile up.
        if (data.getRetainCount() > 0 && getSendQueue().isEmpty()) {
            getSendQueue().offer(EMPTY_DATA);
        }
    }
}
