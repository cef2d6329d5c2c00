/*
 * Serves the login page with the configured version string, and sends the root, index and home
 * paths to a default menu link supplied by the inherited menu service.
 */
package com.ralvalor.csagent.webui.functions.index.action;

import com.ralvalor.csagent.webui.base.action.BaseAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class LoginAction extends BaseAction {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Value("${version}")
    private String version;

    /**
     * Returns void, so Spring takes the view name from the request path.
     */
    @RequestMapping("/login")
    public void login(ModelMap model) {
        model.put("version",version);
    }

    @RequestMapping(value = {"/", "/index", "/home"})
    public String home(ModelMap model) {
        String defaultMenuHref = getMenuListService().getDefaultMenuHref();
        return "redirect:" + defaultMenuHref;
    }
}
