/*
 * Checks that an idle forwarded connection is dropped once the engine's connect idle time passes,
 * with that time set to 40 seconds. A client connected through port 45678 sends one line to a
 * server on 12345 and then stays silent. The server's read sets success and opens the latch. The
 * test then reads the agent's connection count at once, 30 seconds later and 60 seconds after
 * that, expecting 1, 1 and 0.
 */
package com.ralvalor.csagent.engine.tcpForward;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.ralvalor.csagent.engine.AgentMeta;
import com.ralvalor.csagent.engine.utils.CSAgentTools;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class TcpTimeoutTest {

    /**
     * Ends in CRLF so the server's LineBasedFrameDecoder cuts it as one frame; the server compares
     * against the trimmed form.
     */
    public static final String HELLO_WORLD = "hello world\r\n";
    /**
     * Set only when the server reads exactly the hello line, so it stays false if the wait times
     * out.
     */
    private boolean success = false;
    private static CSAgentTools agentTools;

    @BeforeClass
    public static void beforeClass() throws Exception {
        // Limits com.ralvalor logging to INFO and above for the long waits that follow.
        Logger root = (Logger) LoggerFactory.getLogger("com.ralvalor");
        root.setLevel(Level.INFO);
        agentTools = new CSAgentTools();
        agentTools.startCSAgent();
    }

    @AfterClass
    public static void afterClass() {
        agentTools.stopCSAgent();
    }

    @Test
    public void test1() throws Exception {
        NioEventLoopGroup boss = new NioEventLoopGroup(1);
        NioEventLoopGroup worker = new NioEventLoopGroup();

        final CountDownLatch countDownLatch = new CountDownLatch(1);

        // Set before addAgent and before any connection opens. The expected counts rest on this
        // value: 30 seconds of silence is under 40, and 90 is over it.
        agentTools.getClientEngine().getEngineParams().setConnectIdleMillis(40 * 1000);
        agentTools.getClientEngine().addAgent(new AgentMeta("1", 1, false, 45678, "127.0.0.1", 12345, false));

        startTestServer(boss, worker, countDownLatch);
        startTestClient(worker, countDownLatch);

        try {
            // Waits at most one minute and ignores the returned flag, so a timeout shows up later
            // as success still being false.
            countDownLatch.await(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Taken just after the hello line arrived, while the connection is fresh; expected to be
        // 1.
        int first = agentTools.getClientEngine().connectionCountUnderAgent("1");
        System.out.println("current connection count " + first);

        // About 30 seconds of silence, below the 40-second setting, so the count is expected to
        // stay at 1.
        TimeUnit.SECONDS.sleep(30);
        int second = agentTools.getClientEngine().connectionCountUnderAgent("1");
        System.out.println("after 30s connection count " + second);

        // About 90 seconds of silence in total, past 40 seconds, so the connection is expected to
        // be gone and the count to be 0.
        TimeUnit.SECONDS.sleep(60);
        int last = agentTools.getClientEngine().connectionCountUnderAgent("1");
        System.out.println("after 60s connection count " + last);
        boss.shutdownGracefully();
        worker.shutdownGracefully();

        // Cleanup runs before any assertion, so a failure still removes the agent and stops the
        // event loops.
        agentTools.getClientEngine().removeAgent("1");
        Assert.assertTrue(success);

        MatcherAssert.assertThat(first, Matchers.is(1));
        MatcherAssert.assertThat(second, Matchers.is(1));
        MatcherAssert.assertThat(last, Matchers.is(0));
    }

    private void startTestClient(NioEventLoopGroup worker, final CountDownLatch countDownLatch) throws InterruptedException {
        Bootstrap bootstrap = new Bootstrap()
                .group(worker)
                .channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<NioSocketChannel>() {
                    @Override
                    protected void initChannel(NioSocketChannel ch) throws Exception {
                        ch.pipeline().addLast(new LineBasedFrameDecoder(65535));
                        // The client never handles reads; StringEncoder is what lets channelActive
                        // write a String.
                        ch.pipeline().addLast(new StringEncoder());
                        ch.pipeline().addLast(new ChannelInboundHandlerAdapter() {
                            @Override
                            public void channelActive(ChannelHandlerContext ctx) throws Exception {
                                // The only write on this connection, and the client never closes
                                // it, which leaves the connection idle for the count checks.
                                ctx.writeAndFlush(HELLO_WORLD);
                            }
                        });
                    }
                });
        bootstrap.connect("127.0.0.1", 45678).sync();
    }

    private void startTestServer(NioEventLoopGroup boss, NioEventLoopGroup worker, final CountDownLatch countDownLatch) throws InterruptedException {
        ServerBootstrap serverBootstrap = new ServerBootstrap().group(boss, worker)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<NioSocketChannel>() {

                    @Override
                    protected void initChannel(NioSocketChannel ch) throws Exception {
                        ch.pipeline().addLast(new LineBasedFrameDecoder(65535));
                        ch.pipeline().addLast(new StringDecoder());
                        ch.pipeline().addLast(new ChannelInboundHandlerAdapter() {
                            @Override
                            public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                                String line = (String) msg;
                                line = line.trim();
                                System.out.println("server receive : \t" + line);
                                // The decoder strips the CRLF, so the line is compared with the
                                // trimmed constant.
                                if(line.equals(HELLO_WORLD.trim())){
                                    success = true;
                                    System.out.println("server check success");
                                }
                                // Counts down on any line, matched or not, so a wrong line also
                                // ends the wait, with success left false.
                                countDownLatch.countDown();
                            }
                        });
                    }
                });
        // Bound before the client connects.
        serverBootstrap.bind(12345).sync();
    }
}
