package com.ralvalor.csagent.engine.packet;

/**
 * 建立连接请求：后端按host和port发起连接
 *
 */
public class ConnectBegin extends ChannelPacket {

	/**
	 * 1 TCP转发，2 URL转发，3 HTTP代理，4 SOCKS
	 */
	private final int agentType;

	private String host;

	private Integer port;

	public ConnectBegin(String channelId, int agentType) {
		super(channelId);
		this.agentType = agentType;
	}

	public int getAgentType() {
		return agentType;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
