/*
 * Carries a byte payload for one channel, with a UDP flag fixed at construction and a mutable last
 * flag; data and last stay null and false until set.
 */
package com.ralvalor.csagent.engine.packet;

public class DataPacket extends ChannelPacket {
	
	private boolean last;
	
	private final boolean isUdp;

	public boolean isLast() {
		return last;
	}

	public void setLast(boolean last) {
		this.last = last;
	}

	/**
	 * 
	 * TCP数据帧
	 *
	 */
	public DataPacket(String channelName) {
        // The one-argument form always builds a TCP frame, with isUdp false.
        this(channelName, false);
    }
	
	public DataPacket(String channelName, boolean isUdp) {
		super(channelName);
		this.isUdp = isUdp;
	}

	private byte[] data;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public boolean isUdp() {
		return isUdp;
	}

}
