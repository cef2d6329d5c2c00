/*
 * Decides for each web request whether the logged-in user may reach its URL, by matching the
 * request path against the menu hrefs that MyUserDetailService put into the principal as
 * authorities. The superadmin user skips every check. A path that matches no authority is refused
 * only when MenuListService lists it as a menu href, so URLs outside the menu table pass for
 * everyone.
 */
package com.ralvalor.csagent.webui.security;

import com.ralvalor.csagent.webui.base.manager.MenuListService;

import java.util.Collection;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDecisionManager;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.FilterInvocation;

public class MyAccessDecisionManager implements AccessDecisionManager {

    private static final String               NO_AUTH_TIPS = "没有权限访问！";
    private final Logger                      logger       = LoggerFactory.getLogger(getClass());

    @Override
    public void decide(Authentication authentication, Object object, Collection<ConfigAttribute> configAttributes)
            throws AccessDeniedException, InsufficientAuthenticationException {

        // Passes only when the token's class is UsernamePasswordAuthenticationToken or one of its
        // supertypes. Any other token is refused before the principal is cast, and that principal
        // must be a MyPrincipal.
        if (!authentication.getClass().isAssignableFrom(UsernamePasswordAuthenticationToken.class)) {
            throw new AccessDeniedException(NO_AUTH_TIPS);
        }

        MyPrincipal user = (MyPrincipal) authentication.getPrincipal();
        if (MyPrincipal.ROOT.equals(user.getUsername())) {
            logger.debug("ROOT user , all pass!");
            return;
        }

        //获取请求路径
        String requestUrl = ((FilterInvocation) object).getRequestUrl();
        logger.debug("requestUrl is {}", requestUrl);
        //FIXME 待优化，直接在configAttributes 存的url中取？
        int questionMarkIdx = requestUrl.indexOf("?");
        // Drops the query string, so "/a/list?page=2" is checked as "/a/list".
        if (questionMarkIdx != -1) {
            requestUrl = requestUrl.substring(0, questionMarkIdx);
        }

        String requestPath = normalizePath(requestUrl);

        // 判断当前用户是否有该请求资源的权限
        for (GrantedAuthority grantedAuthority : user.getAuthorities()) {
            String authority = grantedAuthority.getAuthority();
            if (authority == null) {
                continue;
            }
            // The raw comparison keeps exact matches. The normalized one lets an authority of
            // "/a/b/" or "/a/b;x=1" match a request for "/a/b".
            if (authority.equals(requestUrl) || normalizePath(authority).equals(requestPath)) {
                return;
            }
        }
        // 未授权且属于受控菜单的地址才拒绝访问
        if (menuListService.hasHref(requestUrl) || menuListService.hasHref(requestPath)
                || menuListService.hasHref(requestPath + "/")) {
            throw new AccessDeniedException(NO_AUTH_TIPS);
        }
    }

    /**
     * Removes each ";..." segment up to the next slash, then strips trailing slashes but keeps a
     * lone "/". For example, "/a/b;jsessionid=x/" becomes "/a/b" and "//" becomes "/".
     */
    private static String normalizePath(String url) {
        String path = url.replaceAll(";[^/]*", "");
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    @Resource
    private MenuListService menuListService;

    @Override
    public boolean supports(ConfigAttribute attribute) {
        return true;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        return true;
    }

}
