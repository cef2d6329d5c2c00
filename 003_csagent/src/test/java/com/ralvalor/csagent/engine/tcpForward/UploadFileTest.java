/*
 * Sends a generated binary file through agent "1", from a client on port 45678 to a server on
 * 12345, then compares the MD5 and length of what arrived with the original. The client reads the
 * file in 1024-byte chunks and writes each next chunk only after the previous write completes,
 * closing the channel after the last one. The server appends every received buffer to a temporary
 * file. When its connection goes inactive, it records that file's length and MD5, deletes the file
 * and opens the latch the test waits on before cleanup and the assertions.
 */
package com.ralvalor.csagent.engine.tcpForward;

import com.ralvalor.csagent.engine.AgentMeta;
import com.ralvalor.csagent.engine.utils.CSAgentTools;
import com.ralvalor.csagent.engine.utils.GenerateTestFile;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class UploadFileTest {
    /**
     * Filled by generateTestFile before any connection and compared with the server's results.
     */
    private String originalMd5;
    /**
     * Written by the server's channelInactive on an event-loop thread and read by the test after
     * the latch opens.
     */
    private String uploadMd5;
    File testFile;
    private long testFileLength;
    private long uploadFileLength;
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
        // Generated first so the original MD5 and length are known before any bytes are sent.
        generateTestFile();

        NioEventLoopGroup boss = new NioEventLoopGroup(1);
        NioEventLoopGroup worker = new NioEventLoopGroup();

        final CountDownLatch countDownLatch = new CountDownLatch(1);

        agentTools.getClientEngine().addAgent(new AgentMeta("1", 1, false, 45678, "127.0.0.1", 12345, false));

        startTestServer(boss, worker, countDownLatch);
        startTestClient(worker, countDownLatch);

        // Only the server's channelInactive counts down, so the wait ends after the upload file
        // has been measured and deleted.
        countDownLatch.await();
        boss.shutdownGracefully();
        worker.shutdownGracefully();

        agentTools.getClientEngine().removeAgent("1");

        // Deleted before the assertions, so the file is removed even when they fail.
        this.testFile.delete();

        Assert.assertEquals(originalMd5, uploadMd5);
        Assert.assertEquals(testFileLength, uploadFileLength);
    }

    private void startTestClient(NioEventLoopGroup worker, final CountDownLatch countDownLatch) throws InterruptedException {
        Bootstrap bootstrap = new Bootstrap()
                .group(worker)
                .channel(NioSocketChannel.class)
                .handler(new ChannelInboundHandlerAdapter() {


                    // Refilled only after the previous write has completed, because wrappedBuffer
                    // shares this array instead of copying it.
                    byte[] buffer = new byte[1024];
                    FileInputStream inputStream;

                    @Override
                    public void channelActive(ChannelHandlerContext ctx) throws Exception {
                        System.out.println("client active ....");
                        // Opened here and closed in channelInactive.
                        inputStream = new FileInputStream(testFile);

                        sendFileData(ctx);
                    }

                    @Override
                    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                        // Read to the end or stopped by a failed write, the file is done with.
                        inputStream.close();
                        super.channelInactive(ctx);
                    }

                    // sends the next chunk once the previous write has completed, closes after the last one
                    final void sendFileData(final ChannelHandlerContext ctx) throws IOException {
                        // Reads up to 1024 bytes, and -1 marks the end of the file. For example, a
                        // 2500-byte file goes out as 1024, 1024 and 452 bytes, then the empty
                        // write.
                        int len = inputStream.read(buffer);
                        if (len != -1) {
                            // Wraps only the bytes read this time. The listener chains the next
                            // read, and a failed write ends the chain without closing the channel.
                            ctx.writeAndFlush(Unpooled.wrappedBuffer(buffer, 0, len)).addListener(new ChannelFutureListener() {

                                @Override
                                public void operationComplete(ChannelFuture future) throws Exception {
                                    if (future.isSuccess()) {
                                        sendFileData(ctx);
                                    }
                                }
                            });
                        } else {
                            // The empty buffer gives a future to attach CLOSE to, so the channel
                            // closes only after all earlier writes have been flushed.
                            ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
                        }
                    }
                });
        bootstrap.connect("127.0.0.1", 45678).sync();
    }

    private void startTestServer(NioEventLoopGroup boss, NioEventLoopGroup worker, final CountDownLatch countDownLatch) throws InterruptedException {
        ServerBootstrap serverBootstrap = new ServerBootstrap().group(boss, worker)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInboundHandlerAdapter() {

                    // Per-connection state on the single handler instance, created when the
                    // connection becomes active.
                    File uploadFile;
                    FileOutputStream fileOutputStream;

                    @Override
                    public void channelActive(ChannelHandlerContext ctx) throws Exception {
                        System.out.println("upload active .....");
                        // Created in the default temporary directory with the upload prefix and
                        // the .bin suffix.
                        uploadFile = File.createTempFile("upload", ".bin");
                        fileOutputStream = new FileOutputStream(uploadFile);
                    }

                    @Override
                    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                        ByteBuf buf = (ByteBuf) msg;
                        // Copies out the readable bytes and releases the buffer, because this
                        // handler is the last to see it.
                        byte bs[] = new byte[buf.readableBytes()];
                        buf.readBytes(bs);
                        fileOutputStream.write(bs);
                        buf.release();
                    }

                    @Override
                    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                        // Closed first so every byte is on disk before the length and MD5 are
                        // read.
                        fileOutputStream.close();

                        System.out.println("upload file : " + uploadFile.getAbsolutePath());

                        uploadFileLength = uploadFile.length();
                        uploadMd5 = GenerateTestFile.md5(uploadFile);
                        System.out.println("upload file md5 : " + uploadMd5);

                        // Deleted after measuring; the latch opens only once the results are
                        // stored in the fields.
                        uploadFile.delete();
                        countDownLatch.countDown();
                    }
                });
        serverBootstrap.bind(12345).sync();
    }

    /**
     * Returns the file and also stores it, its MD5 and its length in fields.
     */
    private File generateTestFile() throws IOException {
        this.testFile = GenerateTestFile.generateBin();
        this.originalMd5 = GenerateTestFile.md5(testFile);
        this.testFileLength = testFile.length();
        System.out.println("生成测试文件:" + testFile.getAbsolutePath());
        System.out.println("original md5 : " + originalMd5);
        return testFile;
    }
}
