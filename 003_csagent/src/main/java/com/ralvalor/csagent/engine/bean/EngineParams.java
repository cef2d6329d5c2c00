package com.ralvalor.csagent.engine.bean;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EngineParams {

    /**
     * 连接超时时间，单位毫秒
     */
    private Integer connectTimeoutMillis;

    /**
     * 连接空闲超时时间，单位毫秒
     */
    private Integer connectIdleMillis = 10*60*1000;

    /**
     * UDP会话空闲超时时间，单位毫秒
     */
    private Integer udpSessionIdleMillis = 30*60*1000;

    private Boolean httpHeaderReplaceEnable;
    private Map<String,String> httpHeaderReplaceMap;


    public EngineParams() {
        // Defaults are a 5000 ms connect timeout and header replacement switched on, with one
        // User-Agent entry preloaded.
        connectTimeoutMillis = 5 * 1000;
        httpHeaderReplaceEnable = true;
        httpHeaderReplaceMap = new HashMap<>();
        //默认设置UserAgent
        httpHeaderReplaceMap.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.93 Safari/537.36");
    }

    public Integer getConnectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    public Set<Map.Entry<String,String>> getHttpHeaderReplaceSet() {
        // Returns the live entry set of the current map, so it throws NullPointerException if the
        // map was set to null.
        return httpHeaderReplaceMap.entrySet();
    }

    public void setConnectTimeoutMillis(Integer connectTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
    }

    public Integer getConnectIdleMillis() {
        return connectIdleMillis;
    }

    public void setConnectIdleMillis(Integer connectIdleMillis) {
        this.connectIdleMillis = connectIdleMillis;
    }

    public Boolean getHttpHeaderReplaceEnable() {
        return httpHeaderReplaceEnable;
    }

    public void setHttpHeaderReplaceEnable(Boolean httpHeaderReplaceEnable) {
        this.httpHeaderReplaceEnable = httpHeaderReplaceEnable;
    }

    public void setUdpSessionIdleMillis(Integer udpSessionIdleMillis) {
        this.udpSessionIdleMillis = udpSessionIdleMillis;
    }

    public Integer getUdpSessionIdleMillis() {
        return udpSessionIdleMillis;
    }

    public Map<String, String> getHttpHeaderReplaceMap() {
        return httpHeaderReplaceMap;
    }

    public void setHttpHeaderReplaceMap(Map<String, String> httpHeaderReplaceMap) {
        // Replaces the whole map, including the default User-Agent entry; null is stored as given.
        this.httpHeaderReplaceMap = httpHeaderReplaceMap;
    }
}
