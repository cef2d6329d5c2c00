package com.ralvalor.csagent.webui.functions.agent.action;

import static org.junit.Assert.assertEquals;

import com.ralvalor.common.util.JsonResult;
import com.ralvalor.csagent.webui.base.manager.AgentManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * checkAgentArguments' rules for each agent type, through addOne; ports and contexts are free.
 */
public class AgentArgumentsTest {

    private String add(Integer type, Integer port, String context, String host, Integer destPort, String destContext) throws Exception {
        AgentManager manager = (AgentManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{AgentManager.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                });
        AgentAction action = new AgentAction();
        Field field = AgentAction.class.getDeclaredField("agentManager");
        field.setAccessible(true);
        field.set(action, manager);
        JsonResult result = action.addOne(type, port, context, host, destPort, destContext, 0, "test");
        return result.isSuccess() ? "ok" : result.getMsg();
    }

    @Test
    public void eachTypeNeedsItsOwnFields() throws Exception {
        // 1 TCP and 5 UDP: destination host and port
        assertEquals("ok", add(1, 8080, null, "127.0.0.1", 80, null));
        assertEquals("目标地址不能为空", add(1, 8080, null, null, 80, null));
        assertEquals("目标端口不能为空", add(5, 8080, null, "127.0.0.1", null, null));
        assertEquals("目标端口无效", add(5, 8080, null, "127.0.0.1", 0, null));
        // 2 URL forward: contexts start with "/", host with "http://"
        assertEquals("ok", add(2, 8080, "/a", "http://127.0.0.1", 80, "/b"));
        assertEquals("代理上下文必须以\"/\"开始", add(2, 8080, "a", "http://127.0.0.1", 80, "/b"));
        assertEquals("目标地址必须以\"http://\"开始", add(2, 8080, "/a", "127.0.0.1", 80, "/b"));
        assertEquals("目标上下文必须以\"/\"开始", add(2, 8080, "/a", "http://127.0.0.1", 80, "b"));
        // 3 HTTP proxy and 4 SOCKS5: the port alone
        assertEquals("ok", add(3, 8080, null, null, null, null));
        assertEquals("ok", add(4, 8080, null, null, null, null));
        // any type: a listening port in range, a known type
        assertEquals("监听端口无效", add(3, 0, null, null, null, null));
        assertEquals("代理类型错误", add(6, 8080, null, null, null, null));
    }
}
