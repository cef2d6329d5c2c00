/*
 * Runs the server side of a duplex swap over HTTP: it listens on the configured local port, keeps
 * a single client connection, and answers each TransferBean that client posts with a batch drained
 * from the send queue. startSwap builds a Netty bootstrap whose pipeline decodes HTTP into
 * TransferBean objects. It returns a promise that completes only when a client connects, not when
 * the port is bound. The first accepted connection becomes the shared channel field and the
 * listening socket is then closed, so later connects are refused. stopSwap tears down the channel
 * and both event loop groups, so a following startSwap builds everything anew.
 */
package com.ralvalor.csagent.dataswap.core.swapManager.httpDuplex;

import com.ralvalor.csagent.dataswap.comm.bean.TransferBean;
import com.ralvalor.csagent.dataswap.core.AbstractSwapManager;
import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.dataswap.core.communication.netty.codec.TransferBeanServerCodec;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.concurrent.Promise;

import java.io.Serializable;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.Assert;

public class HttpDuplexServer extends AbstractSwapManager {
    /**
     * Carries the startup promise on the listening channel from bind until the first child channel
     * takes it with getAndRemove; its absence is what marks any later connection for rejection.
     */
    private static final AttributeKey<Promise<SwapManager>> promiseAttributeKey = AttributeKey.newInstance("connectPromise");

    /**
     * The accepted client connection, set in channelActive; it is null until a client connects and
     * again after stopSwap, which is what isSwapConnected and addDisconnectedListener test.
     */
    private Channel channel;
    /**
     * Built lazily on the first startSwap and reset to null by stopSwap, so a restart creates
     * fresh event loop groups instead of reusing shut-down ones.
     */
    private ServerBootstrap serverBootstrap;

    public HttpDuplexServer(SwapConfig swapConfig) {
        super(swapConfig);
    }

    /**
     * Reads the accepted client connection, so a client must have connected first.
     */
    public SocketAddress remoteAddress() {
        return channel.remoteAddress();
    }

    public SocketAddress localAddress() {
        return channel.localAddress();
    }

    public String getMode() {
        return Mode.Server.name();
    }

    public Future<SwapManager> startSwap() throws Exception {
        logger.info("start swap server");
        final SwapConfig properties = getSwapConfig();

        int channelPort = properties.getLocalPort();
        Assert.isTrue(channelPort > 0, "[swap config] channelPort must positive !");

        if (serverBootstrap == null) {
            EventLoopGroup bossGroup = new NioEventLoopGroup(1,
                    new DefaultThreadFactory("SwapServer-Boss"));

            EventLoopGroup workerGroup = new NioEventLoopGroup(properties.getServerWorkerThreadSize(),
                    new DefaultThreadFactory("SwapServer-Worker"));

            serverBootstrap = new ServerBootstrap();
            serverBootstrap.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childOption(ChannelOption.TCP_NODELAY, true)
                    .childHandler(new ChannelInitializer<SocketChannel>() {

                        // One handler instance is added to every child pipeline, which Netty only
                        // allows because InnerServerHandler is marked Sharable; the state it works
                        // on is the outer class's fields.
                        final InnerServerHandler innerServerHandler = new InnerServerHandler();

                        protected void initChannel(SocketChannel ch) throws Exception {
                            ch.pipeline().addLast(new HttpServerCodec());// http 编解码
                            // Joins each request into one full message before the TransferBean
                            // codec sees it, with the size cap set to Integer.MAX_VALUE.
                            ch.pipeline().addLast(new HttpObjectAggregator(Integer.MAX_VALUE));
                            ch.pipeline().addLast(new TransferBeanServerCodec(properties.getDefaultKeepAlive()));
                            // Fires an IdleStateEvent after 60 seconds without a read or without a
                            // write, which userEventTriggered turns into a close.
                            ch.pipeline().addLast(new IdleStateHandler(60, 60, 0));
                            ch.pipeline().addLast(innerServerHandler);
                        }
                    });
        }

        // The promise belongs to a worker event loop and is returned at once; it completes in
        // channelActive when a client arrives, or fails below if the bind fails.
        final Promise<SwapManager> startupFuture = serverBootstrap.childGroup().next().newPromise();

        serverBootstrap.bind(channelPort).addListener(new ChannelFutureListener() {
            public void operationComplete(ChannelFuture future) throws Exception {
                if (future.isSuccess()) {
                    // A successful bind does not complete the promise; it is parked on the
                    // listening channel for the first client to claim.
                    future.channel().attr(promiseAttributeKey).set(startupFuture);
                } else {
                    startupFuture.setFailure(future.cause());
                }
            }
        });
        return startupFuture;
    }

    /**
     * Before a client has connected, or after stopSwap, channel is null and the listener is
     * dropped without being registered.
     */
    public void addDisconnectedListener(GenericFutureListener disconnectedFuture) {
        if (channel != null) {
            channel.closeFuture().addListener(disconnectedFuture);
        }
    }

    public void stopSwap() throws Exception {
        if (channel != null) {
            // The client channel is closed and waited on before the event loop groups it runs on
            // are shut down.
            channel.close().sync();
            channel = null;
        }

        if (serverBootstrap != null) {
            // Shuts down the boss group and then the worker group, waiting for each, and clears
            // the bootstrap so the next startSwap builds a new one.
            serverBootstrap.group().shutdownGracefully().await();
            serverBootstrap.childGroup().shutdownGracefully().await();
            serverBootstrap = null;
        }
    }

    public boolean isSwapConnected() {
        return channel != null && channel.isActive();
    }

    /**
     * Drains at most defaultDataCountMax items from the send queue into one reply and reports in
     * retainCount how many are still waiting. With a cap of 100 and 250 items queued, the reply
     * carries 100 and retainCount is 150; with an empty queue, the reply has an empty list and
     * retainCount 0.
     */
    private TransferBean getServerBackDataBean() {
        List<Serializable> dataList = new ArrayList<Serializable>();
        int length = getSendQueue().size();
        if (length >= defaultDataCountMax) {
            length = defaultDataCountMax;
        }
        for (int i = 0; i < length; i++) {
            dataList.add(getSendQueue().poll());
        }
        TransferBean transferBean = new TransferBean();
        transferBean.setDataList(dataList);
        transferBean.setRetainCount(getSendQueue().size());
        return transferBean;
    }

    /**
     * Handles every child connection: channelActive decides whether to keep it, channelRead0
     * answers each request, and errors or idleness close it.
     */
    @ChannelHandler.Sharable
    private class InnerServerHandler extends SimpleChannelInboundHandler<TransferBean> {

        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            logger.debug("client {} want connect to {}", ctx.channel().remoteAddress().toString(), ctx.channel().localAddress().toString());

            // The promise lives on the parent listening channel, and getAndRemove makes the claim
            // atomic, so only one child can find it non-null.
            Attribute<Promise<SwapManager>> attr = ctx.channel().parent().attr(promiseAttributeKey);
            final Promise<SwapManager> startupPromise = attr.getAndRemove();

            if (startupPromise != null) {
                logger.debug("Swap client connected!!! Client address : " + ctx.channel().remoteAddress());
                // Assigning channel before setSuccess means code woken by the promise already sees
                // isSwapConnected as true.
                channel = ctx.channel();
                startupPromise.setSuccess(HttpDuplexServer.this);
                // we don't need to accept new connection.
                ctx.channel().parent().close();
            } else {
                logger.debug("reject client {}", ctx.channel().remoteAddress().toString());
                ctx.close();
            }
        }

        /**
         * Each request acts as a poll from the client: its data is queued for receive, and the
         * reply carries whatever the server has pending, so server-to-client data moves only when
         * the client sends.
         */
        protected void channelRead0(ChannelHandlerContext ctx, TransferBean data) throws Exception {

            addReceiveDataListToQueue(data.getDataList());

            final TransferBean tb = getServerBackDataBean();
            // Writes on the stored channel field, which is the same connection as ctx because
            // channelActive closes every other child.
            channel.writeAndFlush(tb).addListener(new ChannelFutureListener() {
                public void operationComplete(ChannelFuture future) throws Exception {
                    // 连接断开导致回复失败时, 这批数据放回发送队列, 由下一个连接取走
                    if (!future.isSuccess() && !future.channel().isActive()) {
                        for (Serializable one : tb.getDataList()) {
                            getSendQueue().offer(one);
                        }
                    }
                }
            });
        }

        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            logger.error("DataSwap Connect Exception !" + cause.getMessage());
            // Closing completes the channel's close future, which runs any listener registered
            // through addDisconnectedListener.
            ctx.close();
        }

        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof IdleStateEvent) {
                logger.error("Channel idle , will close !");
                ctx.close();
            }
        }
    }
}
