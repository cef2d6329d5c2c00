package com.ralvalor.csagent.engine.udpForward;

import com.google.common.base.Charsets;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;

public class UdpTest2 {

    public static void main(String[] args) {

        NioEventLoopGroup group = new NioEventLoopGroup();

        try {
            Bootstrap bootstrap = new Bootstrap()
                    .group(group)
                    .channel(NioDatagramChannel.class)
                    .handler(new ChannelInitializer<DatagramChannel>() {
                        @Override
                        protected void initChannel(DatagramChannel ch) throws Exception {
                            // Unlike the echo handler, this one only logs: it neither replies nor
                            // closes the channel.
                            ch.pipeline().addLast(new SimpleChannelInboundHandler<DatagramPacket>() {
                                @Override
                                public void channelActive(ChannelHandlerContext ctx) throws Exception {
                                    System.out.println("active....." + ctx.channel().localAddress());
                                }

                                @Override
                                protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
                                    System.out.println("receive one from "+msg.sender().toString()+" # "+msg.recipient().toString());
                                    System.out.println(msg.content().toString(Charsets.UTF_8));
                                }
                            });
                        }
                    });
            // Port 0 lets the OS pick a free port; sync() throws if the bind fails or the thread
            // is interrupted, and the catch below prints it.
            Channel channel = bootstrap.bind(0).sync().channel();
            // getBytes() uses the platform charset while replies are decoded as UTF-8; for this
            // ASCII text both give the same bytes.
            channel.writeAndFlush(new DatagramPacket(Unpooled.wrappedBuffer("hello".getBytes()),new InetSocketAddress("127.0.0.1", 2000)));
            channel.closeFuture().syncUninterruptibly();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            group.shutdownGracefully();
        }

    }

}
