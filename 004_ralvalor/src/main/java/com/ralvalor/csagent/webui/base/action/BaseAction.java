/*
 * Base controller that, before each request-mapped handler runs, puts the navigation and menu
 * entries the current user may see into the model. The menu lookup is keyed by the request's
 * servlet path. Both lists returned by the lookup are filtered down to nodes whose id the
 * logged-in principal holds. Ajax requests skip this work, and so do requests without a
 * username/password authentication, so their models carry neither navList nor menuList.
 */
package com.ralvalor.csagent.webui.base.action;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.ralvalor.common.util.HttpTools;
import com.ralvalor.common.util.Tuple;
import com.ralvalor.csagent.webui.base.bean.Menu;
import com.ralvalor.csagent.webui.base.bean.Navigate;
import com.ralvalor.csagent.webui.base.bean.Node;
import com.ralvalor.csagent.webui.base.manager.MenuListService;
import com.ralvalor.csagent.webui.security.MyPrincipal;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;

public class BaseAction {

    /**
     * The logger is taken from getClass(), so each subclass controller logs under its own class
     * name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    public static final String SUCCESS = "success";
    public static final String ERROR = "ERROR";

    @Resource
    private MenuListService menuListService;

    public MenuListService getMenuListService() {
        return menuListService;
    }

    /**
     * 公用的modelAttribute，这个方法被@Controller注解的Bean类中的@RequestMapping注解方法调用之前被执行
     *
     * @param request
     * @param model
     */
    @ModelAttribute
    public void menuList(HttpServletRequest request, Model model) {

        // Only full page requests get menu attributes; for Ajax calls the model is left untouched.
        if (!HttpTools.isAjaxRequest(request)) {

            SecurityContext context = SecurityContextHolder.getContext();
            Authentication authentication = context.getAuthentication();

            // 未登录不处理
            if (authentication == null || !(authentication instanceof UsernamePasswordAuthenticationToken)) {
                return;
            }

            String path = request.getServletPath();
            logger.debug("modelattribute menulist for : {}" , path);

            Object principal = authentication.getPrincipal();
            // The cast assumes the principal of a UsernamePasswordAuthenticationToken is a
            // MyPrincipal; any other principal type throws ClassCastException here.
            final MyPrincipal user = (MyPrincipal) principal;

            // findByHref returns the navigation entries in A and the menu entries in B, both
            // looked up for this path.
            Tuple<List<Navigate>, List<Menu>> menus = menuListService.findByHref(path);

            // One predicate serves both lists. A node is kept only when the user's hasMenu accepts
            // its id.
            Predicate<Node> predicate = new Predicate<Node>() {
                @Override
                public boolean apply(Node input) {
                    return user.hasMenu(input.getId());
                }
            };

            // Iterables.filter returns a lazy view, so the results are copied into ArrayLists
            // before they go into the model.
            model.addAttribute("navList", Lists.newArrayList(Iterables.filter(menus.getA(), predicate)));
            model.addAttribute("menuList",Lists.newArrayList(Iterables.filter(menus.getB(),predicate)));

        }
    }
}
