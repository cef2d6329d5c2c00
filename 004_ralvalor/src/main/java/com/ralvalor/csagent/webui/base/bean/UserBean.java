/*
 * User entity subtype with no added members, used by ICSDao for user reads and writes.
 */
package com.ralvalor.csagent.webui.base.bean;

import com.ralvalor.csagent.webui.base.entity.User;

public class UserBean extends User {

}
