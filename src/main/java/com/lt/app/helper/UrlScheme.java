/*
 * Reads control query parameters from a URL: __nav, __share and __refresh become override flags,
 * and __target is returned raw.
 */
package com.lt.app.helper;

import android.net.Uri;

public class UrlScheme {
    public boolean hasNavOverride, navOverride;
    public boolean hasShareOverride, shareOverride;
    public boolean hasRefreshOverride, refreshOverride;

    /**
     * has* is true when the parameter is present at all, but the value is true only for exactly
     * "1"; "?__nav=0" gives hasNavOverride true and navOverride false.
     */
    public static UrlScheme parse(String url) {
        UrlScheme scheme = new UrlScheme();
        String nav = param(url, "__nav"), share = param(url, "__share"), refresh = param(url, "__refresh");
        scheme.hasNavOverride = nav != null;
        scheme.navOverride = "1".equals(nav);
        scheme.hasShareOverride = share != null;
        scheme.shareOverride = "1".equals(share);
        scheme.hasRefreshOverride = refresh != null;
        scheme.refreshOverride = "1".equals(refresh);
        return scheme;
    }

    public static String schemeOf(String url) {
        return param(url, "__target");
    }

    private static String param(String url, String name) {
        Uri uri = Uri.parse(url);
        // Opaque URIs such as mailto: have no query, so they yield null.
        return uri.isHierarchical() ? uri.getQueryParameter(name) : null;
    }
}
