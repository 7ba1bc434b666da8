// Stand-in for the push-service plug-in: keeps whether it runs in memory.
package com.lt.plugin.jpush;

import android.content.Context;

import com.lt.plugin.PluginLifecycle;

public class JPushPlugin implements PluginLifecycle {
    private boolean stopped = true;

    @Override
    public void init(Context context) {
        stopped = false;
    }

    @Override
    public boolean isStopped(Context context) {
        return stopped;
    }

    @Override
    public void resume(Context context) {
        stopped = false;
    }

    @Override
    public void stop(Context context) {
        stopped = true;
    }
}
