/*
 * Keeps a concurrent map from session id to IAgentSession and answers count, id-set and lookup
 * queries on it; start time, local routing and destroy are overridable defaults.
 */
package com.ralvalor.csagent.engine;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

public abstract class IAgent {


    private ConcurrentMap<String, IAgentSession> sessionMap = Maps.newConcurrentMap();

    public IAgent() {
    }

    /**
     * 获取session的数量
     *
     * @return
     */
    public int getSessionNumber() {
        return sessionMap.size();
    }

    /**
     * 开始运行时间
     *
     * @return
     */
    public long getStartTime() {
        return 0;
    }

    /**
     * session集合
     *
     * @return
     */
    public Set<String> getSessionIdSet() {
        // Read-only view: it follows later map changes, but callers cannot remove ids through it.
        return Collections.unmodifiableSet(sessionMap.keySet());
    }

    /**
     * 获取session的信息
     *
     * @param sessionId
     * @return
     */
    public IAgentSession getSessionById(String sessionId) {
        // Returns null when no session has this id.
        return sessionMap.get(sessionId);
    }

    /**
     * 是否本地路由
     *
     * @return
     */
    public boolean isRouteLocal() {
        return false;
    }


    public void destroy() {

    }

}
