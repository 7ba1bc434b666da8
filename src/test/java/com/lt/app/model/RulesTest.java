/*
 * Checks three parts of the app's model under Robolectric. A page rule parsed from JSON config is
 * merged onto a copy of the default page settings, and the default stays unchanged. UrlScheme
 * reads the double-underscore options and the target from a URL's query. AppConfig.isValid depends
 * on both isOk and the load time __t.
 */
package com.lt.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.lt.app.helper.UrlScheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void pageRuleOverridesOnlyWhatItSetsOnACopy() {
        AppConfig config = new Gson().fromJson("{page:{share:true,showTitle:false,style:'s.css',blank:'/detail/',"
                + "left:{url:'l'}},pages:[{match:'/mine$',right:{url:'r'},browser:'^tel:'}]}", AppConfig.class);
        config.onLoaded();
        PageRule rule = config.pages.get(0);
        // The match pattern '/mine$' is anchored at the end of the URL, so a longer path such as
        // /mine/x does not match.
        assertTrue(rule.matches("http://h/mine"));
        assertFalse(rule.matches("http://h/mine/x"));
        // The rule goes onto a copy, so the shared default in config.page keeps no right button
        // and keeps its blank pattern, as the last two assertions check.
        PageConfig page = config.page.copy();
        page.applyRule(rule);
        page.apply();
        assertEquals("l", page.left.url);
        assertEquals("r", page.right.url);
        assertEquals("s.css", page.style);
        // The rule sets neither flag, yet after apply() share reads false and showTitle true, the
        // reverse of the default page's values.
        assertFalse(page.share);
        assertTrue(page.showTitle);
        // tel: links match the rule's browser pattern '^tel:', while /detail/ links match the
        // blank pattern taken from the default page.
        assertTrue(page.isBrowserUrl("tel:110"));
        assertTrue(page.isBlankUrl("http://h/detail/1"));
        assertFalse(page.isSelfUrl("http://h/"));
        assertNull(config.page.right);
        assertTrue(config.page.isBlankUrl("http://h/detail/1"));
    }

    @Test
    public void urlOptionsAreReadFromTheQuery() {
        // __nav=0 gives an override that is present but false, and __share=1 one that is present
        // and true; the absent __refresh leaves hasRefreshOverride false.
        UrlScheme options = UrlScheme.parse("http://h/?__nav=0&__share=1");
        assertTrue(options.hasNavOverride);
        assertFalse(options.navOverride);
        assertTrue(options.hasShareOverride && options.shareOverride);
        assertFalse(options.hasRefreshOverride);
        // The value of __target is returned as the scheme, and a mailto: URL without that
        // parameter gives null.
        assertEquals("blank", UrlScheme.schemeOf("http://h/?a=1&__target=blank"));
        assertNull(UrlScheme.schemeOf("mailto:a@b.test"));
    }

    @Test
    public void configIsValidWhenOkAndLoadedWithinHalfAnHour() {
        AppConfig config = new AppConfig();
        config.isOk = true;
        // A load time 29 minutes old is still valid; taking off two more minutes makes it 31
        // minutes old and invalid.
        config.__t = System.currentTimeMillis() - 29 * 60 * 1000;
        assertTrue(config.isValid());
        config.__t -= 2 * 60 * 1000;
        assertFalse(config.isValid());
        config.__t = System.currentTimeMillis();
        // A fresh load time does not make the config valid once isOk is false.
        config.isOk = false;
        assertFalse(config.isValid());
    }
}
