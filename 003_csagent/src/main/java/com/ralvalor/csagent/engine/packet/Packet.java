package com.ralvalor.csagent.engine.packet;

import java.io.Serializable;

/**
 * 路由数据包基类，经数据交换以Java序列化传输
 */
public class Packet implements Serializable {

	/**
	 * true: the packet stays in this process and goes to this engine's own side; false: it
	 * crosses the swap.
	 */
	private boolean local;

	public Packet() {
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}
}
