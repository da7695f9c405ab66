package com.ixneren.reader.ui.util;

/**
 * Holds the WebView user agent read once at start (GlobalApp.initUserAgent) for the requests that
 * send it.
 */
public class WebViewCallback {
    private static final WebViewCallback instance = new WebViewCallback();
    private volatile String userAgent;

    public static WebViewCallback getInstance() {
        return instance;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
