/*
 * Static access to one shared Properties object through typed getters with fallbacks.
 * setProperties must be called first, since every getter reads the field directly and a null field
 * throws NullPointerException.
 */
package com.ralvalor.csagent.agentServer;

import java.util.Properties;

import org.springframework.util.StringUtils;

public class SystemPropertisConfig {

	private static Properties properties;

	public static void setProperties(Properties properties) {
		SystemPropertisConfig.properties = properties;
	}
	
	private static int swapServerPort = 8088;
	
	/**
	 * Falls back to swapServerIp only when the key is absent. Unlike getInt, an empty value is
	 * returned as is.
	 */
	public static String getSwapServerIp() {
		return get("swap.server.ip", swapServerIp);
	}
	
	private static  String swapServerIp = "127.0.0.1";

	public static int getSwapServerPort() {
		return getInt("swap.server.port", swapServerPort);
	}
	
	/**
	 * swap模式：0表示客户端，1表示服务器
	 * @return
	 */
	public static int getSwapMode(){
		// Returns -1 when the key is unset, a value AgentServer.startup rejects.
		return getInt("swap.mode", -1);
	}
	
	public static int getAgentStartListen(){
		return getInt("agent.startListen", -1);
	}
	
	public static int getMaxTimeout() {
		return getInt("agent.maxTimeout", maxTimeout);
	}
	
	public static int getMaxIdleSeconds() {
		return getInt("agent.maxIdleSeconds", maxIdleSeconds);
	}
	
	public static int getPageSize() {
		return getInt("pageSize", 20);
	}
	
	private static String version = "1.0";
	
	private static Integer maxTimeout = 30000;
	private static  Integer maxIdleSeconds = 60;
	
	public static  String getVersion() {
		String val = get("version");
		// Both an absent and an empty value fall back to 1.0.
		if(val == null || "".equals(val)) {
			return version;
		}
		return val;
	}
	
	public static String get(String key) {
		return properties.getProperty(key);
	}
	
	/**
	 * 返回系统参数
	 * @param key
	 * @return
	 */
	public static String get(String key, String def) {
		return properties.getProperty(key, def);
	}
	
	/**
	 * 返回系统参数
	 * @param key
	 * @return
	 */
	public static Integer getInt(String key) {
		
		// Returns null when the key is unset or blank.
		return getInt(key, null);
	}
	
	/**
	 * 返回系统参数
	 * @param key
	 * @return
	 */
	public static Integer getInt(String key, Integer def) {
		// Blank or whitespace-only text counts as unset and yields def. Otherwise the text must be
		// a plain decimal integer: "8090" gives 8090, while " 8090" throws NumberFormatException.
		String val = properties.getProperty(key);
		if(StringUtils.hasText(val)) {
			return Integer.parseInt(val);
		}
		return def;
	}


	public static Integer getAgentSocksPort(){
		return getInt("agent.socks.port", PortRangeUtils.SELF_SOCKS_PROXY_PORT);
	}
	
	public static Integer getAgentHttpProxyPort(){
		return getInt("agent.httpProxy.port", PortRangeUtils.SELF_HTTP_PROXY_PORT);
	}
	
}
