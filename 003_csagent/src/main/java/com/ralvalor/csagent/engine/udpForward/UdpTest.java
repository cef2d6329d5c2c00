/*
 * Runs a standalone UDP echo server on ports 1990 and 2000: every datagram is logged with its
 * sender, recipient and UTF-8 text, then sent back unchanged to its sender. Both ports come from
 * one Bootstrap and share one event loop group. main blocks until the port-1990 channel closes,
 * then shuts the group down in finally.
 */
package com.ralvalor.csagent.engine.udpForward;

import com.google.common.base.Charsets;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

public class UdpTest {

    public static void main(String[] args) {

        NioEventLoopGroup group = new NioEventLoopGroup();

        try {
            // The initializer runs once for each bound channel, so each bind below gets its own
            // pipeline with a fresh echo handler.
            Bootstrap bootstrap = new Bootstrap()
                    .group(group)
                    .channel(NioDatagramChannel.class)
                    .handler(new ChannelInitializer<DatagramChannel>() {
                        @Override
                        protected void initChannel(DatagramChannel ch) throws Exception {
                            ch.pipeline().addLast(new SimpleChannelInboundHandler<DatagramPacket>() {
                                @Override
                                public void channelActive(ChannelHandlerContext ctx) throws Exception {
                                    System.out.println("active....." + ctx.channel().localAddress());
                                }

                                @Override
                                protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
                                    System.out.println("receive one from "+msg.sender().toString()+" # "+msg.recipient().toString());
                                    System.out.println(msg.content().toString(Charsets.UTF_8));
                                    // retain() is needed because SimpleChannelInboundHandler
                                    // releases msg after channelRead0 returns; the extra reference
                                    // keeps the buffer alive until the write completes and
                                    // releases it.
                                    ctx.writeAndFlush(new DatagramPacket(msg.content().retain(),msg.sender()));
                                }
                            });
                        }
                    });
            // syncUninterruptibly rethrows a bind failure, such as the port already in use, which
            // the catch below prints.
            ChannelFuture channelFuture = bootstrap.bind(1990).syncUninterruptibly();
            // The second bind reuses the bootstrap to make a second channel; its future is
            // dropped, so closing this port alone does not end main.
            bootstrap.bind(2000).syncUninterruptibly();
            channelFuture.channel().closeFuture().syncUninterruptibly();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            group.shutdownGracefully();
        }

    }

}
