package com.ralvalor.csagent.engine.consts;

/**
 * Callback per chunk read; complete marks the final chunk.
 */
public interface IReadListener {

	/**
	 * 读到数据
	 * @param data
	 * @param complete 是否读到末尾，即数据发送完毕
	 */
	void onRead(Object data, boolean complete);
}
