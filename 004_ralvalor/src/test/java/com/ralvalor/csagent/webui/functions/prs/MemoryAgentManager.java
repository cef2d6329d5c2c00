package com.ralvalor.csagent.webui.functions.prs;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ralvalor.csagent.webui.base.entity.AgentParam;
import com.ralvalor.csagent.webui.base.manager.AgentManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;

/**
 * An AgentManager kept in memory, with the members the PRS code calls: params by id, the started
 * ids, and the update time that add, update and delete move on (as AgentManagerImpl does).
 */
public class MemoryAgentManager implements InvocationHandler {

    public final Map<String, AgentParam> params = Maps.newConcurrentMap();
    public final Set<String> running = Sets.newConcurrentHashSet();
    public volatile Long lastUpdateTime = 0L;

    public AgentManager proxy() {
        return (AgentManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{AgentManager.class}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        Object first = args == null ? null : args[0];
        switch (method.getName()) {
            case "getAgentParamList":
                return Lists.newArrayList(params.values());
            case "getAgentParam":
                return params.get(first);
            case "hasAgentParam":
                return params.containsKey(first);
            case "addAgentParam":
            case "updateAgentParam":
                params.put(((AgentParam) first).getId(), (AgentParam) first);
                lastUpdateTime = System.currentTimeMillis();
                return null;
            case "deleteAgentParam":
                params.remove(first);
                lastUpdateTime = System.currentTimeMillis();
                return null;
            case "startAgent":
                running.add((String) first);
                return null;
            case "stopAgent":
                running.remove(first);
                return null;
            case "isAgentRun":
                return running.contains(first);
            case "getAgentParamLastUpdateTime":
                return lastUpdateTime;
            case "setAgentParamLastUpdateTime":
                lastUpdateTime = (Long) first;
                return null;
            default:
                // isAgentPortAvailable, isContextPathAvailabel: every port and path is free
                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        }
    }
}
