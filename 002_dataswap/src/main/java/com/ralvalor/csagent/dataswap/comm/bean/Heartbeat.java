package com.ralvalor.csagent.dataswap.comm.bean;

import java.io.Serializable;

/**
 * The constructor is private, so REQ and RESP are the only instances made here; a deserialized
 * copy is a new object, so compare by getType.
 */
public class Heartbeat implements Serializable {

    public static final byte TYPE_REQ = 0;
    public static final byte TYPE_RESP = 1;
    private byte type;

    public static final Heartbeat REQ = new Heartbeat(TYPE_REQ);
    public static final Heartbeat RESP = new Heartbeat(TYPE_RESP);

    private Heartbeat(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }
}
