package com.ralvalor.csagent.engine.utils;

import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.engine.CSEngine;

import io.netty.util.concurrent.Future;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * 启动停止csagent辅助工具类
 */
public class CSAgentTools {

	private CSEngine clientEngine;
	private CSEngine serverEngine;
	public final static int type = 1;

	public void startCSAgent() throws Exception {
		// Both engines are started before either is awaited, so they come up concurrently. The
		// server is awaited first, and if its sync throws, the client future is never waited on.
		Future futureServer = getServerEngine().startup();
		Future futureClient = getClientEngine().startup();

		futureServer.sync();
		futureClient.sync();
		System.out.println("start csagent ########");
	}

	private void configHttpDuplexClient(SwapConfig p) {
		p.setCommunicationType(SwapConfig.COMMUNICATION_TYPE_HTTP_DUPLEX);
		p.setManagerMode(SwapManager.Mode.Client);
		p.setDestHost("127.0.0.1");
		p.setDestPort(11000);
	}

	/**
	 * With default properties this mirrors configFtpSimplexSecond: this side listens on 11021 and
	 * sends to 10021 as ftpOne, and the other side listens on 10021 and sends to 11021 as ftpTwo.
	 */
	private void configFtpSimplexFirst(SwapConfig p) {
		p.setCommunicationType(SwapConfig.COMMUNICATION_TYPE_FTP_SIMPLEX);
		// Both FTP configs read the same property names, so one -D value changes both engines in a
		// JVM and breaks the default pairing. A non-numeric port makes parseInt throw
		// NumberFormatException.
		p.setDestHost(System.getProperty("host", "127.0.0.1"));
		p.setDestPort(Integer.parseInt(System.getProperty("port", "10021")));
		p.setDestUsername(System.getProperty("user", "ftpOne"));
		p.setDestPassword(System.getProperty("pass", "ftpOne"));
		p.setLocalPort(Integer.parseInt(System.getProperty("local", "11021")));
		p.setLocalAccounts(Collections.singletonMap(System.getProperty("localUser", "ftpTwo"),
				System.getProperty("localPass", "ftpTwo")));
	}

	private void configFtpSimplexSecond(SwapConfig p) {
		p.setCommunicationType(SwapConfig.COMMUNICATION_TYPE_FTP_SIMPLEX);
		p.setDestHost(System.getProperty("host", "127.0.0.1"));
		p.setDestPort(Integer.parseInt(System.getProperty("port", "11021")));
		p.setDestUsername(System.getProperty("user", "ftpTwo"));
		p.setDestPassword(System.getProperty("pass", "ftpTwo"));
		p.setLocalPort(Integer.parseInt(System.getProperty("local", "10021")));
		p.setLocalAccounts(Collections.singletonMap(System.getProperty("localUser", "ftpOne"), System.getProperty(
				"localPass", "ftpOne")));
	}

	private void configHttpDuplexServer(SwapConfig p) {
		p.setCommunicationType(SwapConfig.COMMUNICATION_TYPE_HTTP_DUPLEX);
		p.setManagerMode(SwapManager.Mode.Server);
		p.setLocalPort(11000);
	}

	public CSEngine getClientEngine() {
		// The engine is created and configured on the first call only; later calls return the same
		// engine without reapplying config.
		if (null == clientEngine) {
			clientEngine = new CSEngine();
			SwapConfig sc = clientEngine.getSwapConfig();
			this.configFtpSimplexFirst(sc);// 单工
			return clientEngine;
		} else {
			return clientEngine;
		}
	}

	public CSEngine getServerEngine() {
		if (null == serverEngine) {
			serverEngine = new CSEngine();
			SwapConfig sc = serverEngine.getSwapConfig();
			this.configFtpSimplexSecond(sc);
			return serverEngine;
		} else
			return serverEngine;
	}

	public void stopCSAgent() {
		// Both fields stay null until the getters or startCSAgent have run.
		clientEngine.shutdown();
		serverEngine.shutdown();
	}

	@SuppressWarnings("unused")
	private void waitSwapConnect() {
		int limit = 10;
		while (limit-- > 0 && !clientEngine.getSwapStatus().getConnected()) {
			try {
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
