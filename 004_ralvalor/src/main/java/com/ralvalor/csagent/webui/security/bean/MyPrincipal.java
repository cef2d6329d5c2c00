/*
 * A Spring Security user that also keeps a user id and its authority names as plain strings. For
 * the parent, the names are wrapped as SimpleGrantedAuthority objects; for hasAuth lookups, they
 * are copied into a HashSet.
 */
package com.ralvalor.csagent.webui.security.bean;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * 权限认证实体
 */
public class MyPrincipal extends User {
	public final static String ROOT = "superadmin";
	private final String userId;
	private final Set<String> authoritySet;

	public MyPrincipal(final String userId, final String username, final String password, final Collection<String> authoritySet) {
		super(username, password, convert(authoritySet));

		this.userId = userId;
		// The copy is independent of the caller's collection and collapses duplicates;
		// authoritySet must be non-null.
		this.authoritySet = new HashSet<String>(authoritySet);
	}

	/**
	 * 字符串集合转GrantedAuthority集合 转换函数类
	 */
	private static Collection<? extends GrantedAuthority> convert(Collection<String> authoritySet) {
		return Collections2.transform(authoritySet, new Function<String, GrantedAuthority>() {

			@Override
			public GrantedAuthority apply(String input) {
				return new SimpleGrantedAuthority(input);
			}
		});
	}

	public boolean hasAuth(String auth) {
		// superadmin默认具有所有权限
		if (ROOT.equals(getUsername())) {
			return true;
		}
		// Other users pass only for exact names given at construction: a principal built with "12"
		// passes hasAuth("12") but not hasAuth("13").
		return this.authoritySet.contains(auth);
	}

	public String getUserId() {
		return userId;
	}
}
