/*
 * Port bands as inclusive Guava ranges that meet without overlap: 11000–11029, 11030–11099 and
 * 11100–65535. Both default proxy ports, 11010 and 11008, lie in CS_SELF.
 */
package com.ralvalor.csagent.agentServer;

import com.google.common.collect.Range;

public class PortRangeUtils {
	public static final Range<Integer> CS_SELF = Range.closed(11000, 11029);
	
	public static final Range<Integer> CS_INNER = Range.closed(11030, 11099);
	
	public static final Range<Integer> CS_OUT = Range.closed(11100, 65535);
	
	public static final int SELF_SOCKS_PROXY_PORT = 11010;
	
	public static final int SELF_HTTP_PROXY_PORT = 11008;

}
