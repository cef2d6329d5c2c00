/*
 * Checks that a URL-encoded form post passes through the agent with its parameters intact. The
 * test registers an agent so that a post to port 45678 under /hehe should reach a local Jetty
 * server on port 12345 under /test. The client sends three fields. The server reads them as
 * ordinary request parameters and sets a flag only if all three match. The client sets its own
 * flag when the forwarded reply reads "success", and the test asserts both flags once the server
 * is stopped and the agent removed.
 */
package com.ralvalor.csagent.engine.urlForward;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.google.common.base.Charsets;
import com.ralvalor.csagent.engine.AgentMeta;
import com.ralvalor.csagent.engine.utils.CSAgentTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class PostFormWithoutFileTest {

    /**
     * Written by the Jetty handler thread and read by the test thread after the server stops; it
     * is reset on each request.
     */
    private boolean serverSuccess = false;
    private boolean clientSuccess = false;

    private static CSAgentTools agentTools;
    /**
     * Starts one agent for the whole class; afterClass stops it, so each test must remove any
     * agent it adds.
     */
    @BeforeClass
    public static void beforeClass() throws Exception{
        Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        root.setLevel(Level.INFO);
        agentTools = new CSAgentTools();
        agentTools.startCSAgent();
    }
    @AfterClass
    public static void afterClass(){
        agentTools.stopCSAgent();
    }

    @Test
    public void test1() throws Exception{
        Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        root.setLevel(Level.INFO);
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // Added under id "1" and removed by that id in finally; the port and path pairs must match
        // the client URL and the server setup.
        agentTools.getClientEngine().addAgent(new AgentMeta("1",2,false,45678,"/hehe","http://127.0.0.1",12345,"/test",false));
        Server jettyServer = startTestServer(countDownLatch);
        try {
            startTestClient(countDownLatch);
            // Because startTestClient blocks until the reply arrives and counts down itself, this
            // await returns at once unless the client call fails.
            countDownLatch.await(1,TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            jettyServer.stop();
            agentTools.getClientEngine().removeAgent("1");
        }
        Assert.assertTrue(this.serverSuccess);
        Assert.assertTrue(this.clientSuccess);

    }

    /**
     * Blocks until the forwarded reply is read, then counts the latch down; an exception from
     * execute skips the countdown and propagates to test1.
     */
    private void startTestClient(CountDownLatch countDownLatch) throws IOException {
        // try-with-resources closes the client and its connections even if execute or reading the
        // body throws.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpPost httpUriRequest = new HttpPost("http://127.0.0.1:45678/hehe/post.do");
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("a", "222"));
            nameValuePairs.add(new BasicNameValuePair("b", "hello"));
            nameValuePairs.add(new BasicNameValuePair("c", "world"));
            // Encoded as UTF-8, so the server sees a, b and c as form parameters in a URL-encoded
            // body.
            httpUriRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, Charsets.UTF_8));
            HttpResponse httpResponse = httpClient.execute(httpUriRequest);
            System.out.println("### Test client post request over!!!!");
            String result = EntityUtils.toString(httpResponse.getEntity(), Charsets.UTF_8);
            if("success".equals(result)){
                this.clientSuccess = true;
            }
            System.out.println("### Test client receive response over!!!!");
            // Reached only after the body has been read, so clientSuccess is already set when
            // test1 wakes.
            countDownLatch.countDown();
        }
    }

    private Server startTestServer(CountDownLatch countDownLatch) throws Exception{
        Server server = new Server(12345);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
                System.out.println("### Test server receive request !!!! " + target);
                // Reset first so a request to another path, or a later request, cannot leave a
                // stale true from an earlier match.
                serverSuccess = false;
                if(target.equals("/test/post.do")){
                    // Form parameters from the URL-encoded body are read here; a missing field
                    // gives null and fails the exact match below.
                    String a = request.getParameter("a");
                    String b = request.getParameter("b");
                    String c = request.getParameter("c");
                    if("222".equals(a) && "hello".equals(b) && "world".equals(c)){
                        serverSuccess = true;
                    }
                }
                // The handler writes "success" whatever the check found, so only serverSuccess
                // shows whether the parameters arrived intact.
                response.getWriter().write("success");
                response.getWriter().flush();
            }
        });
        server.start();
        System.out.println("### Test server started!!!!");
        return server;
    }
}
