package com.ralvalor.csagent.dataswap.comm;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;

/**
 * 序列化方式
 */
public abstract class SwapSerializable {

	public abstract byte[] serialize(Serializable obj);

	public abstract Serializable deserialize(byte[] data, Class<? extends Serializable> clazz);

	protected static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}
}
