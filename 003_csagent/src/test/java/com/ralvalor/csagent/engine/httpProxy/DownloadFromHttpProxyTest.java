/*
 * Checks that a binary file downloaded through the CS agent's HTTP proxy arrives unchanged. The
 * agent starts once for the class. test1 generates a test file and its MD5 and registers agent "1"
 * with 45678, the port the client uses as its proxy. It then starts a Jetty server on port 12345
 * that streams the file, and downloads the file through the proxy, comparing MD5 digests. The
 * server handler and the client each set their own success flag, and the test requires both to be
 * true.
 */
package com.ralvalor.csagent.engine.httpProxy;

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

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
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

public class DownloadFromHttpProxyTest
{

    private File testBinFile;

    private String testFileMd5;

    private boolean serverSuccess = false;
    private boolean clientSuccess = false;
    private static CSAgentTools agentTools;
    /**
     * The cast requires Logback to be the SLF4J binding. This logger writes the client and server
     * trace lines.
     */
    private static ch.qos.logback.classic.Logger root = (Logger) LoggerFactory.getLogger("ROOT");

    @BeforeClass
    public static void beforeClass() throws Exception {
        agentTools = new CSAgentTools();
        agentTools.startCSAgent();
    }

    @AfterClass
    public static void afterClass()
    {
        agentTools.stopCSAgent();
        
    }

    public void test2() throws Exception {
    }


    @Test
    public void test1() throws Exception
    {
        generateTestBinFile();
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // 45678 matches the port of the proxy the client connects through in startTestClient.
        agentTools.getClientEngine().addAgent(new AgentMeta("1", 3, false, 45678, false));
        Server server = startTestServer(countDownLatch);
        try {
            startTestClient(countDownLatch);
            // startTestClient runs on this thread and counts down before it returns, so this wait
            // ends as soon as the download has finished.
            countDownLatch.await();
        } finally {
            // Cleanup runs even if the download throws: the Jetty server stops, the test file is
            // marked for deletion at JVM exit, and agent "1" is removed from the client engine.
            server.stop();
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

    private void startTestClient(CountDownLatch countDownLatch) throws IOException
    {
        HttpClient httpClient = HttpClientBuilder.create().setProxy(new HttpHost("127.0.0.1", 45678)).build();

        HttpGet httpUriRequest = new HttpGet("http://127.0.0.1:12345/test/download.do");
        
        // Connect, socket and connection-request timeouts of 5 seconds each make a stalled proxy
        // fail the request instead of hanging the test.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(5000).setConnectionRequestTimeout(5000).build();
        httpUriRequest.setConfig(config);
        
        root.info("client begin http get ...");
        HttpResponse httpResponse = httpClient.execute(httpUriRequest);

        File downloadFile = File.createTempFile("download", ".bin");
        try (FileOutputStream outputStream = new FileOutputStream(downloadFile)) {
            // Copies the whole body to a temporary file so its MD5 can be compared with the
            // generated file's.
            ByteStreams.copy(httpResponse.getEntity().getContent(), outputStream);
        }

        String md5 = GenerateTestFile.md5(downloadFile);
        System.out.println("下载的文件:" + downloadFile.getAbsolutePath());
        if (testFileMd5.equals(md5))
        {
            clientSuccess = true;
        } else {
            System.out.println("下载的文件md5与服务器不一致!");
        }
        downloadFile.deleteOnExit();

        countDownLatch.countDown();
    }

    private Server startTestServer(final CountDownLatch countDownLatch) throws Exception
    {
        Server server = new Server(12345);
        server.setHandler(new AbstractHandler()
        {
            @Override
            public void handle(String target, Request request, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException, ServletException
            {
                root.info("server receive request {}", target);
                // The flag is reset on every request, so it reflects only the last request
                // received.
                serverSuccess = false;
                String url = "/test/download.do";
                if (target.equals(url))
                {
                    serverSuccess = true;
                } else {
                    System.err.println("请求地址非" + url);
                }
                // The file is sent whatever the target, so a wrong path still gets a body but
                // leaves serverSuccess false.
                try (FileInputStream downloadStream = new FileInputStream(testBinFile)) {
                    ByteStreams.copy(downloadStream, httpServletResponse.getOutputStream());
                }
                httpServletResponse.getOutputStream().flush();
            }
        });
        server.start();
        root.info("test server {} started {} ...", server.getConnectors()[0].getPort(), server.getConnectors()[0].isRunning());
        return server;
    }
}
