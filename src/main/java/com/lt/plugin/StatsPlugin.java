/*
 * Contract for a statistics plugin, started with a context and an app key.
 */
package com.lt.plugin;

import android.content.Context;

public interface StatsPlugin {
    void init(Context context, String appKey);
}
