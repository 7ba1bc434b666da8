/*
 * Configuration record for the app, with a feature bitmask, a load timestamp used for freshness,
 * and page settings whose URL patterns onLoaded compiles.
 */
package com.lt.app.model;

import java.util.List;

public class AppConfig {
    public long x;
    public long f;
    public long __t;
    public long ltid;
    public boolean isOk;
    public String msg;
    public String url;
    public String tab;
    public int tabh;
    public String ua;
    public String uaExt;
    public int ls;
    public List<String> jss;
    public String cft;
    public String cbg;
    public String csb;
    public String navLogo;
    public String title;
    public PageConfig page;
    public List<PageRule> pages;

    /**
     * n is a bit index into f; for f = 5 (binary 101), features 0 and 2 are on.
     */
    public boolean hasFeature(int n) {
        return (f & (1L << n)) != 0;
    }

    public boolean isValid() {
        // Fresh for 30 minutes (1,800,000 ms) after __t, and only if isOk.
        return isOk && System.currentTimeMillis() - __t < 30 * 60 * 1000;
    }

    /**
     * Must run after loading so the page and rule URL checks have compiled patterns.
     */
    public void onLoaded() {
        if (page != null) page.apply();
        if (pages != null) {
            for (PageRule rule : pages) rule.apply();
        }
    }
}
