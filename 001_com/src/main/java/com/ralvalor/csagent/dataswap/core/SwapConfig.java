/*
 * Mutable settings for one swap link: address, port, client or server mode, communication type and
 * extra properties. SwapManager reads the properties when it is constructed, and
 * SwapManagerFactory picks the manager class from the mode.
 */
package com.ralvalor.csagent.dataswap.core;

import java.util.Properties;

public class SwapConfig {
	/**
	 * 0 is also the int default, so communicationType equals this constant unless it is set
	 * otherwise.
	 */
	public static final int COMMUNICATION_TYPE_NETTY4_HTTP = 0;

	private String ip;
	private int port;
	private SwapManager.Mode managerMode;
	private int communicationType;
	private Properties properties;

	public int getCommunicationType() {
		return communicationType;
	}

	public void setCommunicationType(int communicationType) {
		this.communicationType = communicationType;
	}

	/**
	 * @return the properties
	 */
	public Properties getProperties() {
		// Lazily creates an empty Properties, so callers never get null, even after
		// setProperties(null).
		if (properties == null) {
			properties = new Properties();
		}
		return properties;
	}

	/**
	 * @return the ip
	 */
	public String getIp() {
		return ip;
	}

	/**
	 * @param ip
	 *            the ip to set
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	public SwapManager.Mode getManagerMode() {
		return managerMode;
	}

	public void setManagerMode(SwapManager.Mode managerMode) {
		this.managerMode = managerMode;
	}

	/**
	 * @param properties
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

}
