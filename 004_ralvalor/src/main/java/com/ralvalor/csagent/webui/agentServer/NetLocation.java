package com.ralvalor.csagent.webui.agentServer;

/**
 * 网络位置参数接口
 */
public interface NetLocation {
	
	/**内网*/
	int INTRANET = 1;
	
	/**横向交换*/
	int SWITCH_IN = 2;

}
