/*
 * A Packet tagged with a channel id fixed at construction and a mutable PacketSource, which stays
 * null until setSource is called.
 */
package com.ralvalor.csagent.engine.packet;

import com.ralvalor.csagent.engine.consts.PacketSource;

public class ChannelPacket extends Packet {
	
	private String channelId;
	
	private PacketSource source;
	
	public PacketSource getSource() {
		return source;
	}

	public void setSource(PacketSource source) {
		this.source = source;
	}

	public ChannelPacket(String channelId) {
		super();
		this.channelId = channelId;
	}

	public String getChannelId() {
		return channelId;
	}

}
