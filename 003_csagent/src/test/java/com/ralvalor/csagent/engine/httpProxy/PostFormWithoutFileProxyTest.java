/*
 * Checks that a plain application/x-www-form-urlencoded POST with three fields passes through the
 * local agent, used as an HTTP proxy, to an embedded Jetty server. The test registers agent "1"
 * with 45678, the client's proxy port, and starts the server on 12345. It then posts synchronously
 * and waits on a latch that the client counts down after reading the response. The handler sets
 * serverSuccess when all three parameters match. The client sets clientSuccess when the body reads
 * "success", and both are asserted after cleanup.
 */
package com.ralvalor.csagent.engine.httpProxy;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.google.common.base.Charsets;
import com.ralvalor.csagent.engine.AgentMeta;
import com.ralvalor.csagent.engine.utils.CSAgentTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpHost;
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

/**
 * 测试代理客户端向服务器提交表单,这种情况是不使用文件和二进制提交,只是纯普通的表单提交
 * 以application/x-www-form-urlencoded格式进行提交
 */
public class PostFormWithoutFileProxyTest {
    /**
     * Started once for the class and stopped once after it, so the agent added in test1 is removed
     * in its finally block.
     */
    private static CSAgentTools agentTools;

    /**
     * Set by the Jetty handler thread and reset at the start of each request, so only the last
     * request counts.
     */
    private boolean serverSuccess = false;
    private boolean clientSuccess = false;

    @BeforeClass
    public static void beforeClass() throws Exception {
        agentTools = new CSAgentTools();
        agentTools.startCSAgent();
    }

    @AfterClass
    public static void afterClass(){
        agentTools.stopCSAgent();
    }

    @Test
    public void test1() throws Exception{
        Logger root = (Logger)LoggerFactory.getLogger("ROOT");
        root.setLevel(Level.INFO);

        //计数器,用于知晓何时完成单元测试
        CountDownLatch countDownLatch = new CountDownLatch(1);

        //添加代理
        agentTools.getClientEngine().addAgent(new AgentMeta("1",3,false,45678,false));

        //开始启动测试服务器
        Server jettyServer = startTestServer(countDownLatch);

        // The finally block stops the server and removes the agent even if the client request
        // throws.
        try {
            //开始客户端提交
            startTestClient(countDownLatch);

            //等待客户端与服务端完成
            countDownLatch.await();
        } finally {
            //测试完成,停止测试服务器
            jettyServer.stop();

            //移除代理
            agentTools.getClientEngine().removeAgent("1");
        }

        // execute blocks until the response arrives, so the handler has already set serverSuccess
        // before the latch opens.
        Assert.assertTrue(serverSuccess);
        Assert.assertTrue(clientSuccess);
    }


    /*******************下面是辅助方法*****************************/

    /**
     * 启动一个测试用的http客户端,并设置代理
     * @param countDownLatch
     */
    private void startTestClient(CountDownLatch countDownLatch) throws IOException {
        // try-with-resources closes the client after the latch is counted down; the proxy sends
        // traffic to the agent on 45678 rather than straight to 12345.
        try (CloseableHttpClient httpClient =  HttpClientBuilder.create()
                .setProxy(new HttpHost("127.0.0.1", 45678)).build()) {
            HttpPost httpUriRequest = new HttpPost("http://127.0.0.1:12345/test/post.do");

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("a","222"));
            nameValuePairs.add(new BasicNameValuePair("b","hello"));
            nameValuePairs.add(new BasicNameValuePair("c","world"));
            // Encodes the pairs as a UTF-8 url-encoded body, which the servlet container parses
            // into request parameters.
            httpUriRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, Charsets.UTF_8));

            HttpResponse httpResponse = httpClient.execute(httpUriRequest);
            String result = EntityUtils.toString(httpResponse.getEntity(), Charsets.UTF_8);
            // The handler writes "success" on every path, so this flag proves only the round trip;
            // value checks are in serverSuccess.
            if("success".equals(result)){
                clientSuccess = true;
            }
            // Skipped if execute throws; the exception then leaves test1 before the await.
            countDownLatch.countDown();
        }
    }

    /**
     * 启动一个测试用的http服务,用于测试提交普通表单
     * @param countDownLatch
     */
    private Server startTestServer(CountDownLatch countDownLatch) throws Exception {
        // Port 12345 matches the client's target URL.
        Server server = new Server(12345);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request request, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException, ServletException {
                serverSuccess = false;

                String url = "/test/post.do";
                // Requests to other targets get no parameter check but are still answered with
                // "success".
                if(target.equals(url)){
                    // For a url-encoded POST body, getParameter returns the decoded form values; a
                    // missing name gives null.
                    String a = httpServletRequest.getParameter("a");
                    String b = httpServletRequest.getParameter("b");
                    String c = httpServletRequest.getParameter("c");
                    // Constant-first equals makes a null parameter fail the check instead of
                    // throwing.
                    if("222".equals(a) && "hello".equals(b) && "world".equals(c)){
                        serverSuccess = true;
                    }
                }


                //返回响应给客户端
                httpServletResponse.getWriter().write("success");
                httpServletResponse.getWriter().flush();
            }
        });
        // Binds the port before returning, so the client connects only after the server is
        // listening.
        server.start();

        return server;
    }

}
