package com.ralvalor.csagent.engine.urlForward;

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
public class GetPageWithParam2Test
{

    private File testHtmlPage;

    private String htmlMd5;

    /**
     * Cleared at the start of each request, so only the last request's path and parameters decide
     * it.
     */
    private boolean serverSuccess = false;
    private boolean clientSuccess = false;
    private static CSAgentTools agentTools;

    @BeforeClass
    public static void beforeClass() throws Exception
    {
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
        Logger logger = (Logger) LoggerFactory.getLogger("org");
        logger.setLevel(Level.INFO);
        // Produces testHtmlPage and htmlMd5, which both the server and the client need, so it runs
        // first.
        generateTestHtmlPage();
        CountDownLatch downLatch = new CountDownLatch(1);
        // The mapping is a full page path, not a prefix: the client asks for "/hehe/haha.html" and
        // the server expects "/test/index.html".
        agentTools.getClientEngine().addAgent(new AgentMeta("1",
                2,
                false,
                45678,
                "/hehe/haha.html",
                "http://127.0.0.1",
                12345,
                "/test/index.html",
                false));
        Server jettyServer = startTestServer(downLatch);
        // Runs synchronously and counts the latch down at its end, so await below returns at once.
        // If this call throws, the server stop and agent removal below are never reached.
        startTestClient(downLatch);
        try
        {
            downLatch.await(1, TimeUnit.MINUTES);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        jettyServer.stop();
        agentTools.getClientEngine().removeAgent("1");
        // Deleted immediately with delete(), unlike the deleteOnExit used for the download test's
        // files.
        testHtmlPage.delete();
        Assert.assertTrue(serverSuccess);
        Assert.assertTrue(clientSuccess);
    }


    private void startTestClient(final CountDownLatch downLatch) throws IOException
    {
        HttpClient client = HttpClientBuilder.create().build();
        // a=222&b=hello&c=world must reach the server unchanged for serverSuccess, because the
        // handler compares each value exactly.
        HttpGet get = new HttpGet("http://127.0.0.1:45678/hehe/haha.html?a=222&b=hello&c=world");
        HttpResponse response = client.execute(get);
        File html = File.createTempFile("response", ".html");
        FileOutputStream outputStream = new FileOutputStream(html);
        // writeTo copies the whole entity, and the stream is closed before hashing.
        response.getEntity().writeTo(outputStream);
        outputStream.close();
        System.out.println("response : " + html.getAbsolutePath());
        String md5 = GenerateTestFile.md5(html);
        // A mismatch leaves clientSuccess false and prints nothing.
        if (md5.equals(htmlMd5))
        {
            clientSuccess = true;
        }
        html.delete();
        downLatch.countDown();
    }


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
                if (s.equals("/test/index.html"))
                {
                    String a = httpServletRequest.getParameter("a");
                    String b = httpServletRequest.getParameter("b");
                    String c = httpServletRequest.getParameter("c");
                    // The constant comes first in each equals call, so a missing parameter returns
                    // null and simply fails the match without throwing.
                    if ("222".equals(a) && "hello".equals(b) && "world".equals(c))
                    {
                        serverSuccess = true;
                    }
                }
                // The page is read again for each request and returned whatever the path or
                // parameters, so the client's check depends only on the body.
                byte[] html = Resources.toByteArray(testHtmlPage.toURI().toURL());
                httpServletResponse.getOutputStream().write(html);
                httpServletResponse.getOutputStream().flush();
            }
        });
        jettyServer.start();
        return jettyServer;
    }

    private void generateTestHtmlPage() throws IOException
    {
        testHtmlPage = GenerateTestFile.generateHtml();
        htmlMd5 = GenerateTestFile.md5(testHtmlPage);
        System.out.println("生成测试页面:" + testHtmlPage.getAbsolutePath());
        System.out.println("测试页面md5:" + htmlMd5);
    }
}
