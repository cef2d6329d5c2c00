/*
 * Server side of the swap link over HTTP on Netty. startServer binds a listening port, and each
 * accepted connection gets an HTTP server pipeline ending in its own InnerServerHandler.
 * stopServer closes the listener and waits for both event loop groups to terminate. Only one
 * client is served at a time, and later connections are closed as soon as they become active. The
 * slot is claimed through a static counter, so it is shared by every instance of this class in the
 * process. Each decoded TransferBean goes to transferIO together with a sender that writes replies
 * back on the same connection, and clientChannel tracks that connection for the info getters.
 */
package com.ralvalor.csagent.dataswap.core.communication.netty;

import com.ralvalor.csagent.dataswap.comm.bean.TransferBean;
import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.communication.SwapServer;
import com.ralvalor.csagent.dataswap.core.communication.netty.codec.TransferBeanServerCodec;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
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
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Netty4HttpSwapServer extends SwapServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(Netty4HttpSwapServer.class);

    /**
     * Count of accepted clients, kept at 0 or 1 by the compare-and-set in channelActive and the
     * matching decrement in channelInactive.
     */
    private static volatile AtomicInteger connectCount = new AtomicInteger(0);
    private ServerBootstrap serverBootstrap;
    private Channel serverChannel;
    private Channel clientChannel;

    public Netty4HttpSwapServer(TransferIO transferIO, int port, SwapConfig properties) {
        super(transferIO, port, properties);
    }

    @Override
    public boolean isConnected() {
        return clientChannel != null && clientChannel.isActive();
    }

    @Override
    public boolean isRunning() {
        // Tests the boss group, so this stays true after stopServer has begun shutting down until
        // that group has fully terminated.
        return serverBootstrap != null && !serverBootstrap.group().isTerminated();
    }

    @Override
    public String localInfo() {
        if(isConnected()){
            return clientChannel.localAddress().toString();
        }
        return "";
    }

    @Override
    public SocketAddress remoteAddress() {
        if (isConnected()) {
            return clientChannel.remoteAddress();
        }
        return null;
    }

    @Override
    public String remoteInfo() {
        if (isConnected()) {
            return clientChannel.remoteAddress().toString();
        }
        return "";
    }

    @Override
    public void startServer() throws Exception {
        EventLoopGroup bossGroup = new NioEventLoopGroup(1, new DefaultThreadFactory("SwapServer-Boss"));
        // The boss group accepts connections on one thread; the worker group, sized from the
        // config, does all child channel I/O.
        EventLoopGroup workerGroup = new NioEventLoopGroup(properties.getServerWorkerThreadSize(), new DefaultThreadFactory("SwapServer-Worker"));
        serverBootstrap = new ServerBootstrap();
        serverBootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .handler(new LoggingHandler(LogLevel.INFO))
                .childOption(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_BACKLOG, 4096)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ch.pipeline().addLast(new HttpServerCodec());
                        ch.pipeline().addLast(new HttpObjectAggregator(Integer.MAX_VALUE));
                        // The codec is built with the configured default keep-alive for each new
                        // connection.
                        ch.pipeline().addLast(new TransferBeanServerCodec(properties.getDefaultKeepAlive()));
                        ch.pipeline().addLast(new InnerServerHandler());
                    }
                });
        // sync blocks until the bind completes and rethrows a bind failure, such as a port already
        // in use.
        serverChannel = serverBootstrap.bind(port).sync().channel();
    }

    @Override
    public void stopServer() throws Exception {
        if (serverChannel != null) {
            serverChannel.close().sync();
            serverChannel = null;
        }
        if (serverBootstrap != null) {
            // Each shutdown is awaited, so stopServer returns only after the threads of both
            // groups have finished.
            serverBootstrap.group().shutdownGracefully().await();
            serverBootstrap.childGroup().shutdownGracefully().await();
            serverBootstrap = null;
        }
    }

    /**
     * initChannel creates a new handler per connection, so sender and connectSuccess belong to
     * that one connection.
     */
    private class InnerServerHandler extends SimpleChannelInboundHandler<TransferBean> {
        private TransferSender sender;
        private boolean connectSuccess;

        @Override
        public void channelActive(final ChannelHandlerContext ctx) throws Exception {
            // Only the connection that moves the counter from 0 to 1 is accepted; while a client
            // holds the slot, a second one fails the compare and is closed.
            connectSuccess = connectCount.compareAndSet(0, 1);
            if (connectSuccess) {
                sender = new TransferSender() {
                    @Override
                    public void send(TransferBean data) {
                        ctx.writeAndFlush(data);
                    }
                };
                LOGGER.info("Swap client connected!!! Client address : " + ctx.channel().remoteAddress());
                clientChannel = ctx.channel();
            } else {
                ctx.channel().close();
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // Only the accepting connection gives the slot back; if a rejected connection also
            // decremented, the counter would drop below the number of live clients.
            if (connectSuccess) {
                connectCount.decrementAndGet();
                clientChannel = null;
            }
            LOGGER.debug("channelInactive : " + ctx.toString());
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, TransferBean msg) throws Exception {
            transferIO.receive(msg, sender);
        }
    }

}
