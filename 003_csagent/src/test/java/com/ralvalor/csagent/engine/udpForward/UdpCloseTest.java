package com.ralvalor.csagent.engine.udpForward;

import com.google.common.base.Charsets;
import com.ralvalor.csagent.engine.Agent;
import com.ralvalor.csagent.engine.AgentMeta;
import com.ralvalor.csagent.engine.utils.CSAgentTools;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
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
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class UdpCloseTest {

    /**
     * Overwritten on every server read, so it reflects only the last datagram received.
     */
    private boolean success = false;

    private static CSAgentTools agentTools;

    @BeforeClass
    public static void beforeClass() throws Exception {
        agentTools = new CSAgentTools();
        agentTools.startCSAgent();
    }

    @AfterClass
    public static void afterClass() {
        agentTools.stopCSAgent();
    }

    @Test
    public void test1() throws Exception {

        NioEventLoopGroup worker = new NioEventLoopGroup();
        CountDownLatch countDownLatch = new CountDownLatch(2);

        // Sets the UDP session idle time to 40 * 1000 = 40 000 ms, before the agent is added and
        // before any client sends.
        agentTools.getClientEngine().getEngineParams().setUdpSessionIdleMillis(40 * 1000);
        agentTools.getClientEngine().addAgent(new AgentMeta("1", 5, false, 45678, "127.0.0.1", 12345, false));
        // The server starts first so 12345 is bound before forwarded data arrives. The latch of 2
        // means one server read per client; the clients never count down.
        startTestServer(worker, countDownLatch);
        startTestClient1(worker, countDownLatch);
        startTestClient2(worker, countDownLatch);

        try {
            // A timeout is not reported here; missing reads show up as wrong counts or a false
            // success flag.
            countDownLatch.await(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The Agent reference is taken before removeAgent so its connection count can still be
        // read afterward.
        Agent agent = agentTools.getClientEngine().getAgentFrontend().getAgentService("1");
        Integer frontendCountBefore = agent.getConnectionCount();
        System.out.println("frontendCountBefore " + frontendCountBefore);

        // Two clients with different source ports are expected to give two separate sessions,
        // hence 2 on both sides.
        int backendCountBefore =agentTools.getServerEngine().getAgentBackend().getConnectedCount();
        System.out.println("backendCountBefore " + backendCountBefore);

        agentTools.getClientEngine().removeAgent("1");

        // Gives the removal two seconds to close sessions on both engines before counting again.
        TimeUnit.SECONDS.sleep(2);

        Integer frontendCountAfter = agent.getConnectionCount();
        System.out.println("frontendCountAfter " + frontendCountAfter);

        int backendCountAfter =agentTools.getServerEngine().getAgentBackend().getConnectedCount();
        System.out.println("backendCountAfter " + backendCountAfter);

        // Shutting the group down closes all three channels, whose references were not kept.
        worker.shutdownGracefully();

        Assert.assertTrue(success);

        // The Integer from getConnectionCount is compared with a boxed 2 by Matchers.is, so a null
        // count fails the assertion rather than throwing.
        MatcherAssert.assertThat(frontendCountBefore, Matchers.is(2));
        MatcherAssert.assertThat(backendCountBefore, Matchers.is(2));
        MatcherAssert.assertThat(frontendCountAfter, Matchers.is(0));
        MatcherAssert.assertThat(backendCountAfter, Matchers.is(0));

    }


    private Channel startTestClient1(NioEventLoopGroup group, final CountDownLatch countDownLatch) throws InterruptedException {
        return new Bootstrap().group(group).channel(NioDatagramChannel.class)
                .handler(new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelActive(ChannelHandlerContext ctx) throws Exception {
                        System.out.println("client active ......");
                        InetSocketAddress csAddress = new InetSocketAddress("127.0.0.1", 45678);
                        ctx.writeAndFlush(new DatagramPacket(Unpooled.wrappedBuffer(
                                "message".getBytes()), csAddress));
                    }

                })
                .bind(0).syncUninterruptibly().channel();
    }

    private Channel startTestClient2(NioEventLoopGroup group, final CountDownLatch countDownLatch) throws InterruptedException {
        return new Bootstrap().group(group).channel(NioDatagramChannel.class)
                .handler(new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelActive(ChannelHandlerContext ctx) throws Exception {
                        System.out.println("client active ......");
                        // Same target port as client1; only the different local port makes this a
                        // second session.
                        InetSocketAddress csAddress = new InetSocketAddress("127.0.0.1", 45678);
                        ctx.writeAndFlush(new DatagramPacket(Unpooled.wrappedBuffer(
                                "message".getBytes()), csAddress));
                    }

                })
                .bind(0).syncUninterruptibly().channel();
    }


    private Channel startTestServer(NioEventLoopGroup group, final CountDownLatch countDownLatch) throws InterruptedException {
        return new Bootstrap().group(group).channel(NioDatagramChannel.class)
                .handler(new SimpleChannelInboundHandler<DatagramPacket>() {
                    @Override
                    public void channelActive(ChannelHandlerContext ctx) throws Exception {
                        System.out.println("server active .....");
                    }

                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
                        String message = msg.content().toString(Charsets.UTF_8);
                        System.out.println("server receive data ......" + message);
                        if ("message".equals(message)) {
                            success = true;
                        } else {
                            success = false;
                        }
                        // Counts down once per datagram whatever its content, so two reads release
                        // the latch even if the text is wrong.
                        countDownLatch.countDown();
                    }
                })
                .bind(12345).syncUninterruptibly().channel();
    }

}
