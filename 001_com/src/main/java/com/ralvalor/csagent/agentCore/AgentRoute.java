package com.ralvalor.csagent.agentCore;

import com.ralvalor.csagent.agentCore.packet.Packet;
import com.ralvalor.csagent.dataswap.core.SwapManager;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息路由
 */
public class AgentRoute {

    public final static Logger LOGGER = LoggerFactory.getLogger(AgentRoute.class);
    protected final ExecutorService executorService = Executors.newFixedThreadPool(2,
            new DefaultThreadFactory("AgentRoute-Loop"));
    /**
     * HashSet iteration order is not defined, so if several listeners accept a packet, the one
     * that receives it is not fixed.
     */
    private final Set<IRoutePacketListener> packetListenerSet = new HashSet<>();
    private final SwapManager swap;
    private volatile boolean isStop;
    private Future<?> remoteFuture;
    private Future<?> localFuture;

    /**
     * Bounded at 10000 packets; put blocks the sender while the queue is full.
     */
    private BlockingQueue<Packet> localPacketQueue = new LinkedBlockingQueue<>(10000);

    public AgentRoute(SwapManager swap) {
        this.swap = swap;
    }

    public boolean addPacketListener(IRoutePacketListener packetListener) {
        return packetListenerSet.add(packetListener);
    }


    /**
     * Only the first listener whose isReceive returns true gets the packet; a packet no listener
     * accepts is silently dropped.
     */
    private void doRoute(Packet bean) {
        Iterator<IRoutePacketListener> iter = packetListenerSet.iterator();
        while (iter.hasNext()) {
            IRoutePacketListener packetListener = iter.next();
            if (packetListener.isReceive(bean)) {
                packetListener.onReceiveFromRoute(bean, this);
                break;
            }
        }
    }

    public boolean isAvailable(){
        return swap.isSwapConnected();
    }

    /**
     * Local packets go through the in-process queue and count as sent once queued; others go to
     * the swap module. Any exception gives false.
     */
    public boolean send(Packet bean) {
        boolean result = false;
        try {
            if (bean.isLocal()) {
                this.localPacketQueue.put(bean);
                result = true;
            } else {
                result = swap.send(bean);
            }
        } catch (Exception e) {
            LOGGER.error("send data to swap module error!", e);
        }
        return result;
    }

    public void shutdown() throws Exception {
        isStop = true;
        // isStop is set first, so after cancel(true) interrupts a blocked receive or take, the
        // loop exits instead of retrying.
        remoteFuture.cancel(true);
        localFuture.cancel(true);
        executorService.shutdown();
    }

    public void startup() throws Exception {
        LOGGER.info("Start AgentRoute.....");
        isStop = false;
        // Two loop threads, one fed by the swap module and one by the local queue; listeners run
        // on them, so slow work should be handed off.
        remoteFuture = executorService.submit(new Runnable() {
            @Override
            public void run() {
                while (!isStop) {
                    try {
                        Packet bean = (Packet) swap.receive();
                        doRoute(bean);
                    } catch (Exception e) {
                        LOGGER.warn("AgentDistribute-Loop thread error!", e);
                    }
                }

            }
        });
        localFuture = executorService.submit(new Runnable() {
            @Override
            public void run() {
                while (!isStop) {
                    try {
                        Packet bean = localPacketQueue.take();
                        doRoute(bean);
                    } catch (Exception e) {
                        LOGGER.warn("AgentDistribute-Loop thread error!", e);
                    }
                }

            }
        });
    }
}
