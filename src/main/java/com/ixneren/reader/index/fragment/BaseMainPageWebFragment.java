/*
 * Main-page fragment whose content is a web view loading the subclass's URL. initPage, called by
 * the base once the view is built, adds this class as a second offset listener and as the
 * title-bar listener, hooks the page title callback and opens the URL; onDestroyView removes those
 * before the base cleanup runs. The app bar offset toggles whether the web view is enabled, and
 * repeated quick taps on the title bar count toward copying the app database to storage.
 */
package com.ixneren.reader.index.fragment;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.text.TextUtils;
import android.view.View;

import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.TitleBarBehavior;
import com.ixneren.reader.ui.view.WebViewCallbackAdapter;
import com.ixneren.reader.ui.view.WebViewController;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.utils.FileUtil;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseMainPageWebFragment extends BaseMainPageFragment implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener {
    private WebViewController webView;
    private long lastClickTime = 0;
    private int clickCount = 0;

    @Override
    protected void initPage() {
        // Requires the layout to contain tab_bar_layout as a child of a CoordinatorLayout, as
        // appBarLayout and its params are used here without checks.
        appBarLayout.addOnOffsetChangedListener(this);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        if (layoutParams.getBehavior() instanceof TitleBarBehavior) {
            ((TitleBarBehavior) layoutParams.getBehavior()).setTitleBarListener(this);
        }
        titleBarView.setOnClickListener(this);
        webView = (WebViewController) findView(R.id.web_view);
        webView.setWebViewCallback(new WebViewCallbackAdapter() {
            @Override
            public void onTitleReceived(String title) {
                // Once the page reports a non-empty title, the left title-bar button is hidden.
                // Nothing in this class shows it again.
                if (!TextUtils.isEmpty(title)) {
                    titleBarView.setLeftVisibility(View.INVISIBLE);
                }
            }
        });
        loadUrl();
    }

    @Override
    public void onDestroyView() {
        // Runs before super.onDestroyView so these registrations are gone before the base class
        // clears its own.
        appBarLayout.removeOnOffsetChangedListener(this);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        if (layoutParams.getBehavior() instanceof TitleBarBehavior) {
            ((TitleBarBehavior) layoutParams.getBehavior()).setTitleBarListener(null);
        }
        super.onDestroyView();

    }

    protected abstract String getUrl();

    protected abstract String getPageTitle();

    private void loadUrl() {
        String url = getUrl();
        // A null or empty URL opens nothing.
        if (!TextUtils.isEmpty(url)) {
            webView.openUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(this, "onResume getClassName is " + getClass().getSimpleName());
        try {
            MobclickAgent.onPageStart(getClass().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log(this, "onPause getClassName is " + getClass().getSimpleName());
        try {
            MobclickAgent.onPageEnd(getClass().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reload() {
        if (webView != null) {
            webView.reloadWebView();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_view:
                if (getClass().getName().equals("CompetitiveFragment")) {
                    long timeMillis = System.currentTimeMillis();
                    // Taps at most 800 ms apart increment the count and a longer gap resets it to
                    // 0, so the first tap of a burst counts 0 and reaching 8 takes nine quick
                    // taps; the count then resets.
                    if (timeMillis - lastClickTime <= 800) {
                        clickCount++;
                    } else {
                        clickCount = 0;
                    }
                    lastClickTime = timeMillis;

                    if (clickCount == 8) {
                        FileUtil.copyFile("data/data/" + getActivity().getPackageName() + "/databases/SKDB.db", GlobalConstants.STORAGE_DIR, "SKDB.db");
                        ToastUtil.show(R.string.txt_database_import_success);
                        clickCount = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSearchChanged(String hint) {

    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // The offset is 0 when the app bar is fully expanded and negative as it collapses, so the
        // web view accepts input only while fully expanded.
        if (offset >= 0) {
            webView.setEnabled(true);
        } else {
            webView.setEnabled(false);
        }
    }

    @Override
    public boolean isContentScrollable() {
        // True only when the loaded content is taller than the view itself; a page with content
        // height 0 gives false.
        return webView.getContentHeight() > webView.getHeight();
    }
}
