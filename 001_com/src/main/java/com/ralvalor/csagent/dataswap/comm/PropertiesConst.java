/*
 * Property keys for the data-swap layer, with static readers that parse each value from a
 * Properties object. When a key is missing, each reader falls back to a fixed default.
 */
package com.ralvalor.csagent.dataswap.comm;

import java.util.Properties;

public abstract class PropertiesConst {

	public static String SWAP_HTTP_KEEP_ALIVE = "swap.http.keepAlive";

	public static String SWAP_HTTP_DATA_COUNT_MAX = "swap.http.dataCountMax";

	/** 请求时间间隔 */
	public static String SWAP_HTTP_REQUEST_INTERVAL = "swap.http.requestInterval";

	/** 监听服务-server端处理线程池大小 */
	public static String SWAP_LISTEN_THREAD_SIZE = "swap.listen.threadSize";

	public static int getDefaultListenThreadSize(Properties properties) {
		// A missing key yields 0. A present but non-numeric value makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(properties.getProperty(SWAP_LISTEN_THREAD_SIZE, "0"));
	}

	public static int getDefaultDataCountMax(Properties properties) {
		return Integer.parseInt(properties.getProperty(SWAP_HTTP_DATA_COUNT_MAX, "200"));
	}

	public static int getDefaultRequestInterval(Properties properties) {
		return Integer.parseInt(properties.getProperty(SWAP_HTTP_REQUEST_INTERVAL, "10"));
	}

	public static boolean getDefaultKeepAlive(Properties properties) {
		// parseBoolean returns false for any value other than a case-insensitive "true".
		return Boolean.parseBoolean(properties.getProperty(SWAP_HTTP_KEEP_ALIVE, "true"));
	}

}
