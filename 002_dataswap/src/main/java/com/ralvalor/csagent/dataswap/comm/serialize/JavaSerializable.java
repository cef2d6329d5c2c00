/*
 * Java built-in object serialization over in-memory byte arrays. serialize writes one object with
 * ObjectOutputStream and returns the bytes, and deserialize reads one object back.
 */
package com.ralvalor.csagent.dataswap.comm.serialize;

import com.ralvalor.csagent.dataswap.comm.SwapSerializable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * <p>
 * java自带序列化
 * 
 */
public class JavaSerializable extends SwapSerializable {

	@Override
	public byte[] serialize(Serializable obj) {
		ByteArrayOutputStream arryOut = null;
		ObjectOutputStream out = null;
		try {
			arryOut = new ByteArrayOutputStream();
			out = new ObjectOutputStream(arryOut);
			out.writeObject(obj);
			// Flushing before toByteArray pushes buffered object data into the byte array, so the
			// returned bytes are complete.
			out.flush();
			out.close();
			byte[] bytes = arryOut.toByteArray();
			arryOut.close();
			return bytes;

		} catch (IOException e) {
			// On an I/O error the stack trace is printed and the method returns an empty array
			// instead of throwing.
			e.printStackTrace();
		} finally {
			closeQuietly(arryOut);
			closeQuietly(out);
		}
		return new byte[0];
	}

	@Override
	public Serializable deserialize(byte[] data, Class<? extends Serializable> clazz) {
		ByteArrayInputStream arrayInputStream = null;
		ObjectInputStream objectInputStream = null;
		try {
			arrayInputStream = new ByteArrayInputStream(data);
			objectInputStream = new ObjectInputStream(arrayInputStream);
			return (Serializable) objectInputStream.readObject();
		} catch (IOException e) {
			// Read errors and unknown classes are printed, and the method returns null, so callers
			// must handle a null result.
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(arrayInputStream);
			closeQuietly(objectInputStream);
		}
		return null;
	}

}
