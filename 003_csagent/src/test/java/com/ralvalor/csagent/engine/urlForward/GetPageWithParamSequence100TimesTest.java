/*
 * Sends 100 GETs with a query string through the agent, one after another. It checks that each is
 * forwarded with its path and parameters intact and returns the generated page unchanged. test1
 * maps /hehe on port 45678 to /test on a Jetty server at port 12345, then calls startTestClient
 * LIMIT times on the test thread. The handler and the client each increment a plain int counter on
 * success, and both must equal LIMIT at the end.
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
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * 客户端顺序多次请求资源服务器中带有参数的页面
 */
public class GetPageWithParamSequence100TimesTest {

	private File testHtmlPage;
	private String htmlMd5;
	/**
	 * Incremented on a Jetty thread; the test thread reads it only after jettyServer.stop() has
	 * returned.
	 */
	private int serverSuccess = 0;
	private int clientSuccess = 0;

	/**
	 * Number of sequential requests, the latch count and the expected value of both counters.
	 */
	public static final int LIMIT = 100;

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

		root = (Logger) LoggerFactory.getLogger("com.ralvalor");
		root.setLevel(Level.DEBUG);

		generateTestHtmlPage();
		// Each call counts down once, and since the calls are synchronous the latch is normally at
		// zero when await is reached.
		final CountDownLatch countDownLatch = new CountDownLatch(LIMIT);

		AgentMeta agentMeta1 = new AgentMeta("1", 2, false, 45678,
				"/hehe", "http://127.0.0.1", 12345, "/test", false);
		agentTools.getClientEngine().addAgent(agentMeta1);

		Server jettyServer = startTestServer(countDownLatch);
		for (int i = 0; i < LIMIT; i++) {
			// Each call finishes its request before the next starts, so only one request is in
			// flight at a time; an IOException ends the loop and the test.
			startTestClient(countDownLatch);
		}

		try {
			countDownLatch.await(5, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Runs only when every client call returned normally.
		jettyServer.stop();
		agentTools.getClientEngine().removeAgent("1");
		testHtmlPage.delete();

		MatcherAssert.assertThat(serverSuccess, Matchers.is(LIMIT));
		MatcherAssert.assertThat(clientSuccess, Matchers.is(LIMIT));
	}

	private void startTestClient(final CountDownLatch countDownLatch) throws IOException {
		HttpClient httpClient = HttpClientBuilder.create().build();
		// Expected to reach the server as /test/index.html with a=222, b=hello and c=world.
		HttpGet httpUriRequest = new HttpGet("http://127.0.0.1:45678/hehe/index.html?a=222&b=hello&c=world");
		HttpResponse httpResponse = httpClient.execute(httpUriRequest);
		File responseHtml = File.createTempFile("response", ".html");
		FileOutputStream outputStream = new FileOutputStream(responseHtml);
		httpResponse.getEntity().writeTo(outputStream);
		outputStream.close();
		System.out.println("response : " + responseHtml.getAbsolutePath());
		String md5 = GenerateTestFile.md5(responseHtml);
		// Equal MD5 values mean the body arrived exactly as generated.
		if (md5.equals(htmlMd5)) {
			clientSuccess ++;
		}
		responseHtml.delete();
		countDownLatch.countDown();
	}

	private Server startTestServer(final CountDownLatch countDownLatch) throws Exception {
		Server server = new Server(12345);
		server.setHandler(new AbstractHandler() {
			@Override
			public void handle(String s, Request request, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException, ServletException {
				if(s.equals("/test/index.html")) {
					String a = httpServletRequest.getParameter("a");
					String b = httpServletRequest.getParameter("b");
					String c = httpServletRequest.getParameter("c");
					if("222".equals(a) && "hello".equals(b) && "world".equals(c)) {
						serverSuccess++;
					}
				}
				// Read from disk per request and sent regardless of the path check, so the two
				// counters test forwarding and relaying separately.
				byte[] bytes = Resources.toByteArray(testHtmlPage.toURI().toURL());
				httpServletResponse.getOutputStream().write(bytes);
				httpServletResponse.getOutputStream().flush();
			}
		});
		server.start();
		return server;
	}

	private void generateTestHtmlPage() throws IOException {
		testHtmlPage = GenerateTestFile.generateHtml();
		htmlMd5 = GenerateTestFile.md5(testHtmlPage);
		System.out.println("生成测试页面:" + testHtmlPage.getAbsolutePath());
		System.out.println("测试页面md5:" + htmlMd5);
	}
}
