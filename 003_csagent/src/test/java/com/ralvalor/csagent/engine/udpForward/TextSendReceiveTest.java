package com.ralvalor.csagent.engine.udpForward;

import com.google.common.base.Charsets;
import com.ralvalor.csagent.engine.AgentMeta;
import com.ralvalor.csagent.engine.utils.CSAgentTools;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

//关联到一个到服务器的session.
public class TextSendReceiveTest {

    /**
     * Written on the server's event-loop thread when the forwarded text equals "message".
     */
    private boolean serverSuccess;
    private boolean clientSuccess;

    private static CSAgentTools agentTools;

    @BeforeClass
    public static void beforeClass() throws Exception {
        agentTools = new CSAgentTools();
        agentTools.startCSAgent();
    }

    @AfterClass
    public static void afterClass() throws Exception {
        agentTools.stopCSAgent();
    }

    @Test
    public void test1() throws Exception {
        NioEventLoopGroup group = new NioEventLoopGroup();
        try {
            agentTools.getClientEngine().addAgent(new AgentMeta("1", 5, false, 12345, "127.0.0.1", 45678, false));

            //启动各端
            CountDownLatch countDownLatch = new CountDownLatch(2);
            // Latch of 2: one count from the server's read and one from the client's. The server
            // starts first so it is bound before the client's datagram, sent on activation, is
            // forwarded.
            Channel server = startTestServer(group, countDownLatch);
            Channel client = startTestClient(group, countDownLatch);

            //等待各端执行完毕
            countDownLatch.await(5, TimeUnit.MINUTES);

            //停止端口转发
            agentTools.getClientEngine().removeAgent("1");

            //关闭各端
            client.close().syncUninterruptibly();
            server.close().syncUninterruptibly();

            // If await timed out, the unset flag fails here. An InterruptedException from await
            // instead propagates out of the test, and finally still shuts the group down.
            MatcherAssert.assertThat(serverSuccess, Matchers.is(true));
            MatcherAssert.assertThat(clientSuccess, Matchers.is(true));
        } finally {
            group.shutdownGracefully();
        }
    }

    private Channel startTestClient(NioEventLoopGroup group, final CountDownLatch countDownLatch) {
        // Port 0 gives an OS-chosen local port; the bound channel is returned so the test can
        // close it.
        return new Bootstrap().group(group).channel(NioDatagramChannel.class)
                .handler(new SimpleChannelInboundHandler<DatagramPacket>() {
                    @Override
                    public void channelActive(ChannelHandlerContext ctx) throws Exception {
                        System.out.println("client active ......");
                        // Targets the agent's port 12345; the server's reply reaches this channel
                        // only by returning through the agent.
                        InetSocketAddress csAddress = new InetSocketAddress("127.0.0.1", 12345);
                        ctx.writeAndFlush(new DatagramPacket(Unpooled.wrappedBuffer(
                                "message".getBytes()), csAddress));
                    }

                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
                        System.out.println("client receive data ......");
                        String success = msg.content().toString(Charsets.UTF_8);
                        if ("success".equals(success)) {
                            clientSuccess = true;
                        }
                        // Counts down on any reply, so a wrong answer releases the latch and
                        // leaves clientSuccess false instead of waiting out five minutes.
                        countDownLatch.countDown();
                    }
                })
                .bind(0).syncUninterruptibly().channel();
    }


    private Channel startTestServer(NioEventLoopGroup group, final CountDownLatch countDownLatch) {
        return new Bootstrap().group(group).channel(NioDatagramChannel.class)
                .handler(new SimpleChannelInboundHandler<DatagramPacket>() {
                    @Override
                    public void channelActive(ChannelHandlerContext ctx) throws Exception {
                        System.out.println("server active .....");
                    }

                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
                        System.out.println("server receive data ......");
                        String message = msg.content().toString(Charsets.UTF_8);
                        if ("message".equals(message)) {
                            serverSuccess = true;
                        }
                        // Replies with fresh bytes, "success", rather than the received buffer, so
                        // no retain is needed; msg.sender() is the address the forwarded packet
                        // came from.
                        ctx.writeAndFlush(new DatagramPacket(Unpooled.wrappedBuffer(
                                "success".getBytes()), msg.sender()));
                        countDownLatch.countDown();
                    }
                })
                .bind(45678).syncUninterruptibly().channel();
    }

}
