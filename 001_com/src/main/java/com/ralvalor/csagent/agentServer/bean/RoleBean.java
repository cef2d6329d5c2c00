/*
 * Adds nothing to Role; ICSDao role queries take and return this type.
 */
package com.ralvalor.csagent.agentServer.bean;

import com.ralvalor.csagent.agentServer.entity.Role;

public class RoleBean extends Role {
}
