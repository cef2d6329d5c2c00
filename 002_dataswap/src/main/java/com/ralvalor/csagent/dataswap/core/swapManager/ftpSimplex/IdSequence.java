/*
 * Produces file names "x1", "x2" and so on, per instance.
 */
package com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex;

public class IdSequence {
    public static final String PREFIX = "x";
    private long sequence;

    public String nextId() {
        return PREFIX + (++sequence);
    }
}
