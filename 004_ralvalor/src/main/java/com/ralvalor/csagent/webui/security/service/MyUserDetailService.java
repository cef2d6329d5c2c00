/*
 * Loads a login user for Spring Security. The user row is found by name, the ids of the menus
 * linked to that user become authority names, and both go into a MyPrincipal. Menu ids therefore
 * act as the permissions that MyPrincipal.hasAuth checks.
 */
package com.ralvalor.csagent.webui.security.service;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.ralvalor.csagent.webui.base.bean.UserBean;
import com.ralvalor.csagent.webui.base.bean.UserToMenuBean;
import com.ralvalor.csagent.webui.base.dao.ICSDao;
import com.ralvalor.csagent.webui.security.bean.MyPrincipal;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * 用户登录认证 UserDetailsService实现
 */
public class MyUserDetailService implements UserDetailsService{
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	@Autowired
	private ICSDao dao;


	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException {
		logger.debug("username is :{}", username);
		UserBean user = dao.findUserByName(username);
		// An unknown name is reported as UsernameNotFoundException carrying the name, which ends
		// the login before any menu lookup.
		if (user == null) {
			throw new UsernameNotFoundException(username);
		}
		
		
		List<UserToMenuBean> roles = dao.findUserToMenuByUser(user.getId());
		// The transform is a lazy view over roles, and MyPrincipal copies the ids out of it. A
		// user with no menu rows gets no authorities.
		Collection<String> auths = Collections2.transform(roles, new Function<UserToMenuBean, String>() {
			public String apply(UserToMenuBean input) {
				return input.getMenuId();
			}
		});

		// The user id must be non-null because toString is called on it.
		return new MyPrincipal(user.getId().toString(), user.getName(), user.getPassword(), auths);
	}

}
