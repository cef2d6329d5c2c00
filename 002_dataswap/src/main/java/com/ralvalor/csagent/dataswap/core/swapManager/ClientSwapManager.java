/*
 * Client-mode swap manager. startSwap builds a connector through SwapCommunicationFactory and runs
 * a single send thread. That thread drains the inherited send queue in batches of up to
 * defaultDataCountMax and posts each batch as a TransferBean. Every loop round posts at least one
 * request, even an empty one, and the wait between idle rounds doubles up to the configured HTTP
 * request interval. Replies arrive through receive, which files their data into the receive queue
 * and, when the server reports a positive retain count, wakes the send thread with the EMPTY_DATA
 * marker. stopSwap clears running, interrupts the thread and then closes the connector.
 */
package com.ralvalor.csagent.dataswap.core.swapManager;

import com.ralvalor.csagent.dataswap.comm.bean.TransferBean;
import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.dataswap.core.communication.SwapCommunicationFactory;
import com.ralvalor.csagent.dataswap.core.communication.SwapConnector;

import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.ImmediateEventExecutor;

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
import org.springframework.util.Assert;

public class ClientSwapManager extends SwapManager implements SwapConnector.TransferReceiver {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientSwapManager.class);

    private Future<?> sendFuture;
    private SwapConnector connector;
    private volatile boolean running;

    private ExecutorService executorService;

    public ClientSwapManager(SwapConfig config) {
        super(config);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public long latestRetryConnectTime() {
        // Returns 0 until startSwap has created the connector.
        return connector != null ? connector.latestRetryTime() : 0;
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
    public io.netty.util.concurrent.Future<SwapManager> startSwap() throws Exception {
        logger.info("start swap server");
        executorService = Executors.newSingleThreadExecutor(new DefaultThreadFactory("SwapSend-Loop"));
        Assert.hasText(getSwapConfig().getIp(), "[swap config] ip can't empty !");
        Assert.isTrue(getSwapConfig().getPort() > 0, "[swap config] port must positive !");
        connector = SwapCommunicationFactory.getAgentConnector(getSwapConfig().getCommunicationType(), this, getSwapConfig().getIp(), getSwapConfig().getPort(), getSwapConfig());
        // set before the send loop starts, otherwise the loop may see false and exit at once
        running = true;
        sendFuture = executorService.submit(new Runnable() {
            @Override
            public void run() {
                long dynamicInterval = 1;//动态间隔，当运行多次调用没有业务数据发送时，将会延长发送间隔
                while (running) {
                    try {
                        Serializable one = getSendQueue().poll(dynamicInterval, TimeUnit.MILLISECONDS);
                        List<Serializable> dataList = new ArrayList<>(defaultDataCountMax);
                        if (one != null && one != EMPTY_DATA) {
                            dynamicInterval = 1;
                            dataList.add(one);
                        } else {
                            // Idle rounds double the wait: with an HTTP request interval of 100 ms
                            // the waits run 1, 2, 4, up to 64, then 128 is cut to 100 and stays
                            // there until data arrives. The EMPTY_DATA marker also lands here, so
                            // it ends a wait early without resetting it.
                            dynamicInterval *= 2;
                            if (dynamicInterval >= getSwapConfig().getHttpRequestInterval()) {
                                dynamicInterval = getSwapConfig().getHttpRequestInterval();
                            }
                        }
                        boolean hasSend = false;
                        // Full batches are sent for as long as the queue fills them; with
                        // defaultDataCountMax 100 and 250 queued items this sends 100 and 100, and
                        // the 50 left go out below.
                        while ((dataList = collectDataList(dataList)).size() == defaultDataCountMax) {
                            hasSend = true;
                            sendToServer(dataList);
                            dataList = new ArrayList<>(defaultDataCountMax);
                        }
                        // With 200 queued items both full batches have already gone out and the
                        // remainder is empty, so no extra request is made; with nothing queued,
                        // the empty list is still sent so each round posts a request.
                        if (hasSend && dataList.size() <= 0) {
                            continue;
                        }
                        sendToServer(dataList);
                    } catch (InterruptedException e) {
                        // stopSwap interrupts the blocked poll after clearing running, so here the
                        // interrupt is a normal exit and the while condition ends the loop.
                        if (!running) {
                            LOGGER.info("DataSwap client send thread stop!");
                        }else{
                            LOGGER.warn("client发送线程执行异常!",e);
                        }
                    }
                }
            }
        });
        // The connector connects on the first send; the returned future reports the started loop.
        return ImmediateEventExecutor.INSTANCE.<SwapManager>newSucceededFuture(this);
    }

    private List<Serializable> collectDataList(List<Serializable> dataList) {
        while (running && dataList.size() < defaultDataCountMax) {
            Serializable one = getSendQueue().poll();
            if (one == null) {
                return dataList;
            } else if (one == EMPTY_DATA) {
                // The wake-up marker carries no data and is dropped from batches.
                continue;
            }
            dataList.add(one);
        }
        return dataList;
    }

    private void sendToServer(List<Serializable> dataList) {
        try {
            TransferBean transferBean = new TransferBean();
            //client must set 0 retain count
            transferBean.setRetainCount(0);
            transferBean.setDataList(dataList);
            connector.send(transferBean);
        }catch (Exception e){
            if(!running) {
                LOGGER.info("[DataSwap stop] send data exception:" + e.getMessage());
            }else{
                LOGGER.warn("执行发送异常!",e);
                // 未连上或连接已断开: 这批数据放回发送队列, 下一次发送再带出
                if (!connector.isConnected()) {
                    // Items are appended behind whatever was queued in the meantime, so their
                    // order relative to newer data can change.
                    for (Serializable one : dataList) {
                        getSendQueue().offer(one);
                    }
                }
            }
        }
    }

    @Override
    public void stopSwap() throws Exception {
        running = false;
        if (sendFuture != null && !sendFuture.isDone()) {
            // Cancelling with interrupt breaks the poll in the send loop; running is already
            // false, so the loop does not start another round.
            sendFuture.cancel(true);
            sendFuture = null;
        }
        executorService.shutdownNow();
        if (connector != null) {
            connector.stopConnector();
            connector = null;
        }
    }
    @Override
    public boolean isSwapConnected() {
        return connector.isConnected();
    }
    @Override
    public void receive(TransferBean data) {
        addReceiveDataListToQueue(data.getDataList());
        if(data.getRetainCount() > 0) {
            // The marker is added only to an empty queue: a real item or an earlier marker would
            // already wake the send thread, so duplicates are avoided.
            if (getSendQueue().isEmpty()) {
                getSendQueue().offer(EMPTY_DATA);
            }
        }
    }

}
