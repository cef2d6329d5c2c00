package com.ralvalor.csagent.engine.consts;

/**
 * packet 源头
 */
public enum PacketSource {
	/**
	 * 前端
	 */
	Frontend,

	/**
	 * 后端
	 */
	Backend
}
