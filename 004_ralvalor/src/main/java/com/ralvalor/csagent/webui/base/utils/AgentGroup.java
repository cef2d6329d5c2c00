/*
 * Integer codes for proxy agent groups: system, custom and PRS.
 */
package com.ralvalor.csagent.webui.base.utils;

public class AgentGroup {	
	
	// 代理分组
	public static final int SYSTEM = 1;
	public static final int CUSTOM = 2;
	public static final int PRS = 3;
	
}
