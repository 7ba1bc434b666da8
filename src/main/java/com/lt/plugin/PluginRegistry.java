/*
 * Looks up each plugin as the first ServiceLoader provider of its interface, loaded through that
 * interface's class loader, and keeps it in a static field. A null result is not kept, so the
 * lookup runs again on the next call until a provider is found.
 */
package com.lt.plugin;

import java.util.Iterator;
import java.util.ServiceLoader;

public class PluginRegistry {
    private static StatsPlugin statsPlugin;
    private static PluginLifecycle pushPlugin;

    public static StatsPlugin getStatsPlugin() {
        if (statsPlugin == null) statsPlugin = first(StatsPlugin.class);
        return statsPlugin;
    }

    public static PluginLifecycle getPushPlugin() {
        if (pushPlugin == null) pushPlugin = first(PluginLifecycle.class);
        return pushPlugin;
    }

    private static <T> T first(Class<T> type) {
        Iterator<T> found = ServiceLoader.load(type, type.getClassLoader()).iterator();
        return found.hasNext() ? found.next() : null;
    }
}
