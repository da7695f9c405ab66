package com.ixneren.reader.ui.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixneren.reader.index.fragment.FragmentTabIndex;
import com.ixneren.reader.ui.AnalyticsSupportedActivity;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.ixneren.readerapi.network.UrlManager;
import com.mianfeia.book.R;
import com.umeng.socialize.UMShareAPI;

/**
 * A web page opened from another page or a board (extras "url", "web_refresh_flag"): the title
 * follows the page, back goes through the page history first. With web_refresh_flag 1 the page
 * reloads when the user comes back to it.
 */
public class StartNewWebActivity extends AnalyticsSupportedActivity {
    protected WebViewController webView;
    protected TitleBarView titleBar;
    private int refreshFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_webview);
        refreshFlag = getIntent().getIntExtra("web_refresh_flag", 0);
        titleBar = (TitleBarView) findViewById(R.id.title_bar_view);
        titleBar.setLeftDrawable(R.drawable.icon_back);
        titleBar.setOnTitleBarClickListener(new TitleBarView.OnTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                onBackPressed();
            }

            @Override
            public void onRightClick(int position) {
            }
        });
        webView = (WebViewController) findViewById(R.id.web_view);
        webView.setWebViewCallback(new WebViewCallbackAdapter() {
            @Override
            public void onTitleReceived(String title) {
                if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(title.trim())) {
                    titleBar.setTitle(title);
                }
            }
        });
        loadNewUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public String getPageId() {
        return "web_page";
    }

    /** Loads url (relative ones below the server) in this page. */
    public void loadNewUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url.startsWith("http") ? url : UrlManager.getCommonUrl(url));
        }
    }

    /** The main screen's make-money tab, in place of this page. */
    public void openMakeMoney() {
        startActivity(FrameActivity.instance(this, FragmentTabIndex.MAKE_MONEY.index));
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (refreshFlag == 1) {
            webView.reloadWebView();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (webView == null || webView.getVisibility() != android.view.View.VISIBLE || !webView.goBack()) {
            super.onBackPressed();
        }
    }
}
