/*
 * Shows the page named by the "url" extra inside a WebViewController, with the title bar tracking
 * the page title. Back presses step through the page's history before closing. When the "frompush"
 * extra is set, closing by back or by a download start also starts FrameActivity with new-task and
 * clear-top flags. initWebView wires the callbacks and the title bar, then loads the URL.
 */
package com.ixneren.reader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.ixneren.reader.ui.view.WebViewCallbackAdapter;
import com.ixneren.reader.ui.view.WebViewController;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;

public class WebViewActivity extends AnalyticsSupportedActivity implements View.OnClickListener {
    private String url = null;
    private WebViewController webView;
    private TitleBarView titleBar;
    /**
     * Set from the "frompush" extra; false when absent.
     */
    private boolean fromPush = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_webview);
        url = getIntent().getStringExtra("url");
        fromPush = getIntent().getBooleanExtra("frompush",false);
        initWebView();

    }

    @Override public String getPageId() {
        return null;
    }

    private void initWebView() {
        webView  = (WebViewController) findViewById(R.id.web_view);
        webView.setWebViewCallback(new WebViewCallbackAdapter(){
            @Override
            public void onTitleReceived(String title) {
                // Empty titles are ignored, so the bar keeps its previous text.
                if(!TextUtils.isEmpty(title)){
                    titleBar.setTitle(title);
                }
            }

            @Override
            public void onDownloadStarted() {
                // A download start ends this screen; when opened from a push, FrameActivity, the
                // screen openHome also opens, is started first.
                if(fromPush){
                    Intent intent = new Intent(WebViewActivity.this,FrameActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
            }
        });
        titleBar = (TitleBarView) findViewById(R.id.title_bar_view);
        titleBar.setLeftDrawable(R.drawable.icon_back);
        titleBar.setOnTitleBarClickListener(new TitleBarView.OnTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                // The left button goes through onBackPressed, so it also walks the web history
                // first.
                WebViewActivity.this.onBackPressed();
            }
            @Override
            public void onRightClick(int position) {
            }
        });
        // Must stay after titleBar is assigned, because onTitleReceived reads titleBar.
        loadUrl();
    }

    private void loadUrl() {
        // Nothing is loaded for a null or empty URL.
        if (!TextUtils.isEmpty(url)) {
            // The $parmurl marker is removed and the rest is passed to getUrlForMoreParams.
            // Example: "page$parmurl" becomes "page" before that call.
            if (url.contains("$parmurl")) {
                url = url.replace("$parmurl", "");
                url = UrlManager.getUrlForMoreParams(url);
            }
            Logger.log(this,"reloadWeb:  urlString = "+url);
            webView.loadUrl(url);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onBackPressed() {
        try {
            boolean wentBack = false;
            if (webView != null && webView.getVisibility() == View.VISIBLE) {
                // goBack reports whether the web view had history to return to; when it did, the
                // activity stays open.
                wentBack = webView.goBack();
            }
            if (wentBack) {
                return;
            }
            super.onBackPressed();
            // After the normal back handling, a push-opened page also starts FrameActivity as a
            // new or cleared task.
            if(fromPush){
                Intent intent = new Intent(this,FrameActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
