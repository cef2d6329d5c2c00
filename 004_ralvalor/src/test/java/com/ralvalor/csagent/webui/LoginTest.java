package com.ralvalor.csagent.webui;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

public class LoginTest extends WebTestSupport {

    @Test
    public void superadminLogsInReachesFirstMenuAndLogsOut() throws Exception {
        MockHttpSession browser = new MockHttpSession();
        // the browser's own favicon request on the login page must not become the page to return to
        mvc.perform(get("/favicon.ico").session(browser));
        MockHttpSession session = (MockHttpSession) mvc.perform(post("/j_spring_security_check").session(browser)
                .param("j_username", "superadmin").param("j_password", "admin"))
                .andExpect(redirectedUrl("/index.do"))
                .andReturn().getRequest().getSession(false);

        mvc.perform(get("/index.do").session(session)).andExpect(redirectedUrl("/agent/index.do"));
        mvc.perform(get("/j_spring_security_logout").session(session)).andExpect(redirectedUrl("/login.do"));
        mvc.perform(get("/index.do").session(session)).andExpect(redirectedUrl("http://localhost/login.do"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        mvc.perform(post("/j_spring_security_check").param("j_username", "superadmin").param("j_password", "root"))
                .andExpect(redirectedUrl("/login.do?error=true"));
    }
}
