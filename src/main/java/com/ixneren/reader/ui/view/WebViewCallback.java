package com.ixneren.reader.ui.view;

/**
 * Events of a WebViewController; WebViewCallbackAdapter gives no-op defaults. onPageStarted gets
 * the page title, onPageFinished the URL about to load, onReload a started download.
 */
public interface WebViewCallback {
    boolean onJsCall(WebViewController.JsFun fun, String params);

    boolean onUrlLoading(String url);

    void onPageStarted(String url);

    void onReload();

    void onJump(WebViewController.JumpedName jumpedName);

    boolean onRefreshState(boolean complete, boolean lastError);

    void onPageFinished(String curUrl);
}
