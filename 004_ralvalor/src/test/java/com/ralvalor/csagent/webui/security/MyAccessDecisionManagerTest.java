package com.ralvalor.csagent.webui.security;

import static org.junit.Assert.assertEquals;

import com.ralvalor.common.util.Tuple;
import com.ralvalor.csagent.webui.base.manager.MenuListService;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.web.FilterInvocation;

public class MyAccessDecisionManagerTest {

    private boolean allowed(Authentication auth, String url) throws Exception {
        MyAccessDecisionManager manager = new MyAccessDecisionManager();
        Field field = MyAccessDecisionManager.class.getDeclaredField("menuListService");
        field.setAccessible(true);
        // the menus are /agent/index.do and /system/user/getUserList.do
        field.set(manager, new MenuListService() {
            @Override
            public boolean hasHref(String href) {
                return Arrays.asList("/agent/index.do", "/system/user/getUserList.do").contains(href);
            }
        });
        try {
            manager.decide(auth, new FilterInvocation(url, "GET"), null);
            return true;
        } catch (AccessDeniedException e) {
            return false;
        }
    }

    private Authentication login(String name) {
        MyPrincipal user = new MyPrincipal("1", name, "x",
                Collections.singletonList(new Tuple<String, String>("1.1", "/agent/index.do")));
        return new UsernamePasswordAuthenticationToken(user, "x", user.getAuthorities());
    }

    @Test
    public void grantedMenusOnly() throws Exception {
        // granted menu, with or without a query
        assertEquals(true, allowed(login("user"), "/agent/index.do?x=1"));
        // a menu not granted
        assertEquals(false, allowed(login("user"), "/system/user/getUserList.do"));
        // a url that is no menu (json endpoints)
        assertEquals(true, allowed(login("user"), "/agent/showAll.do"));
        // superadmin passes everything
        assertEquals(true, allowed(login(MyPrincipal.ROOT), "/system/user/getUserList.do"));
        // anything but a form login is denied
        assertEquals(false, allowed(new AnonymousAuthenticationToken("k", "anon", AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")), "/agent/showAll.do"));
    }
}
