package com.ralvalor.csagent.engine;

import com.ralvalor.csagent.engine.plugins.IConnectionPlugin;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 插件工厂
 */
public class PluginFactory {
	public static boolean EnableLogging = false;
	/**
	 * A HashSet, so a plugin equal to one already added is kept once, and iteration order is not
	 * defined.
	 */
	private static Set<IConnectionPlugin> ConnectionPlugins = new HashSet<>();

	public static void addConnectionPlugins(IConnectionPlugin... connectionPlugins) throws Exception {
		for (IConnectionPlugin one : connectionPlugins) {
			ConnectionPlugins.add(one);
		}
	}

	public static void removeConnectionPlugins(IConnectionPlugin... plugins) throws Exception {
		for (IConnectionPlugin one : plugins) {
			ConnectionPlugins.remove(one);
		}
	}

	/**
	 * Read-only view backed by the live set, so later additions and removals show through it.
	 */
	public static Set<IConnectionPlugin> getConnectionPlugins() {
		return Collections.unmodifiableSet(ConnectionPlugins);
	}
}
