// Stand-in for the Toutiao (Pangle) ad SDK: TTAdManager.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTAdManager {
    String appId;
    String name;

    public TTAdManager setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public TTAdManager setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Ignores the theme, unlike Pangle, which applies it to the title bar of its landing page.
     */
    public TTAdManager setTitleBarTheme(int theme) {
        return this;
    }

    public TTAdNative createAdNative(Activity activity) {
        return new TTAdNative(activity, this);
    }
}
