/*
 * A channel packet reporting one outcome on its channel. Its type holds one of the byte codes 1 to
 * 5: connect close, failure and success, then write failure and success.
 */
package com.ralvalor.csagent.agentCore.packet;

public class FeedbackPacket extends ChannelPacket {
	
	public final static byte CONNECT_CLOSE = 1;
	
	public final static byte CONNECT_FAILURE = 2;
	
	public final static byte CONNECT_SUCCESS = 3;

    public final static byte WRITE_FAILURE = 4;

    public final static byte WRITE_SUCCESS = 5;

    private final byte type;

	public FeedbackPacket(String channelId, byte type) {
		super(channelId);
		this.type = type;
	}

	public byte getType() {
		return type;
	}
}
