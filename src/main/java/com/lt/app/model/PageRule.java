/*
 * Page settings for URLs in which the match regex is found; the regex is recompiled on every
 * matches call.
 */
package com.lt.app.model;

public class PageRule extends PageConfig {
    public String match;

    public boolean matches(String url) {
        return find(compile(match), url);
    }
}
