/*
 * Static serialize and deserialize helpers that route every call through one shared
 * JavaSerializable instance.
 */
package com.ralvalor.csagent.dataswap.comm;

import com.ralvalor.csagent.dataswap.comm.serialize.JavaSerializable;

import java.io.Serializable;

public class TransferUtils {

	private static final SwapSerializable SERIALIZABLE = new JavaSerializable();

	public static byte[] serialize(Serializable obj) {
		return SERIALIZABLE.serialize(obj);
	}

	public static <T extends Serializable> T deserialize(byte[] data, Class<T> clazz) {
		return (T) SERIALIZABLE.deserialize(data, clazz);
	}

}
