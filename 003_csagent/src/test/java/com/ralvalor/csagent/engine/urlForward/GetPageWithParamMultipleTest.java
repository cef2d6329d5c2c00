/*
 * Checks that the agent forwards two prefixed URLs, each with a query string, to two different
 * local Jetty servers and sends the page body back unchanged. beforeClass starts one shared agent
 * through CSAgentTools. test1 writes a generated HTML page, registers two agent mappings, starts
 * both servers, then sends one GET per mapping. Each server handler records whether the forwarded
 * path and parameters arrived as expected and answers with the generated page. Each client
 * compares the MD5 of the body it received with the page's MD5, and all four boolean fields must
 * end up true.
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
 * 客户端同时向两个服务端请求资源
 */
public class GetPageWithParamMultipleTest {

    /**
     * Both handlers read this page from disk on every request, so it is deleted only in test1's
     * finally block, after the servers stop.
     */
    private File testHtmlPage;
    private String htmlMd5;
    /**
     * The handler on port 12345 resets this to false at the start of every request, so it reflects
     * only the latest request that handler received.
     */
    private boolean firstServerSuccess = false;
    private boolean secondServerSuccess = false;
    private boolean firstClientSuccess = false;
    private boolean secondClientSuccess = false;

    /**
     * Shared by every test in the class: the agent is started once in beforeClass and stopped once
     * in afterClass.
     */
    private static CSAgentTools agentTools;

    @BeforeClass
    public static void beforeClass() throws Exception {
        // The cast to the logback Logger is needed because the SLF4J interface has no setLevel.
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

        generateTestHtmlPage();
        CountDownLatch countDownLatch = new CountDownLatch(2);

        // The test expects the agent on port 45678 to send "/first" to port 12345 under "/hello",
        // and "/second" to port 12346 under "/world". For example,
        // /first/index.html?a=222&b=hello&c=world should reach port 12345 as /hello/index.html
        // with a=222, b=hello and c=world.
        AgentMeta agentMeta1 = new AgentMeta("1", 2, false, 45678, "/first", "http://127.0.0.1", 12345, "/hello", false);
        AgentMeta agentMeta2 = new AgentMeta("2", 2, false, 45678, "/second", "http://127.0.0.1", 12346, "/world", false);
        agentTools.getClientEngine().addAgent(agentMeta1);
        agentTools.getClientEngine().addAgent(agentMeta2);

        // Started before the try so the finally block can always stop it; the second server may
        // fail to start, hence its null check below.
        Server firstJettyServer = startTestServerFirst(countDownLatch);
        Server secondJettyServer = null;
        try {
            secondJettyServer = startTestServerSecond(countDownLatch);
            // Both client calls run on the test thread and block until their response is saved, so
            // the latch has normally reached zero before await is called.
            startTestClientFirst(countDownLatch);
            startTestClientSecond(countDownLatch);

            countDownLatch.await(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Servers, mappings and the page are cleaned up before any assertion runs, so a failed
            // assertion leaves no server holding its port.
            firstJettyServer.stop();
            if (secondJettyServer != null) {
                secondJettyServer.stop();
            }
            agentTools.getClientEngine().removeAgent("1");
            agentTools.getClientEngine().removeAgent("2");
            testHtmlPage.delete();
        }
        Assert.assertTrue(firstServerSuccess);
        Assert.assertTrue(secondServerSuccess);
        Assert.assertTrue(firstClientSuccess);
        Assert.assertTrue(secondClientSuccess);
    }

    private void startTestClientFirst(final CountDownLatch countDownLatch) throws IOException {
        HttpClient httpClient = HttpClientBuilder.create().build();
        // The handler on port 12345 checks that all three query parameters survive forwarding.
        HttpGet httpUriRequest = new HttpGet("http://127.0.0.1:45678/first/index.html?a=222&b=hello&c=world");
        HttpResponse httpResponse = httpClient.execute(httpUriRequest);
        File responseHtml = File.createTempFile("response", ".html");
        FileOutputStream outputStream = new FileOutputStream(responseHtml);
        httpResponse.getEntity().writeTo(outputStream);
        outputStream.close();
        System.out.println("response : " + responseHtml.getAbsolutePath());
        String md5 = GenerateTestFile.md5(responseHtml);
        if (md5.equals(htmlMd5)) {
            firstClientSuccess = true;
        }
        responseHtml.delete();
        // Counted down only after a normal return; an exception earlier in this method propagates
        // and skips it.
        countDownLatch.countDown();
    }

    private void startTestClientSecond(final CountDownLatch countDownLatch) throws IOException {
        HttpClient httpClient = HttpClientBuilder.create().build();
        HttpGet httpUriRequest = new HttpGet("http://127.0.0.1:45678/second/index.html?a=222&b=hello&c=world");
        HttpResponse httpResponse = httpClient.execute(httpUriRequest);
        File responseHtml = File.createTempFile("response", ".html");
        FileOutputStream outputStream = new FileOutputStream(responseHtml);
        httpResponse.getEntity().writeTo(outputStream);
        outputStream.close();
        System.out.println("response : " + responseHtml.getAbsolutePath());
        String md5 = GenerateTestFile.md5(responseHtml);
        if (md5.equals(htmlMd5)) {
            secondClientSuccess = true;
        }
        responseHtml.delete();
        countDownLatch.countDown();
    }

    private Server startTestServerFirst(final CountDownLatch countDownLatch) throws Exception {
        Server server = new Server(12345);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String s, Request request, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException, ServletException {
                firstServerSuccess = false;
                // s is the target path Jetty hands to the handler, after the agent's rewrite and
                // without the query string.
                if (s.equals("/hello/index.html")) {
                    String a = httpServletRequest.getParameter("a");
                    String b = httpServletRequest.getParameter("b");
                    String c = httpServletRequest.getParameter("c");
                    if ("222".equals(a) && "hello".equals(b) && "world".equals(c)) {
                        firstServerSuccess = true;
                    }
                }
                // The page is written whether or not the path matched, so the client's MD5 check
                // tests body relaying apart from the path check.
                byte[] bytes = Resources.toByteArray(testHtmlPage.toURI().toURL());
                httpServletResponse.getOutputStream().write(bytes);
                httpServletResponse.getOutputStream().flush();
            }
        });
        server.start();
        return server;
    }

    private Server startTestServerSecond(final CountDownLatch countDownLatch) throws Exception {
        Server server = new Server(12346);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String s, Request request, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException, ServletException {
                // Same steps as the first handler, but for port 12346 and the "/world" path.
                secondServerSuccess = false;
                if (s.equals("/world/index.html")) {
                    String a = httpServletRequest.getParameter("a");
                    String b = httpServletRequest.getParameter("b");
                    String c = httpServletRequest.getParameter("c");
                    if ("222".equals(a) && "hello".equals(b) && "world".equals(c)) {
                        secondServerSuccess = true;
                    }
                }
                byte[] bytes = Resources.toByteArray(testHtmlPage.toURI().toURL());
                httpServletResponse.getOutputStream().write(bytes);
                httpServletResponse.getOutputStream().flush();
            }
        });
        server.start();
        return server;
    }

    /**
     * Must run before any request reaches a handler, since the handlers read testHtmlPage and the
     * clients compare against htmlMd5.
     */
    private void generateTestHtmlPage() throws IOException {
        testHtmlPage = GenerateTestFile.generateHtml();
        htmlMd5 = GenerateTestFile.md5(testHtmlPage);
        System.out.println("生成测试页面:" + testHtmlPage.getAbsolutePath());
        System.out.println("测试页面md5:" + htmlMd5);
    }

}
