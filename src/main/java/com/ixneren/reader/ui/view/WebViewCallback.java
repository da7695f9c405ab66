package com.ixneren.reader.ui.view;

/**
 * Events of a WebViewController; WebViewCallbackAdapter gives no-op defaults. onLoadRequested gets
 * the URL (or HTML) about to load.
 */
public interface WebViewCallback {
    boolean onJsCall(WebViewController.JsFun fun, String params);

    boolean onUrlLoading(String url);

    void onTitleReceived(String title);

    void onDownloadStarted();

    void onJump(WebViewController.JumpedName jumpedName);

    boolean onRefreshState(boolean complete, boolean lastError);

    void onLoadRequested(String url);
}
