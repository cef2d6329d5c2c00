/*
 * Represents a Spring Security user built from (menu id, href) pairs. Each href becomes a
 * SimpleGrantedAuthority, which MyAccessDecisionManager matches against request paths. Each menu
 * id goes into a set that hasMenu checks, and the superadmin name is granted every menu.
 */
package com.ralvalor.csagent.webui.security;

import com.google.common.base.Function;
import com.ralvalor.common.util.Collections3;
import com.ralvalor.common.util.Tuple;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;

public class MyPrincipal extends User {
    public static final String ROOT = "superadmin";

    private final String           userId;
    private final Set<String>     menuSet;

    public MyPrincipal(String userId, String username, String password,
                       Collection<Tuple<String, String>> authoritySet) {
        super(username, password, convert(authoritySet));
        this.userId = userId;
        // Copied into a HashSet, so duplicate menu ids collapse and lookups take constant time.
        this.menuSet = new HashSet<String>(Collections3.transform(authoritySet,
                new Function<Tuple<String, String>, String>() {
                    @Override
                    public String apply(Tuple<String, String> input) {
                        return input.getA();
                    }
                }));
    }

    /**
     * Static because it runs as the super constructor argument, before any instance field is set.
     * It takes the second element of each pair.
     */
    private static Collection<? extends GrantedAuthority> convert(Collection<Tuple<String, String>> authoritySet) {
        return Collections3.transform(authoritySet, new Function<Tuple<String, String>, GrantedAuthority>() {
            @Override
            public GrantedAuthority apply(Tuple<String, String> input) {
                return new SimpleGrantedAuthority(input.getB());
            }
        });
    }

    /**
     * Returns true for superadmin without reading the set. For anyone else it returns true only
     * for the ids passed in at construction.
     */
    public boolean hasMenu(String menu) {
        if (ROOT.equals(getUsername())) {
            return true;
        }
        return this.menuSet.contains(menu);
    }

    public String getUserId() {
        return userId;
    }
}
