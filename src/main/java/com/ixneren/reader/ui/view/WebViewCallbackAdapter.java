/*
 * No-op WebViewCallback, so subclasses override only the callbacks they need. Each boolean method
 * returns false and each void method does nothing.
 */
package com.ixneren.reader.ui.view;

public class WebViewCallbackAdapter implements WebViewCallback {
    public boolean onJsCall(WebViewController.JsFun fun, String params) {
        return false;
    }

    public boolean onUrlLoading(String url) {
        return false;
    }

    public void onTitleReceived(String title) {
    }

    public void onDownloadStarted() {
    }

    public void onJump(WebViewController.JumpedName jumpedName) {
    }

    public boolean onRefreshState(boolean complete, boolean lastError) {
        return false;
    }

    public void onLoadRequested(String url) {
    }
}
