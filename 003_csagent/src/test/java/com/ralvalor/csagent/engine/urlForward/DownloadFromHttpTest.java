package com.ralvalor.csagent.engine.urlForward;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.google.common.io.ByteStreams;
import com.ralvalor.csagent.engine.AgentMeta;
import com.ralvalor.csagent.engine.utils.CSAgentTools;
import com.ralvalor.csagent.engine.utils.GenerateTestFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * external to jetty
 */
public class DownloadFromHttpTest
{

    /**
     * Set by generateTestBinFile before the server starts. The handler reads it on every request,
     * and the client checks against its MD5.
     */
    private File testBinFile;
    private String testFileMd5;

    /**
     * Reset to false at the start of each handled request, so it reflects only the last request
     * the server saw.
     */
    private boolean serverSuccess = false;
    private boolean clientSuccess = false;
    private static CSAgentTools agentTools;

    @BeforeClass
    public static void beforeClass() throws Exception
    {
        //打开Http转发模块日志
        Logger logger = (Logger) LoggerFactory.getLogger("ROOT");
        logger.setLevel(Level.INFO);
        agentTools = new CSAgentTools();
        agentTools.startCSAgent();
    }

    @AfterClass
    public static void afterClass(){
        agentTools.stopCSAgent();
    }

    @Test
    public void test1() throws Exception
    {
        //打开Http转发模块日志
        Logger logger = (Logger) LoggerFactory.getLogger("ROOT");
        logger.setLevel(Level.INFO);
        // Must run before the server and client start, because both use testBinFile and
        // testFileMd5.
        generateTestBinFile();
        CountDownLatch downLatch = new CountDownLatch(1);
        agentTools.getClientEngine().addAgent(new AgentMeta("1",
                2,
                false,
                45678,
                "/hehe",
                "http://127.0.0.1",
                12345,
                "/test",
                false));
        Server jettyServer = startTestServer(downLatch);
        try
        {
            // Runs on the test thread and counts the latch down at its end. By the time await runs
            // the count is already zero, so await returns at once.
            startTestClient(downLatch);
            // Only InterruptedException is caught. An IOException from the client skips the
            // assertions, but the finally block still runs.
            downLatch.await(2, TimeUnit.MINUTES);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Placed in finally so that port 12345 and agent "1" are released even when the client
            // throws. deleteOnExit only schedules removal for JVM exit.
            jettyServer.stop();
            testBinFile.deleteOnExit();
            agentTools.getClientEngine().removeAgent("1");
        }
        Assert.assertTrue(serverSuccess);
        Assert.assertTrue(clientSuccess);
    }


    private void generateTestBinFile() throws IOException
    {
        testBinFile = GenerateTestFile.generateBin();
        testFileMd5 = GenerateTestFile.md5(testBinFile);
        System.out.println("生成测试文件:" + testBinFile.getAbsolutePath());
        System.out.println("测试文件md5:" + testFileMd5);
    }

    /**
     * Copies the response body into a temp file and closes the stream before hashing, so the MD5
     * covers every byte written. On a mismatch clientSuccess stays false and a message is printed.
     */
    private void startTestClient(final CountDownLatch downLatch) throws IOException
    {
        HttpClient client = HttpClientBuilder.create().build();
        HttpGet get = new HttpGet("http://127.0.0.1:45678/hehe/download.do");
        HttpResponse response = client.execute(get);

        File downloadFile = File.createTempFile("download", ".bin");
        FileOutputStream outputStream = new FileOutputStream(downloadFile);
        ByteStreams.copy(response.getEntity().getContent(), outputStream);
        outputStream.close();
        String md5 = GenerateTestFile.md5(downloadFile);
        System.out.println("下载的文件:" + downloadFile.getAbsolutePath());
        if (testFileMd5.equals(md5))
        {
            clientSuccess = true;
        }
        else
        {
            System.out.println("下载的文件md5与服务器不一致!");
        }
        downloadFile.deleteOnExit();
        downLatch.countDown();
    }

    /**
     * The handler serves the file for any target path; only serverSuccess depends on the path. The
     * server is started before this method returns, so it accepts on 12345 when the client
     * connects.
     */
    private Server startTestServer(final CountDownLatch downLatch) throws Exception
    {
        Server jettyServer = new Server(12345);
        jettyServer.setHandler(new AbstractHandler()
        {
            @Override
            public void handle(String s, Request request, HttpServletRequest httpServletRequest,
                               HttpServletResponse httpServletResponse)
                    throws IOException, ServletException
            {
                serverSuccess = false;
                String url = "/test/download.do";
                if (s.equals(url))
                {
                    serverSuccess = true;
                }
                else
                {
                    System.err.println("请求地址非" + url);
                }

                FileInputStream in = new FileInputStream(testBinFile);
                ByteStreams.copy(in, httpServletResponse.getOutputStream());
                in.close();
                // Flushed after the copy so the bytes are pushed out before the handler returns.
                httpServletResponse.getOutputStream().flush();
            }
        });
        jettyServer.start();
        return jettyServer;
    }
}
