package com.ralvalor.csagent.agentCore;

import com.ralvalor.csagent.agentCore.plugins.IConnectionPlugin;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PluginFactory {

    /**
     * Checked as each frontend channel is initialised, so a change only affects channels created
     * afterwards.
     */
    public static boolean EnableLogging = false;

    /**
     * Plain HashSet: a plugin added twice is kept once.
     */
    private static Set<IConnectionPlugin> ConnectionPlugins = new HashSet<IConnectionPlugin>();

    /**
     * 增加Connect插件
     * @param plugins
     * @throws Exception
     */
    public static void addConnectionPlugins(IConnectionPlugin... plugins) throws Exception {
        for (IConnectionPlugin one : plugins) {
            ConnectionPlugins.add(one); // 代理插件
        }
    }

    /**
     * 移除连接插件
     * @param plugins
     * @throws Exception
     */
    public static void removeConnectionPlugins(IConnectionPlugin... plugins) throws Exception {
        for (IConnectionPlugin one : plugins) {
            ConnectionPlugins.remove(one); // 代理插件
        }
    }

    public static Set<IConnectionPlugin> getConnectionPlugins() {
        // A read-only view, not a copy, so later add and remove calls show through.
        return Collections.unmodifiableSet(ConnectionPlugins);
    }

}
