/*
 * Loads a login user for Spring Security. It finds the user by name, reads the menu ids linked to
 * that user, resolves each id to its href through MenuListService and wraps the result in a
 * MyPrincipal. Menus whose href has no text are dropped, so they appear neither as authorities nor
 * in the principal's menu set.
 */
package com.ralvalor.csagent.webui.security;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.ralvalor.common.util.Collections3;
import com.ralvalor.common.util.Tuple;
import com.ralvalor.csagent.webui.base.bean.UserBean;
import com.ralvalor.csagent.webui.base.bean.UserToMenuBean;
import com.ralvalor.csagent.webui.base.dao.ICSDao;
import com.ralvalor.csagent.webui.base.manager.MenuListService;

import java.util.Collection;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.util.StringUtils;

public class MyUserDetailService implements UserDetailsService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Resource
    private ICSDao       dao;

    @Override
    public UserDetails loadUserByUsername(final String username) throws UsernameNotFoundException, DataAccessException {
        logger.debug("username is :{}", username);
        UserBean user = dao.findUserByName(username);
        // An unknown name ends the load with UsernameNotFoundException carrying that name.
        if (user == null) {
            throw new UsernameNotFoundException(username);
        }
        List<UserToMenuBean> roles = dao.findUserToMenuByUser(user.getId());
        Collection<Tuple<String, String>> tmp = Collections3.transform(roles,
                                                new Function<UserToMenuBean, Tuple<String, String>>() {

                                                    @Override
                                                    public Tuple<String, String> apply(UserToMenuBean input) {
                                                        // Pairs the menu id as the first element with its
                                                        // href as the second. MyPrincipal keeps the ids for
                                                        // hasMenu and turns the hrefs into authorities.
                                                        return new Tuple<String, String>(input.getMenuId(),
                                                        menuListService.findHrefByMenuId(input.getMenuId()));
                                                    }
                                                });

        Collection<Tuple<String, String>> auths = Collections3.filter(tmp,
                                                        new Predicate<Tuple<String, String>>() {
                                                            @Override
                                                            public boolean apply(Tuple<String, String> input) {
                                                                // hasText rejects null, "" and "   ". A menu with no
                                                                // href therefore grants no URL, and hasMenu returns
                                                                // false for its id unless the user is superadmin.
                                                                return StringUtils.hasText(input.getB());
                                                            }
                                                        });

        // The user id is kept in its string form for getUserId.
        return new MyPrincipal(user.getId().toString(),
                user.getName(), user.getPassword(), auths);
    }

    /**
     * Used by the mapping function above while loadUserByUsername runs, so it must be injected
     * before the first login.
     */
    @Resource
    private MenuListService menuListService;
}
