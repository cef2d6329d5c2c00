/*
 * Adds nothing to BlackWhiteIp; most ICSDao black/white list methods exchange this type.
 */
package com.ralvalor.csagent.agentServer.bean;

import com.ralvalor.csagent.agentServer.entity.BlackWhiteIp;

public class BlackWhiteIpBean extends BlackWhiteIp {
}
