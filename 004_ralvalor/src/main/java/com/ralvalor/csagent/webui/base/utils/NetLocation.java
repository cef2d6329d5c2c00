/*
 * Integer codes for network location: intranet or inside the network gate.
 */
package com.ralvalor.csagent.webui.base.utils;

public interface NetLocation {
	
	public static final int INTRANET = 1; 	// 内网
	public static final int SWITCH_IN = 2; 	// 网闸内
	
}
