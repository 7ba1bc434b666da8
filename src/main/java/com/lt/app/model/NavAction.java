/*
 * Title, icon URL and target URL for one navigation button or tab.
 */
package com.lt.app.model;

public class NavAction {
    public String title;
    public String icon;
    public String url;
}
