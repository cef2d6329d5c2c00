package com.ralvalor.csagent.webui.functions.prs.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralvalor.csagent.webui.base.bean.AppPropBean;
import com.ralvalor.csagent.webui.base.manager.AppPropConst;
import com.ralvalor.csagent.webui.base.manager.AppPropManager;
import com.ralvalor.csagent.webui.base.utils.PortRangeUtils;
import com.ralvalor.csagent.webui.functions.prs.MemoryAgentManager;
import com.ralvalor.csagent.webui.functions.prs.bean.PrsAgentParamBean;
import com.ralvalor.csagent.webui.functions.prs.manager.impl.PrsManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;

/**
 * The machine API's rules, through PrsManageAction and PrsManagerImpl at location 1.
 */
public class PrsManageActionTest {

    private final Map<AppPropConst, String> props = new ConcurrentHashMap<>();
    private final PrsManageAction action = new PrsManageAction();

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Before
    public void setUp() throws Exception {
        AppPropManager appPropManager = (AppPropManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{AppPropManager.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // findOne is the only member called
                        AppPropBean bean = new AppPropBean();
                        bean.setValue(props.get(args[0]));
                        return bean;
                    }
                });
        PrsManagerImpl manager = new PrsManagerImpl();
        set(manager, "agentManager", new MemoryAgentManager().proxy());
        set(manager, "appPropManager", appPropManager);
        set(action, "prsManager", manager);
        props.put(AppPropConst.NETWORK_LOCATION, "1");
    }

    private Map<String, Object> save(int agentPort) {
        PrsAgentParamBean bean = new PrsAgentParamBean();
        bean.setResourceDesc("resource");
        bean.setStatus(1);
        bean.setAgentType(1);
        bean.setLocation(1);
        bean.setAgentPort(agentPort);
        bean.setOriginalHost("127.0.0.1");
        bean.setOriginalPort(80);
        return action.saveOrUpdate(bean);
    }

    @Test
    public void refusedWhileDisabled() {
        props.put(AppPropConst.INTEGRATE_PRS_ENABLE, "0");
        assertEquals("IllegalArgumentException:prs集成未开启", save(20000).get("msg"));
        try {
            action.list();
            fail("list answered while PRS integration is off");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void agentPortIsMinusOneOr1025To65534() {
        props.put(AppPropConst.INTEGRATE_PRS_ENABLE, "1");
        assertEquals("IllegalArgumentException:agentPort", save(1024).get("msg"));
        assertEquals("IllegalArgumentException:agentPort", save(65535).get("msg"));
        assertEquals(PrsManageAction.SUCCESS, save(1025).get("rst"));
        // -1: the lowest free port of CS_OUT
        assertEquals(PortRangeUtils.CS_OUT.lowerEndpoint(), save(-1).get("agentPort"));
        assertEquals(2, ((List<?>) action.list().get("list")).size());
    }
}
