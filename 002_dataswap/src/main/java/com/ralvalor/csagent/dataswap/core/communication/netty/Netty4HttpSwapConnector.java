/*
 * Client side of the swap link over HTTP on Netty. It connects lazily on the first send, writes
 * each TransferBean through an HTTP client pipeline, and hands every bean decoded from the
 * server's responses to the TransferReceiver given at construction. The channel field is shared by
 * send, startConnector and the info getters. send reconnects whenever that channel is missing or
 * inactive, and startConnector stamps latestRetryTime on every attempt. stopConnector clears
 * running first, so a connect that fails during shutdown is dropped instead of thrown, and then it
 * releases the channel and the event loop group.
 */
package com.ralvalor.csagent.dataswap.core.communication.netty;

import com.ralvalor.csagent.dataswap.comm.bean.TransferBean;
import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.communication.SwapConnector;
import com.ralvalor.csagent.dataswap.core.communication.netty.codec.TransferBeanClientCodec;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.SocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Netty4HttpSwapConnector extends SwapConnector {
    public static final Logger LOGGER = LoggerFactory.getLogger(Netty4HttpSwapConnector.class);

    private volatile boolean running = true;
    private Bootstrap bootstrap;
    private Channel channel;
    private long latestRetryTime;

    public Netty4HttpSwapConnector(TransferReceiver receiver, String ip, int port, SwapConfig properties) {
        super(receiver, ip, port, properties);
        // A thread count of 0 makes Netty choose its default number of event loop threads; the
        // group lives until stopConnector shuts it down, and every reconnect reuses it.
        EventLoopGroup group = new NioEventLoopGroup(0, new DefaultThreadFactory("SwapConnector"));
        bootstrap = new Bootstrap();
        bootstrap.group(group)
                .channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) throws Exception {
                //解码和编码 应和服务端一致
                ch.pipeline().addLast(new HttpClientCodec());
                // Frames are merged into one full HTTP message with no practical size cap, so the
                // codec after it receives whole messages rather than chunks.
                ch.pipeline().addLast(new HttpObjectAggregator(Integer.MAX_VALUE));
                ch.pipeline().addLast(new TransferBeanClientCodec(ip + ":" + port, URI));
                ch.pipeline().addLast(new InnerClientHandler());
            }
        });
    }

    @Override
    public boolean isConnected() {
        return channel != null && channel.isActive();
    }

    @Override
    public long latestRetryTime() {
        return latestRetryTime;
    }

    @Override
    public String localInfo() {
        if (isConnected()) {
            return channel.localAddress().toString();
        }
        return "";
    }

    @Override
    public SocketAddress remoteAddress() {
        if (isConnected()) {
            return channel.remoteAddress();
        }
        return null;
    }

    @Override
    public String remoteInfo() {
        if (isConnected()) {
            return channel.remoteAddress().toString();
        }
        return "";
    }

    @Override
    public void send(TransferBean one) throws Exception {
        // A dead channel is closed before a new one replaces it; a handler that caught an
        // exception has already closed its channel, so the next send reconnects.
        if (channel == null) {
            startConnector();
        } else if (!channel.isActive()) {
            channel.close();
            startConnector();
        }
        if (channel.isActive()) {
            // sync blocks the caller until the write completes and rethrows a write failure, which
            // surfaces as an exception from send.
            channel.writeAndFlush(one).sync();
        }
    }

    @Override
    public void startConnector() throws Exception {
        // Stamped before the attempt, so a failed connect also counts as the latest retry.
        latestRetryTime = System.currentTimeMillis();
        try {
            channel = bootstrap.connect(ip, port).sync().channel();
            LOGGER.info("Connect to swap server success !!!!!!! Server address : " + channel.remoteAddress().toString());
        } catch (Exception e) {
            // Once stopConnector has cleared running, a failure here is expected and dropped;
            // otherwise it is logged and rethrown to the caller.
            if (running) {
                LOGGER.warn("connect to swap server error!  error message is [{}]", e.getMessage());
                throw e;
            }
        }
    }

    @Override
    public void stopConnector() throws Exception {
        running = false;
        if (channel != null) {
            channel.close().sync();
            channel = null;
        }
        if (bootstrap != null) {
            // The group shutdown is started but not awaited, unlike the channel close above.
            bootstrap.group().shutdownGracefully();
            bootstrap = null;
        }
    }


    private class InnerClientHandler extends SimpleChannelInboundHandler<TransferBean> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, TransferBean msg) throws Exception {
            receiver.receive(msg);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            LOGGER.error("DataSwap Connect Exception !" + cause.getMessage());
            // Closing the channel leaves it inactive, which makes the next send reconnect.
            ctx.close();
        }
    }
}
