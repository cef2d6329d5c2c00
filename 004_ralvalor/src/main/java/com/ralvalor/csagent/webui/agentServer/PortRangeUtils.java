package com.ralvalor.csagent.webui.agentServer;

import com.google.common.collect.Range;

/**
 * 对于代理端口的管理和分配
 */
public class PortRangeUtils {
	
	/** 云桌面自身使用的代理端口范围*/
	public static final Range<Integer> CS_SELF = Range.closed(11000, 11029);
	
	/** 内网代理端口分配范围*/
	public static final Range<Integer> CS_INNER = Range.closed(11030, 11099);
	
	/** 外网代理端口分配范围*/
	public static final Range<Integer> CS_OUT = Range.closed(11100, 65535);
	
	/** 云桌面自身使用的socks代理端口*/
	public static final int SELF_SOCKS_PROXY_PORT = 11010;
	
	/** 云桌面自身使用的http代理端口*/
	public static final int SELF_HTTP_PROXY_PORT = 11008;

}
