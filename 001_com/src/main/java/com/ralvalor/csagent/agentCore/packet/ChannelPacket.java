/*
 * A packet tagged with the id of the channel it belongs to, fixed at construction, and with a
 * settable source that stays null until setSource is called.
 */
package com.ralvalor.csagent.agentCore.packet;

import com.ralvalor.csagent.agentCore.consts.PacketSource;

public class ChannelPacket extends Packet{
    private String channelId;
    private PacketSource source;

    public PacketSource getSource() {
        return source;
    }

    public void setSource(PacketSource source) {
        this.source = source;
    }

    public ChannelPacket(String channelId) {
		this.channelId = channelId;
	}
	
	public String getChannelId() {
		return channelId;
	}
}
