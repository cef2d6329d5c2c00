/*
 * Keeps an HTTP-framed duplex link over Netty to a configured destination host and port. startSwap
 * connects, and on success a task on the same event loop group drains the inherited send queue. It
 * takes batches of up to defaultDataCountMax items and writes each one as a TransferBean, waiting
 * for each write to finish. InnerClientHandler puts the data list of each incoming TransferBean on
 * the receive queue. The running flag, channel and sendFuture are shared by the send task, the
 * connect and close listeners and stopSwap, and a channel close clears running and cancels the
 * send task.
 */
package com.ralvalor.csagent.dataswap.core.swapManager.httpDuplex;

import com.ralvalor.csagent.dataswap.comm.bean.TransferBean;
import com.ralvalor.csagent.dataswap.core.AbstractSwapManager;
import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.dataswap.core.communication.netty.codec.TransferBeanClientCodec;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.concurrent.Promise;

import java.io.Serializable;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class HttpDuplexClient extends AbstractSwapManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpDuplexClient.class);
    /**
     * 发送线程
     */
    private Future<?> sendFuture;
    /**
     * Written by the connect and close listeners and by stopSwap, and read by the send task on
     * another thread; volatile so the loop sees a stop.
     */
    private volatile boolean running;

    /**
     * Built on the first startSwap and reused by later calls until stopSwap shuts its event loop
     * group down and clears it.
     */
    private Bootstrap bootstrap;
    /**
     * Request path handed to TransferBeanClientCodec together with the destination host:port.
     */
    public static final String URI = "/index";
    /**
     * Assigned only when a connection succeeds, so remoteAddress, localAddress and the send path
     * rely on a completed startSwap.
     */
    private Channel channel;

    public HttpDuplexClient(SwapConfig swapConfig) {
        super(swapConfig);
    }

    @Override
    public SocketAddress remoteAddress() {
        return channel.remoteAddress();
    }

    @Override
    public SocketAddress localAddress() {
        return channel.localAddress();
    }

    @Override
    public String getMode() {
        return SwapManager.Mode.Client.name();
    }

    @Override
    public Future<SwapManager> startSwap() throws Exception {
        logger.info("start swap server");
        final String destIp = this.getSwapConfig().getDestHost();
        // Spring's Assert throws IllegalArgumentException, so a blank host or a port of zero or
        // below fails before any thread or socket is created.
        Assert.hasText(destIp, "[swap config] destIp can't empty !");
        final int destPort = this.getSwapConfig().getDestPort();
        Assert.isTrue(destPort > 0, "[swap config] destPort must positive !");
        if (this.bootstrap == null) {
            // A thread count of 0 lets Netty choose its default; this group later also runs the
            // send loop task.
            EventLoopGroup group = new NioEventLoopGroup(0, new DefaultThreadFactory("SwapClient"));
            bootstrap = new Bootstrap();
            // Connect attempts give up after 10 seconds. The pipeline runs HTTP encoding, then
            // full-message aggregation, then the TransferBean codec, then idle detection, so
            // InnerClientHandler receives TransferBean objects.
            bootstrap.group(group)
                    .channel(NioSocketChannel.class)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10 * 1000)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception {
                            ch.pipeline().addLast(new HttpClientCodec());
                            // Integer.MAX_VALUE sets no practical limit on the size of one
                            // aggregated response.
                            ch.pipeline().addLast(new HttpObjectAggregator(Integer.MAX_VALUE));
                            ch.pipeline().addLast(new TransferBeanClientCodec(destIp + ":" + destPort, URI));
                            // Fires an IdleStateEvent after 60 seconds with no read or 60 seconds
                            // with no write, and InnerClientHandler then closes the channel.
                            ch.pipeline().addLast(new IdleStateHandler(60, 60, 0));
                            ch.pipeline().addLast(new InnerClientHandler());
                        }
                    });
            // Binds the outgoing socket to the configured source port.
            bootstrap.localAddress(this.getSwapConfig().getSrcPort());
        }
        // Completed from the connect listener, so a caller gets the client back only after running
        // is set and the send loop has started.
        final Promise<SwapManager> startupPromise = bootstrap.group().next().newPromise();
        ChannelFuture connectFuture = bootstrap.connect(destIp, destPort);
        connectFuture.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                if (future.isSuccess()) {
                    channel = future.channel();
                    LOGGER.debug("Connect to swap server success !!!!!!! Server address : " + channel.remoteAddress().toString());
                    // Registered before the loop starts, so a later close stops the loop and
                    // interrupts a blocked poll or write. The close may come from the peer, an
                    // idle timeout or an exception.
                    channel.closeFuture().addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(ChannelFuture future) throws Exception {
                            running = false;
                            if (sendFuture != null && !sendFuture.isDone()) {
                                sendFuture.cancel(true);
                            }
                        }
                    });
                    // Must be set before startSendLoop, because the loop exits at once while
                    // running is false.
                    running = true;
                    startSendLoop();
                    startupPromise.setSuccess(HttpDuplexClient.this);
                } else {
                    // A failed connect leaves channel and running unchanged and reports the cause
                    // to whoever waits on the future.
                    startupPromise.setFailure(future.cause());
                }
            }
        });
        return startupPromise;
    }

    @Override
    public void addDisconnectedListener(GenericFutureListener disconnectedFuture) {
        // With no active connection the listener is not registered and is never called.
        if (channel != null && channel.isActive()) {
            channel.closeFuture().addListener(disconnectedFuture);
        }
    }

    /**
     * 数据发送循环，该循环不会终止，直到连接中断抛出异常或者客户端主动断开连接
     */
    private void startSendLoop() {
        // Runs as one task on the bootstrap's group. Each pass sends one polled item plus whatever
        // collectDataList adds. When nothing was sent an empty batch still goes out, so requests
        // keep flowing at the backoff interval.
        sendFuture = bootstrap.group().submit(new Runnable() {
            @Override
            public void run() {
                // Poll wait in milliseconds. It resets to 1 when data arrives and doubles after
                // each empty or EMPTY_DATA poll, capped at httpRequestInterval. With an interval
                // of 100, the waits run 1, 2, 4, 8, 16, 32, 64, then stay at 100.
                long dynamicInterval = 1L;
                while (running) {
                    try {
                        Serializable one = getSendQueue().poll(dynamicInterval, TimeUnit.MILLISECONDS);
                        List<Serializable> dataList = new ArrayList<Serializable>(defaultDataCountMax);
                        if (one != null && one != EMPTY_DATA) {
                            dynamicInterval = 1L;
                            dataList.add(one);
                        } else {
                            dynamicInterval *= 2L;
                            if (dynamicInterval >= getSwapConfig().getHttpRequestInterval()) {
                                dynamicInterval = getSwapConfig().getHttpRequestInterval();
                            }
                        }
                        boolean hasSend = false;
                        // Keeps sending while batches come back full. With a maximum of 100 and
                        // 250 items waiting, two batches of 100 go out here and the last 50 go out
                        // at the final send.
                        while (collectDataList(dataList).size() == defaultDataCountMax) {
                            hasSend = true;
                            sendToServer(dataList);
                            dataList = new ArrayList<Serializable>(defaultDataCountMax);
                        }
                        // Skips the trailing empty request when full batches were already sent in
                        // this pass.
                        if (hasSend && dataList.size() <= 0) {
                            continue;
                        }
                        sendToServer(dataList);
                    } catch (InterruptedException e) {
                        if (!running) {
                            LOGGER.info("DataSwap client send thread stop!");
                        } else {
                            LOGGER.warn("client发送线程执行异常!", e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Adds items from the send queue without waiting, until the list holds defaultDataCountMax
     * items, the queue is empty or running turns false. EMPTY_DATA wake-up markers are dropped,
     * and the same list it was given is filled and returned.
     */
    private List<Serializable> collectDataList(List<Serializable> dataList) {
        while (running && dataList.size() < defaultDataCountMax) {
            Serializable one = getSendQueue().poll();
            if (one == null) {
                return dataList;
            } else if (one == EMPTY_DATA) {
                continue;
            } else {
                dataList.add(one);
            }
        }
        return dataList;
    }

    /**
     * Wraps the batch with a retain count of 0 and writes it on the current channel.
     */
    private void sendToServer(List<Serializable> dataList) {
        try {
            TransferBean transferBean = new TransferBean();
            transferBean.setRetainCount(0);
            transferBean.setDataList(dataList);
            // Blocks the sending task until the write completes. If it fails on a lost
            // connection, the batch is put back on the send queue for the next connection.
            channel.writeAndFlush(transferBean).sync();
        } catch (Exception e) {
            if (!running) {
                LOGGER.info("[DataSwap stop] send data exception:" + e.getMessage());
            } else {
                LOGGER.warn("执行发送异常!", e);
            }
            // An interrupted wait (stopSwap) leaves the batch: its write may still go out.
            Channel current = channel;
            if (!(e instanceof InterruptedException) && (current == null || !current.isActive())) {
                for (Serializable one : dataList) {
                    getSendQueue().offer(one);
                }
            }
        }
    }

    @Override
    public void stopSwap() throws Exception {
        // Cleared first, so the send loop, its catch blocks and the close listener treat what
        // follows as a stop rather than an error.
        this.running = false;
        if (sendFuture != null && !sendFuture.isDone()) {
            // Interrupts a poll or a write wait inside the send task.
            sendFuture.cancel(true);
            sendFuture = null;
        }
        if (channel != null) {
            // Waits for the close; the close listener from startSwap also runs and finds running
            // already false.
            channel.close().sync();
            channel = null;
        }
        if (bootstrap != null) {
            // Not awaited. bootstrap is cleared so a later startSwap builds a new group and
            // pipeline.
            bootstrap.group().shutdownGracefully();
            bootstrap = null;
        }
    }

    @Override
    public boolean isSwapConnected() {
        // True only after a successful connect, until the channel closes or stopSwap clears it.
        return channel != null && channel.isActive();
    }

    /**
     * Last pipeline stage; its methods run on the channel's event loop.
     */
    private class InnerClientHandler extends SimpleChannelInboundHandler<TransferBean> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, TransferBean data) throws Exception {
            addReceiveDataListToQueue(data.getDataList());
            //服务器端仍有剩余数据时，放入空数据唤醒发送循环，尽快发起下一次请求
            if (data.getRetainCount() > 0 && getSendQueue().isEmpty()) {
                getSendQueue().offer(EMPTY_DATA);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            LOGGER.error("DataSwap Connect Exception !" + cause.getMessage());
            // Closing fires the close listener from startSwap, which clears running and cancels
            // the send task.
            ctx.close();
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            // Any other user event stops here and is not passed along the pipeline.
            if (evt instanceof IdleStateEvent) {
                LOGGER.error("Channel idle , will close !");
                ctx.close();
            }
        }
    }
}
