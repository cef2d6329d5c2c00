/*
 * Sends 100 concurrent GETs with a query string through the agent to one local Jetty server and
 * counts how many arrive and come back intact. test1 registers one mapping, starts the server and
 * submits LIMIT client tasks to a 20-thread pool created in beforeClass. The server handler
 * increments serverSuccess when the forwarded path and parameters match. Each client increments
 * clientSuccess when its body's MD5 equals the page's MD5, and both counters must reach LIMIT.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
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
 * 客户端并发多次请求资源服务器中带有参数的页面
 */
public class GetPageWithParamParallel100TimesTest {

	private File testHtmlPage;
	private String htmlMd5;
	/**
	 * Atomic because the handler runs on Jetty threads and the clients on pool threads, so
	 * increments can happen at the same time.
	 */
	private AtomicInteger serverSuccess = new AtomicInteger();
	private AtomicInteger clientSuccess = new AtomicInteger();

	/**
	 * Sets the number of client tasks, the latch count and the value both counters are asserted
	 * against.
	 */
	public static final int LIMIT = 100;

	private static CSAgentTools agentTools;
	private static ExecutorService executorService;

	@BeforeClass
	public static void beforeClass() throws Exception {
		Logger root = (Logger) LoggerFactory.getLogger("ROOT");
		root.setLevel(Level.INFO);
		agentTools = new CSAgentTools();
		agentTools.startCSAgent();
		// Twenty threads for 100 tasks, so at most 20 requests are in flight at once and the rest
		// wait in the queue.
		executorService = Executors.newFixedThreadPool(20);
	}

	@AfterClass
	public static void afterClass() {
		agentTools.stopCSAgent();
		// shutdownNow interrupts any client task still running when the class finishes.
		executorService.shutdownNow();
	}

	@Test
	public void test1() throws Exception {
		Logger root = (Logger) LoggerFactory.getLogger("org");
		root.setLevel(Level.INFO);

		root = (Logger) LoggerFactory.getLogger("com.ralvalor");
		root.setLevel(Level.DEBUG);

		generateTestHtmlPage();
		final CountDownLatch countDownLatch = new CountDownLatch(LIMIT);

		// The test expects /hehe on port 45678 to reach the server on port 12345 under /test. For
		// example, /hehe/index.html?a=222&b=hello&c=world should arrive as /test/index.html with
		// the same three parameters.
		AgentMeta agentMeta1 = new AgentMeta("1", 2, false, 45678,
				"/hehe", "http://127.0.0.1", 12345, "/test", false);
		agentTools.getClientEngine().addAgent(agentMeta1);

		Server jettyServer = startTestServer(countDownLatch);
		for (int i = 0; i < LIMIT; i++) {
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					try {
						startTestClient(countDownLatch);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		}

		try {
			// Blocks until every task has counted down or five minutes pass; the boolean result is
			// not checked.
			countDownLatch.await(5, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		jettyServer.stop();
		agentTools.getClientEngine().removeAgent("1");
		testHtmlPage.delete();

		MatcherAssert.assertThat(serverSuccess.get(), Matchers.is(LIMIT));
		MatcherAssert.assertThat(clientSuccess.get(), Matchers.is(LIMIT));
	}


	private void startTestClient(final CountDownLatch countDownLatch) throws IOException {
		// Each task builds and closes its own client, so no connection is shared between threads.
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
			HttpGet httpUriRequest = new HttpGet("http://127.0.0.1:45678/hehe/index.html?a=222&b=hello&c=world");
			HttpResponse httpResponse = httpClient.execute(httpUriRequest);
			File responseHtml = File.createTempFile("response", ".html");
			FileOutputStream outputStream = new FileOutputStream(responseHtml);
			httpResponse.getEntity().writeTo(outputStream);
			outputStream.close();
			System.out.println("response : " + responseHtml.getAbsolutePath());
			String md5 = GenerateTestFile.md5(responseHtml);
			if (md5.equals(htmlMd5)) {
				clientSuccess.incrementAndGet();
			}
			responseHtml.delete();
			countDownLatch.countDown();
		}
	}

	private Server startTestServer(final CountDownLatch countDownLatch) throws Exception {
		Server server = new Server(12345);
		server.setHandler(new AbstractHandler() {
			@Override
			public void handle(String s, Request request, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
					throws IOException, ServletException {
				if (s.equals("/test/index.html")) {
					String a = httpServletRequest.getParameter("a");
					String b = httpServletRequest.getParameter("b");
					String c = httpServletRequest.getParameter("c");
					if ("222".equals(a) && "hello".equals(b) && "world".equals(c)) {
						// A counter rather than a flag, so reaching 100 shows that every forwarded
						// request kept its path and parameters.
						serverSuccess.incrementAndGet();
					}
				}
				// Sent for every request, matching or not, so clientSuccess measures body relaying
				// on its own.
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
