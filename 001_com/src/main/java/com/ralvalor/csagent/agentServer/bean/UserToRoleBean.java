/*
 * Adds nothing to UserToRole; ICSDao user-role link methods exchange this type.
 */
package com.ralvalor.csagent.agentServer.bean;

import com.ralvalor.csagent.agentServer.entity.UserToRole;

public class UserToRoleBean extends UserToRole {
}
