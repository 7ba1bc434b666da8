/*
 * Callback that receives a view's new vertical scroll offset.
 */
package com.webview;

public interface VScrollListener {
    void onScroll(int scrollY);
}
