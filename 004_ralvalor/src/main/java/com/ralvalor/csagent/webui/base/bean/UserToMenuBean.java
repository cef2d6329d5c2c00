package com.ralvalor.csagent.webui.base.bean;

import com.ralvalor.csagent.webui.base.entity.UserTolMenu;

/**
 * 描述：用户权限绑定.
 */
public class UserToMenuBean extends UserTolMenu {
}
