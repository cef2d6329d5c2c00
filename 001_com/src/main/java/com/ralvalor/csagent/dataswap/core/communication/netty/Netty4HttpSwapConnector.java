/*
 * Netty client that opens one TCP link to the swap server, sends TransferBean messages over HTTP
 * and passes decoded replies to the receiver. The constructor only builds the bootstrap and its
 * event loop threads. startConnector connects with up to ten tries, and send reconnects on demand
 * when the channel is missing or inactive. The channel field is the shared state that the status
 * methods read and that each reconnect replaces.
 */
package com.ralvalor.csagent.dataswap.core.communication.netty;

import com.ralvalor.csagent.dataswap.comm.bean.TransferBean;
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
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassName: Netty4HttpSwapConnector
 * @Description: 基于netty实现的 swapConnector
 */
public class Netty4HttpSwapConnector extends SwapConnector {
    public static final Logger LOGGER = LoggerFactory.getLogger(Netty4HttpSwapConnector.class);
    /**
     * 最大连接尝试次数
     */
    private final int connectServerTryTimes = 10;
    /**
     * 每次连接尝试间隔时间
     */
    private final int connectServerTryDelaySeconds = 10;

    private Bootstrap bootstrap;
    private Channel channel;

    public Netty4HttpSwapConnector(TransferReceiver receiver, String targetIP, int targetPort, Properties properties) {
        super(receiver, targetIP, targetPort, properties);
        // A thread count of 0 makes Netty use its default size, which is based on the processor
        // count.
        EventLoopGroup group = new NioEventLoopGroup(0, new DefaultThreadFactory("SwapConnector"));
        bootstrap = new Bootstrap();
        bootstrap.group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) throws Exception {
                // Order matters: bytes become HTTP messages, which are joined into full messages
                // before the TransferBean codec converts them for the last handler.
                ch.pipeline().addLast(new HttpClientCodec())
                        .addLast(new HttpObjectAggregator(Integer.MAX_VALUE))
                        .addLast(new TransferBeanClientCodec(targetIP + ":" + targetPort, URI))
                        .addLast(new InnerClientHandler());
            }
        });
    }

    private class InnerClientHandler extends SimpleChannelInboundHandler<TransferBean> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, TransferBean msg) throws Exception {
            // Runs on the event loop thread, so a slow receiver delays reading further replies on
            // this link.
            receiver.receive(msg);
        }
    }

    @Override
    public boolean isConnected() {
        return channel != null && channel.isActive();
    }

    @Override
    public String localInfo() {
        if(isConnected())
            return channel.localAddress().toString();
        return "";
    }

    @Override
    public SocketAddress remoteAddress() {
        if(isConnected())
            return channel.remoteAddress();
        return null;
    }

    @Override
    public String remoteInfo() {
        if(isConnected())
            return channel.remoteAddress().toString();
        return "";
    }

    @Override
    public void send(TransferBean one) throws Exception {
        // The connection is lazy: the first send opens it, and a dropped link is closed and
        // reopened before the write.
        if (channel == null)
            startConnector();
        else if (!channel.isActive()) {
            channel.close();
            startConnector();
        }
        // sync blocks until the write completes and throws if it failed; if reconnecting failed,
        // startConnector has already thrown and nothing is written.
        channel.writeAndFlush(one).sync();
    }

    @Override
    public void startConnector() throws Exception {
        int times = 0;
        Exception err = null;
        while (times < connectServerTryTimes) {
            try {
                // sync throws when the connect fails, which lands in the catch below and counts as
                // one try.
                channel = bootstrap.connect(ip, port).sync().channel();
                LOGGER.info("Connect to swap server success !!!!!!! Server address : " + channel.remoteAddress().toString());
                return;
            }catch (Exception e) {
                err = e;
                LOGGER.warn("{}/{} connect to swap server error! sleep {} second ,try again ! error message is [{}]", (times + 1), connectServerTryTimes, connectServerTryDelaySeconds, e.getMessage());
                // No pause follows the last try: ten failures give nine pauses of ten seconds,
                // about 90 seconds in total before giving up.
                if(++ times < connectServerTryTimes)
                    TimeUnit.SECONDS.sleep(connectServerTryDelaySeconds);
            }
        }
        LOGGER.error("Connect to swap server failure!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // The last connect error is rethrown so that send and other callers see why the link could
        // not be made.
        if (err != null)
            throw err;
    }

    @Override
    public void stopConnector() throws Exception{
        // The event loop threads stop first and the channel is closed after; once the group is
        // shut down, this bootstrap cannot connect again.
        if (bootstrap != null)
            bootstrap.group().shutdownGracefully();
        if (channel != null)
            channel.close().sync();
    }
}
