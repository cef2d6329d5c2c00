/*
 * Extends PassivePorts so that an empty port set means passive ports are not restricted: reserving
 * returns 0, which lets the system pick the port, and releasing does nothing. With a non-empty
 * set, both calls defer to the parent.
 */
package com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex.ftpServerMina;

import java.util.Set;

import org.apache.ftpserver.impl.PassivePorts;

public class MyPassivePorts extends PassivePorts {

    private boolean unlimited;

    public MyPassivePorts(Set<Integer> ports, boolean ipCheck) {
        super(ports, ipCheck);
        // Fixed at construction: a set passed in empty keeps unlimited mode for the object's whole
        // life.
        unlimited = ports.isEmpty();
    }

    @Override
    public synchronized int reserveNextPort() {
        if(unlimited){
            //不限制被动端口时返回0，由系统自由分配端口
            return 0;
        }
        return super.reserveNextPort();
    }

    @Override
    public synchronized void releasePort(int port) {
        if(unlimited){
            //不限制被动端口时无需释放
            return;
        }
        super.releasePort(port);
    }
}
