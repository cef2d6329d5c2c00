/*
 * Runs a line-by-line exchange through agent "1": a Netty server binds 12345 and a Netty client
 * connects to 45678, the two ports the agent is registered with. The client sends a random line
 * and keeps it in client. The server checks the received line against it, then answers with its
 * own random line kept in server, which the client checks before sending the next one. Both sides
 * share the success flag and one latch. Whichever connection goes inactive first releases the
 * test, which then shuts the event loops down, removes the agent and asserts success.
 */
package com.ralvalor.csagent.engine.tcpForward;

import com.google.common.base.Strings;
import com.ralvalor.csagent.engine.AgentMeta;
import com.ralvalor.csagent.engine.utils.CSAgentTools;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;

import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class InteractTest {
    /**
     * The server closes after this many matched client lines, so in a passing run the client sends
     * 200 lines and the server answers 199.
     */
    public static final int COUNT_LIMIT = getCountLimit();

    private static int getCountLimit() {
        return 200;
    }

    /**
     * Starts true and is cleared by either side on a mismatch; volatile because event-loop threads
     * write it and the test thread reads it after the latch opens.
     */
    private volatile boolean success = true;
    /**
     * Last line the client sent, with its CRLF; the server compares the trimmed form with each
     * line it reads.
     */
    private String client;
    /**
     * Last line the server sent, with its CRLF; the client compares the trimmed form with each
     * reply it reads.
     */
    private String server;
    /**
     * Counts the client lines the server has matched; both the progress printing and the 200-line
     * stop read its value.
     */
    private AtomicInteger atomicInteger = new AtomicInteger();
    /**
     * Static so the agent is started once before all tests and stopped once after them.
     */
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
        NioEventLoopGroup boss = new NioEventLoopGroup(1);
        NioEventLoopGroup worker = new NioEventLoopGroup();

        // A count of one, so the first channelInactive on either side opens it and later countDown
        // calls do nothing.
        final CountDownLatch countDownLatch = new CountDownLatch(1);

        agentTools.getClientEngine().addAgent(new AgentMeta("1", 1, false, 45678, "127.0.0.1", 12345, false));

        // The server is bound before the client connects, because the client sends its first line
        // as soon as its connection is active.
        startTestServer(boss, worker, countDownLatch);
        startTestClient(worker, countDownLatch);

        // Waits with no timeout, so the test hangs if neither connection ever closes.
        countDownLatch.await();
        boss.shutdownGracefully();
        worker.shutdownGracefully();

        agentTools.getClientEngine().removeAgent("1");
        // Asserted after cleanup, so the agent and the event loops are released even when the
        // exchange failed.
        Assert.assertTrue(success);
    }

    private void startTestClient(NioEventLoopGroup worker, final CountDownLatch countDownLatch) throws InterruptedException {
        Bootstrap bootstrap = new Bootstrap()
                .group(worker)
                .channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<NioSocketChannel>() {
                    @Override
                    protected void initChannel(NioSocketChannel ch) throws Exception {
                        // Splits at LF or CRLF and strips the delimiter. A random line is at most
                        // 597 characters (199 numbers of up to three digits), far under the 65535
                        // limit.
                        ch.pipeline().addLast(new LineBasedFrameDecoder(65535));
                        ch.pipeline().addLast(new StringDecoder());
                        // No encoder sits in this pipeline, so writes must already be ByteBufs,
                        // which is why sendLine wraps the bytes itself.
                        ch.pipeline().addLast(new ChannelInboundHandlerAdapter() {
                            @Override
                            public void channelActive(ChannelHandlerContext ctx) throws Exception {
                                sendLine(ctx);
                            }

                            private void sendLine(ChannelHandlerContext ctx) {
                                // Stored before the write so the server, on another thread, can
                                // compare what it receives against it.
                                client = randomLine();
                                ctx.writeAndFlush(Unpooled.wrappedBuffer(client.getBytes()));
                            }

                            @Override
                            public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                                String line = (String) msg;
                                line = line.trim();
                                // The server sets server before writing its reply, so the field
                                // holds the line this read answers; trimming drops the CRLF the
                                // decoder already removed from line.
                                if (!line.equals(server.trim())) {
                                    System.out.println();
                                    System.out.println("line:\t" + line);
                                    System.out.println("server:\t" + server);
                                    success = false;
                                    ctx.close();
                                } else {
                                    // A match continues the loop with a fresh client line.
                                    sendLine(ctx);
                                }
                            }

                            @Override
                            public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                                // Counts down whether this end or the other end closed the
                                // connection.
                                countDownLatch.countDown();
                                System.out.println("client inactive @@@@@@@");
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
                            public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                                countDownLatch.countDown();
                                System.out.println("server inactive @@@@@@@");
                            }

                            @Override
                            public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                                String line = (String) msg;
                                line = line.trim();
                                if (!line.equals(client.trim())) {
                                    System.out.println();
                                    System.out.println("line:\t" + line);
                                    System.out.println("client:\t" + client);
                                    // Cleared before the close, which may open the latch.
                                    success = false;
                                    ctx.close();
                                } else {
                                    // Only matched lines are counted. For example, the 20th match
                                    // prints 000000020, and the 200th closes the channel instead
                                    // of replying.
                                    int count = atomicInteger.incrementAndGet();

                                    if (count % getProcessCount() == 0) {
                                        showProgress(count);
                                    }
                                    if (count == COUNT_LIMIT) {
                                        // Set true before the close so the test sees a pass once
                                        // the latch opens.
                                        success = true;
                                        ctx.close();
                                    } else {
                                        // Set before the write so the client's check on its next
                                        // read compares against this line.
                                        server = randomLine();
                                        ctx.writeAndFlush(Unpooled.wrappedBuffer(server.getBytes()));
                                    }
                                }
                            }
                        });
                    }
                });
        // Binds synchronously so the port is listening before startTestClient connects.
        serverBootstrap.bind(12345).sync();
    }

    /**
     * Progress is printed every 20 matched lines, 10 times over a 200-line run.
     */
    private int getProcessCount() {
        return 20;
    }

    private boolean isFirst = true;

    private void showProgress(int count) {
        // Zero-pads to nine characters, so 140 prints as 000000140.
        System.out.println(Strings.padStart(count + "", 9, '0'));
    }

    /**
     * Builds 0 to 199 random numbers, each 0 to 999, joined with no separator and ended with CRLF.
     * With 0 numbers the line is just CRLF, which decodes to an empty string and still matches.
     */
    public String randomLine() {
        Random rd = new Random();
        int len = rd.nextInt(200);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            sb.append(rd.nextInt(1000));
        }
        sb.append("\r\n");

        return sb.toString();
    }
}
