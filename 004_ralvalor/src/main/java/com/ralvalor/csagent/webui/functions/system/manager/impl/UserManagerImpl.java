/*
 * Manages users and their menu permissions on top of the DAO. Passwords are stored as SHA hashes
 * salted with the user name, both when a user is added and when an edit supplies a new password.
 * An edit without a password keeps the stored hash, which stays valid only while the name is
 * unchanged. Permissions are rows linking a user to menu ids; they are read back as a set and
 * replaced as a whole.
 */
package com.ralvalor.csagent.webui.functions.system.manager.impl;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ralvalor.common.util.page.Pagination;
import com.ralvalor.csagent.engine.Utils;
import com.ralvalor.csagent.webui.base.bean.UserBean;
import com.ralvalor.csagent.webui.base.bean.UserToMenuBean;
import com.ralvalor.csagent.webui.base.dao.ICSDao;
import com.ralvalor.csagent.webui.functions.system.manager.UserManager;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Service
public class UserManagerImpl implements UserManager {
	@Autowired
	private ICSDao dao;

    @Override
    public void addUser(UserBean user,String roleId) {
        ShaPasswordEncoder shaPasswordEncoder = new ShaPasswordEncoder();

        // The hash is salted with the name, so the same password gives different hashes for two
        // users. Renaming a user therefore breaks the stored hash, which is why editUser checks
        // for that case.
        String psw = shaPasswordEncoder.encodePassword(user.getPassword(),user.getName());
        user.setPassword(psw);

        user.setId(Utils.uuid());

        dao.saveUser(user);
    }

    @Override
    public void delUser(String userId) {
        final UserBean user = dao.findUser(userId);
        // The user named superadmin is never deleted. For that name, the call returns quietly
        // instead of failing.
        if(!user.getName().equals("superadmin")){
            dao.deleteUser(userId);
        }
    }

    @Override
    public void editUser(final UserBean user, String roleId) {
        // A null user or a user without an id is ignored without error.
        if(user==null || user.getId() == null){
            return ;
        }
        // A password with visible characters is rehashed using the name in the bean, which may be
        // a new name. A null, empty or whitespace-only password means keep the stored hash.
        if(StringUtils.hasText(user.getPassword())){
            ShaPasswordEncoder shaPasswordEncoder = new ShaPasswordEncoder();
            String psw = shaPasswordEncoder.encodePassword(user.getPassword(),user.getName());
            user.setPassword(psw);
        }else {
            UserBean old = dao.findUser(user.getId());
            // 密码以用户名为盐，改名须重输密码，否则新名字登录不了
            Assert.isTrue(old.getName().equals(user.getName()), "修改用户名时须重新输入密码");
            user.setPassword(old.getPassword());
        }
        dao.updateUser(user);
    }

	@Override
	public int getUserCountByName(String userName) {
        int count = 0;
        // A null or blank name is not looked up and counts as 0.
        if(StringUtils.hasText(userName)){
            count = dao.countUserByName(userName);
        }
		return count;
	}

    @Override
    public List<UserToMenuBean> findMenuListByUser(String userId) {
        return dao.findUserToMenuByUser(userId);
    }

    @Override
    public Set<String> findUserAuth(String userId) {
       List<UserToMenuBean> userToMenuByUser = dao.findUserToMenuByUser(userId);
       // Each link row contributes its menu id. The set drops duplicates, so the result holds only
       // distinct menu ids.
       return Sets.newHashSet(Iterables.transform(userToMenuByUser, new Function<UserToMenuBean, String>() {
           @Override
           public String apply(UserToMenuBean input) {
               return input.getMenuId();
           }
       }));
    }

    @Override
    public Pagination<UserBean> getUserList(UserBean user, Integer pageSize, Integer pageNo) {
        // The total is counted with the same filter before the page is loaded, and both go into
        // the returned Pagination.
        int totalCount = dao.countUser(user);
        Pagination<UserBean> pagination = new Pagination<UserBean>(pageNo, pageSize, totalCount);
        final List<UserBean> list = dao.findUserList(user,pageSize,pageNo);
        pagination.setList(list);
        return pagination;
    }

    @Override
    public boolean isNameAvailable(String name, String id) {
        final UserBean userByName = dao.findUserByName(name);
        if(userByName == null){
            return true;
        }else{
            if(StringUtils.hasText(id)){
                if(userByName.getId().equals(id)){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void replaceUserAuthority(final String userId, List<String> menuId) {
        // All existing links are deleted first, so afterwards only the menus in menuId are linked
        // to the user.
        dao.deleteUserToMenuByUser(userId);
        // Lists.transform returns a lazy view. Each link gets its UUID when the DAO reads that
        // element, and reading the same element twice would create a different id.
        final List<UserToMenuBean> list = Lists.transform(menuId, new Function<String, UserToMenuBean>() {
            @Override
            public UserToMenuBean apply(String input) {
                UserToMenuBean userToMenuBean = new UserToMenuBean();
                userToMenuBean.setId(Utils.uuid());
                userToMenuBean.setUserId(userId);
                userToMenuBean.setMenuId(input);
                return userToMenuBean;
            }
        });
        dao.saveUserToMenu(list);
    }

    @Override
    public UserBean viewUser(UserBean userBean) {
        // Returns null for a null bean or a bean without an id, without querying the DAO.
        if(userBean !=null && userBean.getId() != null){
            return dao.findUser(userBean.getId());
        }else {
            return null;
        }
    }
}
