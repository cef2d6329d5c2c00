/*
 * Checks that a GET with query parameters sent through the CS agent's HTTP proxy reaches the
 * target server with its path and parameters intact, and that the returned page is unchanged. The
 * agent starts once for the class. test1 generates an HTML page and its MD5, registers agent "1"
 * with port 45678, starts a Jetty server on 12345 and sends the request through the proxy. The
 * server sets serverSuccess only when the path and all three parameters match. The client sets
 * clientSuccess only when the response's MD5 equals the page's.
 */
package com.ralvalor.csagent.engine.httpProxy;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.google.common.io.Resources;
import com.ralvalor.csagent.engine.AgentMeta;
import com.ralvalor.csagent.engine.utils.CSAgentTools;
import com.ralvalor.csagent.engine.utils.GenerateTestFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpHost;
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

public class GetPageWithParamProxyTest
{

    private static CSAgentTools agentTools;
    private File testHtmlPage;

    private String htmlMd5;

    private boolean serverSuccess = false;
     private boolean clientSuccess = false;

    @BeforeClass
    public static void beforeClass() throws Exception
    {
        agentTools = new CSAgentTools();
        agentTools.startCSAgent();
    }

    @AfterClass
    public static void afterClass()
    {
        agentTools.stopCSAgent();
    }

    @Test
    public void test1() throws Exception
    {
        Logger root = (Logger) LoggerFactory.getLogger("ROOT");
        // At INFO, DEBUG and TRACE output is dropped for loggers that inherit the root level.
        root.setLevel(Level.INFO);

        generateTestHtmlPage();
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        agentTools.getClientEngine().addAgent(new AgentMeta("1", 3, false, 45678, false));
        Server server = startTestServer(countDownLatch);
        try {
            startTestClient(countDownLatch);
            // The client finishes on this thread and counts down before it returns, so this wait
            // does not block.
            countDownLatch.await();
        } finally {
            server.stop();
            agentTools.getClientEngine().removeAgent("1");
            // The page is deleted only after the server stops, since the handler reads it for
            // every request.
            testHtmlPage.delete();
        }
        Assert.assertTrue(serverSuccess);
        Assert.assertTrue(clientSuccess);
    }

    private void startTestClient(CountDownLatch countDownLatch) throws IOException
    {
        HttpClient httpClient = HttpClientBuilder.create().setProxy(new HttpHost("127.0.0.1", 45678)).build();

        // The handler checks the query string a=222&b=hello&c=world one parameter at a time.
        HttpGet httpUriRequest = new HttpGet("http://127.0.0.1:12345/test/index.html?a=222&b=hello&c=world");

        HttpResponse httpResponse = httpClient.execute(httpUriRequest);

        File responseHtml = File.createTempFile("response", ".html");
        FileOutputStream outputStream = new FileOutputStream(responseHtml);
        // writeTo streams the whole entity. The stream is closed before hashing so that every byte
        // is in the file.
        httpResponse.getEntity().writeTo(outputStream);
        outputStream.close();
        System.out.println("response : " + responseHtml.getAbsolutePath());

        String md5 = GenerateTestFile.md5(responseHtml);

        // A mismatch leaves clientSuccess false, which fails the assertion after cleanup.
        if (md5.equals(htmlMd5))
        {
            clientSuccess = true;
        }

        responseHtml.delete();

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
                // The flag is reset on every request, so only the last request decides it.
                serverSuccess = false;
                // Jetty passes the path without the query string as target, so the parameters are
                // read separately from the request.
                if (target.equals("/test/index.html"))
                {
                    String a = httpServletRequest.getParameter("a");
                    String b = httpServletRequest.getParameter("b");
                    String c = httpServletRequest.getParameter("c");
                    if ("222".equals(a) && "hello".equals(b) && "world".equals(c))
                    {
                        serverSuccess = true;
                    }
                }
                // The page is read again and sent on every request, whether or not the checks
                // passed.
                byte[] bytes = Resources.toByteArray(testHtmlPage.toURI().toURL());
                httpServletResponse.getOutputStream().write(bytes);
                httpServletResponse.getOutputStream().flush();
            }
        });
        server.start();
        return server;
    }

    private void generateTestHtmlPage() throws IOException
    {
        testHtmlPage = GenerateTestFile.generateHtml();
        htmlMd5 = GenerateTestFile.md5(testHtmlPage);
        System.out.println("生成测试页面:" + testHtmlPage.getAbsolutePath());
        System.out.println("测试页面md5:" + htmlMd5);
    }
}
