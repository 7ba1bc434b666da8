// Stand-in for the statistics plug-in: keeps the key it was started with.
package com.lt.plugin.mta;

import android.content.Context;

import com.lt.plugin.StatsPlugin;

public class MtaPlugin implements StatsPlugin {
    public String appKey;

    @Override
    public void init(Context context, String appKey) {
        this.appKey = appKey;
    }
}
