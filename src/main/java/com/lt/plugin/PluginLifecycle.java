/*
 * Plugin contract: init once, then stop or resume, with isStopped reporting which state holds.
 */
package com.lt.plugin;

import android.content.Context;

public interface PluginLifecycle {
    void init(Context context);

    boolean isStopped(Context context);

    void resume(Context context);

    void stop(Context context);
}
