/*
 * Callbacks the hosting activity implements so page code can show or hide the bar, share and more
 * controls and toggle refresh.
 */
package com.lt.app.helper;

public interface NavBarListener {
    void setNavBarVisible(boolean visible);

    void setShareVisible(boolean visible);

    void setMoreVisible(boolean visible);

    void setRefreshEnabled(boolean enabled);
}
