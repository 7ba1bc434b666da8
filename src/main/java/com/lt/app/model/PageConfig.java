/*
 * URL-handling and navigation settings for web pages. browser, blank and self hold regular
 * expressions that apply compiles into patterns. The is*Url checks search a URL for those
 * patterns. They return false until apply runs, or when a regex is null or empty.
 */
package com.lt.app.model;

import com.google.gson.Gson;

import java.util.List;
import java.util.regex.Pattern;

public class PageConfig {
    public NavAction left;
    public NavAction right;
    public List<NavAction> actions;
    public boolean share;
    public boolean showTitle = true;
    public String style;
    public String script;
    public String browser;
    public String blank;
    public String self;
    /**
     * Transient, so Gson skips them, and a copy must call apply again.
     */
    private transient Pattern browserPattern, blankPattern, selfPattern;

    public PageConfig copy() {
        Gson gson = new Gson();
        // A Gson round trip gives a deep copy, but compiled patterns are not carried over.
        return gson.fromJson(gson.toJson(this), PageConfig.class);
    }

    /**
     * Only non-null reference fields override, but share and showTitle are primitives and always
     * take the rule's values.
     */
    public void applyRule(PageRule rule) {
        if (rule.left != null) left = rule.left;
        if (rule.right != null) right = rule.right;
        if (rule.actions != null) actions = rule.actions;
        if (rule.style != null) style = rule.style;
        if (rule.script != null) script = rule.script;
        if (rule.browser != null) browser = rule.browser;
        if (rule.blank != null) blank = rule.blank;
        if (rule.self != null) self = rule.self;
        share = rule.share;
        showTitle = rule.showTitle;
    }

    public void apply() {
        browserPattern = compile(browser);
        blankPattern = compile(blank);
        selfPattern = compile(self);
    }

    public boolean isBrowserUrl(String url) {
        return find(browserPattern, url);
    }

    public boolean isBlankUrl(String url) {
        return find(blankPattern, url);
    }

    public boolean isSelfUrl(String url) {
        return find(selfPattern, url);
    }

    static Pattern compile(String regex) {
        return regex == null || regex.isEmpty() ? null : Pattern.compile(regex);
    }

    static boolean find(Pattern pattern, String url) {
        // Uses find, so the pattern may match any part of the URL.
        return pattern != null && url != null && pattern.matcher(url).find();
    }
}
