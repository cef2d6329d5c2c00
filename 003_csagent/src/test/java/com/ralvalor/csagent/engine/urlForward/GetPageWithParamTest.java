/*
 * Sends a single GET with a query string through the agent and checks both ends of the forward.
 * test1 writes a generated HTML page and maps /hehe on agent port 45678 to /test on a Jetty server
 * at port 12345. It starts that server and fetches /hehe/index.html?a=222&b=hello&c=world. The
 * handler sets serverSuccess when the request arrives as /test/index.html with a=222, b=hello and
 * c=world. The client sets clientSuccess when the received body's MD5 equals the page's MD5, and
 * both must be true.
 */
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
 * 客户端请求资源服务器中带有参数的页面
 */
public class GetPageWithParamTest {

    private File testHtmlPage;
    private String htmlMd5;
    /**
     * Reset to false at the start of every request, so only the last request the server handled
     * decides it.
     */
    private boolean serverSuccess = false;
    private boolean clientSuccess = false;

    /**
     * Started once in beforeClass and stopped in afterClass, shared by every test in the class.
     */
    private static CSAgentTools agentTools;

    @BeforeClass
    public static void beforeClass() throws Exception {
        Logger root = (Logger) LoggerFactory.getLogger("ROOT");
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
        Logger root = (Logger) LoggerFactory.getLogger("org");
        root.setLevel(Level.INFO);
        // DEBUG for the project's own loggers, while the Jetty and HttpClient loggers under "org"
        // stay at INFO.
        root = (Logger) LoggerFactory.getLogger("com.ralvalor");
        root.setLevel(Level.DEBUG);

        generateTestHtmlPage();
        // One count for the single client call; that call runs on the test thread, so the latch is
        // normally zero when await starts.
        CountDownLatch countDownLatch = new CountDownLatch(1);

        AgentMeta agentMeta1 = new AgentMeta("1", 2, false, 45678, "/hehe", "http://127.0.0.1", 12345, "/test", false);
        agentTools.getClientEngine().addAgent(agentMeta1);

        // Started outside the try so the finally block always has a server to stop.
        Server jettyServer = startTestServer(countDownLatch);
        try {
            startTestClient(countDownLatch);
            countDownLatch.await(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Cleanup runs before the assertions, so the port is released even when an assertion
            // fails.
            jettyServer.stop();
            agentTools.getClientEngine().removeAgent("1");
            testHtmlPage.delete();
        }
        Assert.assertTrue(serverSuccess);
        Assert.assertTrue(clientSuccess);
    }

    private void startTestClient(final CountDownLatch countDownLatch) throws IOException {
        HttpClient httpClient = HttpClientBuilder.create().build();
        HttpGet httpUriRequest = new HttpGet("http://127.0.0.1:45678/hehe/index.html?a=222&b=hello&c=world");
        HttpResponse httpResponse = httpClient.execute(httpUriRequest);
        // The body goes to a temp file so GenerateTestFile.md5 can hash it the same way as the
        // original page.
        File responseHtml = File.createTempFile("response", ".html");
        FileOutputStream outputStream = new FileOutputStream(responseHtml);
        httpResponse.getEntity().writeTo(outputStream);
        outputStream.close();
        System.out.println("response : " + responseHtml.getAbsolutePath());
        String md5 = GenerateTestFile.md5(responseHtml);
        if (md5.equals(htmlMd5)) {
            clientSuccess = true;
        }
        responseHtml.delete();
        countDownLatch.countDown();
    }

    private Server startTestServer(final CountDownLatch countDownLatch) throws Exception {
        Server server = new Server(12345);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String s, Request request, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException, ServletException {
                serverSuccess = false;
                // s holds the path after the agent's rewrite, without the query string; the
                // parameters are read separately through getParameter.
                if (s.equals("/test/index.html")) {
                    String a = httpServletRequest.getParameter("a");
                    String b = httpServletRequest.getParameter("b");
                    String c = httpServletRequest.getParameter("c");
                    if ("222".equals(a) && "hello".equals(b) && "world".equals(c)) {
                        serverSuccess = true;
                    }
                }
                // Written whatever the path, so the client check covers body relaying alone.
                byte[] bytes = Resources.toByteArray(testHtmlPage.toURI().toURL());
                httpServletResponse.getOutputStream().write(bytes);
                httpServletResponse.getOutputStream().flush();
            }
        });
        server.start();
        return server;
    }

    private void generateTestHtmlPage() throws IOException {
        // Must run before the request is sent, since the handler reads testHtmlPage and the client
        // compares against htmlMd5.
        testHtmlPage = GenerateTestFile.generateHtml();
        htmlMd5 = GenerateTestFile.md5(testHtmlPage);
        System.out.println("生成测试页面:" + testHtmlPage.getAbsolutePath());
        System.out.println("测试页面md5:" + htmlMd5);
    }
}
