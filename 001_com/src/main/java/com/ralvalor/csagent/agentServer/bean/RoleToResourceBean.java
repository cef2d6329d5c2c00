/*
 * Adds nothing to RoleTolResource; ICSDao role-resource link methods exchange this type.
 */
package com.ralvalor.csagent.agentServer.bean;

import com.ralvalor.csagent.agentServer.entity.RoleTolResource;

public class RoleToResourceBean extends RoleTolResource {
}
