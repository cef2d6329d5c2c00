package com.ralvalor.csagent.engine;

import com.google.common.collect.Sets;
import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.dataswap.core.SwapManagerFactory;
import com.ralvalor.csagent.engine.packet.Packet;

import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes packets between listeners. Local packets pass through an in-memory queue and all others
 * through the swap. One thread drains each source and gives every packet to the first listener
 * that accepts it.
 */
public class AgentRoute implements IWidget<Future> {

    public static final Logger LOGGER = LoggerFactory.getLogger(AgentRoute.class);

    protected final ExecutorService executorService = Executors.newFixedThreadPool(2, new DefaultThreadFactory("AgentRoute-Loop"));

    private final Set<IRoutePacketListener> packetListenerSet = Sets.newConcurrentHashSet();

    private final SwapManager swap;

    private volatile boolean isStop;

    private java.util.concurrent.Future<?> remoteFuture;

    private java.util.concurrent.Future<?> localFuture;

    /**
     * Bounded at 10000; send() blocks on put while the queue is full.
     */
    private BlockingQueue<Packet> localPacketQueue = new LinkedBlockingQueue<>(10000);

    public AgentRoute(SwapConfig swapConfig) {
        swap = SwapManagerFactory.getSwapManager(swapConfig);
    }

    /**
     * init runs only when the listener is newly added; a duplicate returns false without a second
     * init.
     */
    public boolean addPacketListener(IRoutePacketListener packetListener) {

        boolean rst = packetListenerSet.add(packetListener);

        if(rst) {
            packetListener.init(this);
        }

        return rst;
    }

    /**
     * Only the first accepting listener gets the packet. The set's iteration order is not defined,
     * so listeners should accept disjoint packet kinds.
     */
    private void doRoute(Packet bean) {
        for (IRoutePacketListener packetListener : packetListenerSet) {
            if (packetListener.isReceive(bean)) {
                packetListener.onReceiveFromRoute(bean, this);
                break;
            }
        }
    }

    public boolean isAvailable(Packet packet) {

        return packet.isLocal() || swap.isSwapConnected();
    }

    public boolean isSwapConnected() {

        return swap != null && swap.isSwapConnected();
    }

    public void removePacketListener(IRoutePacketListener listener) {
        packetListenerSet.remove(listener);
        listener.close();
    }

    /**
     * Returns false if sending throws, including an interrupt while waiting for queue space.
     */
    public boolean send(Packet bean) {

        boolean result = false;

        try {

            if (bean.isLocal()) {

                localPacketQueue.put(bean);

                result = true;

            }else {

                result = swap.send(bean);
            }

        } catch (Exception e) {
            LOGGER.error("send data to swap module error!", e);
        }

        return result;
    }

    @Override
    public void shutdown() {

        // Set before stopSwap, so the disconnect listener sees the stop and does not restart the
        // swap.
        isStop = true;

        try {
            swap.stopSwap();
        } catch (Exception e) {
            LOGGER.error("stop data swap error!", e);
        }
        for (IRoutePacketListener one : packetListenerSet) {
            one.close();
        }

        // Cancel with interrupt wakes loops blocked in receive() or take(); they then exit on
        // isStop.
        remoteFuture.cancel(true);

        localFuture.cancel(true);

        executorService.shutdown();
    }

    @Override
    public boolean isRunning() {
        return ! isStop;
    }

    @Override
    public Future startup() throws Exception {

        LOGGER.info("Start AgentRoute.....");

        Future<SwapManager> connectFuture = swap.startSwap();

        // The connect listener is attached before the loops start; the loops do not wait for the
        // connection.
        processConnectFuture(connectFuture);

        isStop = false;

        // 远程
        remoteFuture = executorService.submit(new Runnable() {
            @Override
            public void run() {
                // Errors are logged and the loop continues; only isStop ends it.
                while (!isStop) {
                    try {
                        Packet bean = (Packet) swap.receive();

                        doRoute(bean);

                    } catch (Exception e) {
                        if(isStop) {
                            LOGGER.info("AgentDistribute remote thread stop !");
                        }else {
                            LOGGER.warn("AgentDistribute-Loop thread remote error!", e);
                        }
                    }
                }
            }
        });

        // 本地
        localFuture = executorService.submit(new Runnable() {
            @Override
            public void run() {
                while (!isStop) {
                    try {
                        Packet bean = localPacketQueue.take();

                        doRoute(bean);

                    } catch (Exception e) {
                        if(isStop) {
                            LOGGER.info("AgentDistribute local thread stop !");
                        }else {
                            LOGGER.warn("AgentDistribute-Loop thread local error!", e);
                        }
                    }
                }
            }
        });

        return connectFuture;
    }

    public SwapManager getSwapManager() {
        return swap;
    }

    /**
     * On failure, unless stopped, waits 10 seconds and calls startSwap again unless stopped
     * meanwhile, blocking the thread that completes the future. On a later disconnect, listeners
     * are told first, then the swap restarts unless stopped.
     */
    private void processConnectFuture(Future<SwapManager> connectFuture) {

        connectFuture.addListener(new GenericFutureListener<Future<SwapManager>>() {

            @Override
            public void operationComplete (Future<SwapManager> future) throws Exception {

                if (future.isSuccess()) {

                    LOGGER.info("data swap established ! local:{} # remote:{}", swap.localAddress().toString(), swap.remoteAddress().toString());

                    SwapManager swapManager = future.get();

                    swapManager.addDisconnectedListener(new GenericFutureListener() {
                        @Override
                        public void operationComplete (Future future) throws Exception {

                            LOGGER.warn("SwapManager disconnected!");

                            for (IRoutePacketListener packetListener : packetListenerSet) {
                                packetListener.routeSwapDisconnected();
                            }

                            if (!isStop) {
                                processConnectFuture(swap.startSwap());
                            }
                        }
                    });

                } else if (!isStop) {

                    LOGGER.warn("startSwap failure , will sleep 10 seconds : {}", future.cause().getMessage());

                    TimeUnit.SECONDS.sleep(10);

                    if (!isStop) {
                        processConnectFuture(swap.startSwap());
                    }
                }
            }
        });
    }
}
