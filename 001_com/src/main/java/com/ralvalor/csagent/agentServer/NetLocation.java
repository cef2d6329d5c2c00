package com.ralvalor.csagent.agentServer;

/**
 * Integer location codes: 1 for the intranet side, 2 for the exchange zone.
 */
public interface NetLocation {
	/**内网（网闸的内端、网络出口的内端）*/
	int INTRANET = 1;
	/**交换区（网闸、网络出口）*/
	int SWITCH_IN = 2;
}
