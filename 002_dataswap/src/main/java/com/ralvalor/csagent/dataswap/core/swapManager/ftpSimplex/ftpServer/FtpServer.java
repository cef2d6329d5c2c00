/*
 * Starts a Netty TCP server on one port that cuts incoming bytes into text lines, decodes them to
 * strings and passes them to a new FtpHandler for each accepted connection. One boss thread
 * accepts connections and one worker thread runs all connection I/O. After the bind, the receiver
 * and the account map are stored as attributes on the listening channel under FtpHandler's keys.
 * An instance can be started once, and stop shuts down both thread groups.
 */
package com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex.ftpServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>类名称</b>：FtpServer
 * <b>类描述</b>：Ftp服务端
 */
public class FtpServer {

    /* 日志 */
    private static final Logger logger = LoggerFactory.getLogger(FtpServer.class);

    public static final float VERSION = 1.0f;

    /**
     * Stays null until start is called; the non-null value is what marks the instance as started.
     */
    private ServerBootstrap serverBootstrap;

    /**
     * 开启ftp服务
     *
     * @param port      ftp端口
     * @param receiver  ftp接收器
     * @param accounts  ftp服务端账号
     * @throws Exception 启动失败
     */
    public void start(int port, final FtpReceiver receiver,final Map<String, String> accounts) throws Exception {
        if (serverBootstrap != null) {
            throw new IllegalStateException("already started!");
        }
        // Each group has a single thread: the boss accepts connections and the worker handles
        // reads and writes for every connection.
        EventLoopGroup bossGroup = new NioEventLoopGroup(1);
        EventLoopGroup workerGroup = new NioEventLoopGroup(1);
        serverBootstrap = new ServerBootstrap();
        // Sets the backlog of pending connections on the listening socket.
        serverBootstrap.option(ChannelOption.SO_BACKLOG, 1024);
        serverBootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<NioSocketChannel>() {

                    // These codecs are created once per server and added to every connection's
                    // pipeline, while FtpHandler is created again for each connection.
                    private final StringDecoder DECODER = new StringDecoder();
                    private final StringEncoder ENCODER = new StringEncoder();

                    @Override
                    protected void initChannel(NioSocketChannel ch) throws Exception {
                        ChannelPipeline p = ch.pipeline();
                        // Frames end at "\r\n" or "\n", and a line longer than 256 bytes is
                        // rejected by the decoder instead of being passed on.
                        p.addLast("framer", new DelimiterBasedFrameDecoder(256, Delimiters.lineDelimiter()));
                        p.addLast("decoder", DECODER);
                        p.addLast("encoder", ENCODER);
                        p.addLast("handler", new FtpHandler());
                    }
                });
        // Blocks until the bind completes, so a bind failure is thrown from start, after the
        // threads are shut down and the instance is cleared for another start.
        Channel tmpChannel;
        try {
            tmpChannel = serverBootstrap.bind(port).sync().channel();
        } catch (Exception e) {
            stop();
            serverBootstrap = null;
            throw e;
        }
        // The attributes are set on the bound server channel, not on the accepted child channels.
        tmpChannel.attr(FtpHandler.FTP_RECEIVER_ATTRIBUTE_KEY).set(receiver);
        tmpChannel.attr(FtpHandler.USER_MAP_ATTRIBUTE_KEY).set(accounts);
        // Only the account names are logged, not the passwords.
        logger.info("Start ftp server on port: {} , accounts:{}",port,accounts.keySet().toString());
    }

    public void stop(){
        if(serverBootstrap != null){
            // shutdownGracefully returns at once, and the threads finish in the background.
            serverBootstrap.group().shutdownGracefully();
            serverBootstrap.childGroup().shutdownGracefully();
        }
    }

}
