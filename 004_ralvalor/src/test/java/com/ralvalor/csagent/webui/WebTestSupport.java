package com.ralvalor.csagent.webui;

import com.google.common.io.Files;
import com.ralvalor.csagent.webui.base.listener.H2Helper;

import java.io.File;

import javax.servlet.Filter;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The console's shipped context (WEB-INF/mvc-servlet.xml with security.xml) on a temporary csHome,
 * behind the Spring Security filter chain, as web.xml's two listeners leave it.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("file:src/main/webapp/WEB-INF/mvc-servlet.xml")
public abstract class WebTestSupport {

    protected static final File CS_HOME = Files.createTempDir();

    static {
        System.setProperty("csHome", CS_HOME.getAbsolutePath());
        try {
            H2Helper.initDatabase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected WebApplicationContext wac;

    protected MockMvc mvc;

    @Before
    public void buildMvc() {
        mvc = MockMvcBuilders.webAppContextSetup(wac)
                .addFilters(wac.getBean("springSecurityFilterChain", Filter.class)).build();
    }
}
