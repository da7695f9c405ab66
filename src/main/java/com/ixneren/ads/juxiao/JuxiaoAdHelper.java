package com.ixneren.ads.juxiao;

import android.app.Activity;

import com.ixneren.reader.ui.WebViewActivity;

/**
 * Where JUXIAO ads open their landing pages: the app's own web screen (extra "url").
 */
public final class JuxiaoAdHelper {
    private JuxiaoAdHelper() {
    }

    public static Class<? extends Activity> getLandingPageView() {
        return WebViewActivity.class;
    }
}
