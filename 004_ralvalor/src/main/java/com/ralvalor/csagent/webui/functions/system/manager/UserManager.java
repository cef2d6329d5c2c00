/*
 * User administration contract: creating, editing and deleting users, checking names, listing
 * users page by page, and handling the user-to-menu links that act as per-user permissions.
 */
package com.ralvalor.csagent.webui.functions.system.manager;

import com.ralvalor.common.util.page.Pagination;
import com.ralvalor.csagent.webui.base.bean.UserBean;
import com.ralvalor.csagent.webui.base.bean.UserToMenuBean;

import java.util.List;
import java.util.Set;

public interface UserManager {
    void addUser(UserBean user, String roleId);

    void editUser(UserBean user, String roleId);

    void delUser(String userId);

    int getUserCountByName(String userName);

    List<UserToMenuBean> findMenuListByUser(String userId);

    Set<String> findUserAuth(String userId);

    Pagination<UserBean> getUserList(UserBean user, Integer pageSize, Integer pageNo);

    /**
     * userId is the user being edited, so a name already held by that same user still counts as
     * available.
     */
    boolean isNameAvailable(String name, String userId);

    void replaceUserAuthority(String userId, List<String> menuId);

    UserBean viewUser(UserBean userBean);
}
