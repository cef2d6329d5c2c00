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
//关联两个客户端端口转发.
//验证session关联是否ok.
public class TextSendReceiveMultiplePortTest {

    private static CSAgentTools agentTools;

    /**
     * Set on the client1 event-loop thread when the echo equals "hello3333"; the test reads it
     * only after the channels are closed.
     */
    private boolean client1Success;

    private boolean client2Success;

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
            // Agents are added before any client starts, since each client sends as soon as its
            // channel becomes active.
            agentTools.getClientEngine().addAgent(new AgentMeta("1", 5, false, 3333, "127.0.0.1", 45678, false));
            agentTools.getClientEngine().addAgent(new AgentMeta("2", 5, false, 4444, "127.0.0.1", 45678, false));

            //启动各端
            CountDownLatch countDownLatch = new CountDownLatch(4);
            // The latch of 4 is the server's 2 reads (one per client datagram) plus one read per
            // client. The server is bound first so that 45678 is listening before the clients'
            // datagrams are forwarded.
            Channel server = startTestServer(group, countDownLatch);
            Channel client1 = startTestClient1(group, countDownLatch);
            Channel client2 = startTestClient2(group, countDownLatch);

            //等待各端执行完毕
            try {
                // The boolean result of await is ignored: on timeout the test goes on, and the
                // unset success flags fail the assertions.
                countDownLatch.await(5, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            //停止端口转发
            agentTools.getClientEngine().removeAgent("1");
            agentTools.getClientEngine().removeAgent("2");

            //关闭各端
            client1.close().syncUninterruptibly();
            client2.close().syncUninterruptibly();
            server.close().syncUninterruptibly();

            MatcherAssert.assertThat(client1Success, Matchers.is(true));
            MatcherAssert.assertThat(client2Success, Matchers.is(true));
        } finally {
            group.shutdownGracefully();
        }
    }

    private Channel startTestClient1(NioEventLoopGroup group, final CountDownLatch countDownLatch) {
        return new Bootstrap().group(group).channel(NioDatagramChannel.class)
                .handler(new SimpleChannelInboundHandler<DatagramPacket>() {
                    @Override
                    public void channelActive(ChannelHandlerContext ctx) throws Exception {
                        System.out.println("client1 active ......");
                        // Sends to the agent's port 3333, not to the server directly; the echo
                        // comes back to this channel through the agent.
                        InetSocketAddress csAddress = new InetSocketAddress("127.0.0.1", 3333);
                        ctx.writeAndFlush(new DatagramPacket(Unpooled.wrappedBuffer(
                                "hello3333".getBytes()), csAddress));
                    }

                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
                        String success = msg.content().toString(Charsets.UTF_8);
                        System.out.println("client1 receive data ......" + success);
                        if ("hello3333".equals(success)) {
                            client1Success = true;
                        }
                        // Counts down on any reply, matching or not, so a wrong echo still
                        // releases the latch and is then caught by the assertion.
                        countDownLatch.countDown();
                    }
                })
                .bind(0).syncUninterruptibly().channel();
    }

    private Channel startTestClient2(NioEventLoopGroup group, final CountDownLatch countDownLatch) {
        return new Bootstrap().group(group).channel(NioDatagramChannel.class)
                .handler(new SimpleChannelInboundHandler<DatagramPacket>() {
                    @Override
                    public void channelActive(ChannelHandlerContext ctx) throws Exception {
                        System.out.println("client2 active ......");
                        // Same as client1 but on port 4444 with different text, so a reply routed
                        // to the wrong client fails the equality check.
                        InetSocketAddress csAddress = new InetSocketAddress("127.0.0.1", 4444);
                        ctx.writeAndFlush(new DatagramPacket(Unpooled.wrappedBuffer(
                                "test4444".getBytes()), csAddress));
                    }

                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
                        String success = msg.content().toString(Charsets.UTF_8);
                        System.out.println("client2 receive data ......" + success);
                        if ("test4444".equals(success)) {
                            client2Success = true;
                        }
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
                        String message = msg.content().toString(Charsets.UTF_8);
                        System.out.println("server receive data ...... " + message);
                        // Echoes the received bytes to whoever sent them, which is the agent side,
                        // retaining the buffer because SimpleChannelInboundHandler releases msg
                        // after channelRead0.
                        ctx.writeAndFlush(new DatagramPacket(msg.content().retain(), msg.sender()));
                        countDownLatch.countDown();
                    }
                })
                .bind(45678).syncUninterruptibly().channel();
    }

}
