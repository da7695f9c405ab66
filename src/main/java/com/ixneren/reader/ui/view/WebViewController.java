/*
 * Wraps a WebView in a pull-to-refresh layout, adding a progress bar, an error view with retry,
 * and navigation handling that sends each link to an app screen, to the system, or into the view
 * itself. Loads start through loadUrl, loadHtml or reload; each hides the error view, and loadUrl
 * and loadHtml also report the request to the callback. When a page finishes, the clients report
 * its title, stop the refresh spinner and record history. Back navigation first uses an optional
 * URL stack kept by the app, then steps back through the WebView's own list. Detaching from the
 * window destroys the WebView and the bridge and sets webView to null.
 */
package com.ixneren.reader.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ixneren.ads.AdvertisementService;
import com.ixneren.ads.feed.AdTracker;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.util.H5Android;
import com.ixneren.reader.ui.util.StatisticsManager;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

public class WebViewController extends SwipeRefreshLayout implements
        SwipeRefreshLayout.OnRefreshListener {
    private WebView webView;
    private EmptyView emptyView;
    private ProgressBar progressBar;
    /**
     * Main-thread handler used for delayed progress steps and posted work; it is set to null on
     * detach, so methods that check it for null then do nothing.
     */
    public Handler handler;
    private Activity activity;
    /**
     * Set by onReceivedError and cleared in onPageStarted only while the network is up; while it
     * is set, page titles are not passed on, so the error state keeps its blank title.
     */
    private boolean loadFailed;
    /**
     * The latest progress reported by the page, which the animated bar may climb toward past 80.
     */
    private int targetProgress;
    /**
     * Size of the WebView back-forward list at the last finished page, so recordHistory can tell a
     * new entry from a reload or a back step.
     */
    private int historySize = 0;

    private boolean progressEnabled = true;
    private H5Android jsBridge;
    private UrlHistory urlHistory;
    private WebViewCallback callback;

    private static final String CACHE_DIR = "/webcache";

    private WebViewClient webViewClient = new WebViewClient() {

        // Returns true when the app or the system takes the URL, and otherwise falls back to the
        // default, which lets the WebView load it; an empty URL gets that default false.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            boolean handled = false;
            if (!TextUtils.isEmpty(url)) {
                if (ReaderNavigator.openBookDetailFromUrl(activity, url)) {
                    handled = true;
                } else if (UrlManager.isMyVipUrl(url)) {
                    ReaderNavigator.openMonthly(activity);
                    handled = true;
                } else {
                    if (callback != null) {
                        callback.onLoadRequested(url);
                    }
                    // This sign-in host keeps the default handling.
                    if (url.startsWith("https://xui.ptlogin2.qq.com")) {
                        // QQ登录页面按默认方式处理
                        handled = super.shouldOverrideUrlLoading(view, url);
                    } else if (url.contains("/iwanvi://third.payed")) {
                        if (callback != null) {
                            callback.onRefreshState(true, false);
                        }
                        handled = true;
                    } else {
                        WebView.HitTestResult hitTestResult = view.getHitTestResult();
                        // When the view gives no hit-test result, the URL loads in this view and
                        // the app and system routing below is skipped.
                        if (!TextUtils.isEmpty(url) && hitTestResult == null) {
                            view.loadUrl(url);
                            return true;
                        }
                        Uri uri = Uri.parse(url);
                        String scheme = uri.getScheme();
                        // Other schemes, and pages of other sites (kept away from the page bridge),
                        // go to the system.
                        if ((!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
                                || !url.startsWith(UrlManager.getMainUrl() + "/")) {
                            handled = true;
                        }
                        if (handled) {
                            // If no app can open the URI, the exception is printed and the URL is
                            // still reported as handled, so the WebView does not load it either.
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                            handled = true;
                            if (handled) {
                                return handled;
                            }
                        }
                        handled = super.shouldOverrideUrlLoading(view, url);
                    }
                }
            }
            return handled;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling the handler aborts the load of a page whose certificate failed.
            if (handler != null) {
                handler.cancel();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (AppUtils.isNetworkAvailable()) {
                loadFailed = false;
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (webView == null) {
                return;
            }
            // The title is passed on only after a load that did not fail, so the error screen
            // keeps the blank title set in onReceivedError.
            String title = view.getTitle();
            if (!TextUtils.isEmpty(title) && callback != null && !loadFailed) {
                callback.onTitleReceived(title);
            }
            stopRefreshing();
            recordHistory(url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            loadFailed = true;
            // The error view shows a server-error or an offline state depending on whether the
            // network is up; tapping either one triggers a reload.
            if (AppUtils.isNetworkAvailable()) {
                emptyView.show(EmptyView.EmptyViewType.NET_ERR);
            } else {
                emptyView.show(EmptyView.EmptyViewType.NO_NET);
            }
            // Blanks the page body so the failed page's content does not show behind the error
            // view.
            webView.loadUrl("javascript:document.body.innerHTML=' '");
            if (callback != null) {
                callback.onTitleReceived(" ");
            }
        }
    };

    /**
     * Drives the progress bar, passes on titles and shows JavaScript alert and confirm prompts as
     * native dialogs.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (progressEnabled) {
                setProgressBar(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (!loadFailed && !TextUtils.isEmpty(title) && callback != null) {
                callback.onTitleReceived(title);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(activity);
            b.setTitle("Alert");
            b.setMessage(message);
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            b.setCancelable(false);
            b.create().show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(activity);
            b.setTitle("Confirm");
            b.setMessage(message);
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });
            // Dismissing with back or outside touch counts as cancel, so the script's confirm call
            // is always answered.
            b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });

            b.create().show();
            return true;
        }
    };

    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                    String mimetype, long contentLength) {
            // Download links are not fetched by the WebView; the URL goes to AdvertisementService
            // in the "Down_App_Action" extra, and a toast tells the user the download has started.
            try {
                Intent intentDownload = new Intent(activity, AdvertisementService.class);
                intentDownload.putExtra("Down_App_Action", url);
                activity.startService(intentDownload);

                ToastUtil.show(R.string.txt_app_downing);
                if (callback != null) {
                    callback.onDownloadStarted();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public enum JsFun {
        CLOSE_DIALOG
    }

    public WebViewController(Context context) {
        super(context);
        init(context);
    }

    public WebViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Finds the host Activity, either the context itself or the base of a theme wrapper, because
     * dialogs, intents, the bridge and the cache path all need it. The layout must be inflated
     * before the findViewById calls, and activity must be set before initWebSettings builds the
     * cache path.
     */
    private void init(Context context) {
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextThemeWrapper) {
            Context baseContext = ((ContextThemeWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                activity = (Activity) baseContext;
            }
        }
        if (activity == null) {
            activity = (Activity) context;
        }

        urlHistory = new UrlHistory();

        LayoutInflater.from(context).inflate(R.layout.webview_layout, this, true);
        setOnRefreshListener(this);
        handler = new Handler(Looper.getMainLooper());

        progressBar = (ProgressBar) findViewById(R.id.webview_progress);
        emptyView = (EmptyView) findViewById(R.id.error_view);
        emptyView.setVisibility(View.GONE);
        emptyView.setOnClickListener(new EmptyView.EmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(EmptyView.EmptyViewType viewType) {
                switch (viewType) {
                    case NO_NET:
                    case NET_ERR:
                        hideEmptyView();
                        reload();
                        break;
                    default:
                        break;
                }
            }
        });
        webView = (WebView) findViewById(R.id.inner_web_view);
        initWebSettings();
        requestLayout();
    }

    private void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initWebSettings() {
        // Consuming long-presses suppresses the WebView's text selection and context menu, except
        // on editable fields, so inputs keep their normal long-press behavior.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (webView != null) {
                    WebView.HitTestResult result = webView.getHitTestResult();
                    if (result != null && result.getType() == WebView.HitTestResult.EDIT_TEXT_TYPE) {
                        return false;
                    }
                }
                return true;
            }
        });

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);// 滚动条风格，为0指滚动条不占用空间，直接覆盖在网页上
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(false);

        try {
            webSettings.setJavaScriptEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSavePassword(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // The database and app-cache paths share one folder under the app files directory;
        // clearWebCache deletes the entries in that same folder.
        String appCachePath = activity.getFilesDir().getAbsolutePath() + CACHE_DIR;
        webSettings.setDatabasePath(appCachePath);
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAppCacheEnabled(true);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        webView.setDownloadListener(downloadListener);
        // The bridge receives this controller, so page scripts reach it through the "stub" object;
        // onDetachedFromWindow removes that name and destroys the bridge.
        jsBridge = new H5Android(activity, this);
        webView.addJavascriptInterface(jsBridge, "stub");
    }

    /** The pull-to-refresh target is the layout's frame; only a page scrolled to its top may pull. */
    @Override
    public boolean canChildScrollUp() {
        // canScrollVertically(-1) is true while content remains above the viewport, which blocks
        // the refresh gesture.
        return webView != null && webView.canScrollVertically(-1);
    }

    public void setProgressEnabled(boolean progressEnabled) {
        this.progressEnabled = progressEnabled;
    }


    private boolean isPaySuccessUrl(String url) {
        // Pages matching this marker are never pushed onto urlHistory, so going back cannot reopen
        // a payment result.
        return url.contains("pay!success.xhtml");
    }

    public void reload() {
        hideEmptyView();
        webView.reload();
    }

    public void openUrl(String url) {
        loadUrl(url);
    }

    @Override
    public void onRefresh() {
        hideEmptyView();
        if (!TextUtils.isEmpty(getUrl())) {
            String statisticId = null;
            if (getUrl().contains("/cx/index")) {
                statisticId = "1-2";
            } else if (getUrl().contains("/pages/flindex.jsp")) {
                statisticId = "1-3";
            } else if (getUrl().contains("/cx/phindex")) {
                statisticId = "1-4";
            }

            if (statisticId != null) {
                StatisticsManager.getInstance().logEvent("2012", statisticId);
            }
            reloadWebView();
        } else {
            setRefreshing(false);
        }
    }

    /**
     * Posts to the main thread so callers on other threads can use it; a null html loads an empty
     * page, and the callback gets the markup itself rather than a URL.
     */
    public void loadHtml(final String html) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        hideEmptyView();
                        webView.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "UTF-8", null);
                        if (callback != null) {
                            callback.onLoadRequested(html);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Records the target, then schedules progressRunnable to animate the bar after 300 ms.
     */
    public void setProgressBar(int newProgress) {
        if (webView == null || handler == null) {
            return;
        }
        targetProgress = newProgress;
        handler.postDelayed(progressRunnable, 300);
    }

    /**
     * Raises the bar by 10 every 300 ms up to 80 on its own, and past 80 only as far as
     * targetProgress allows. For example, from 20 with a target of 50 it climbs to 80 and waits;
     * once the target is 100 it steps to 90 and 100, and on the next run it hides the bar and
     * resets it to 20.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            int progress = progressBar.getProgress();
            if (progress == 100) {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(20);
                handler.removeCallbacks(progressRunnable);
            } else if (progress + 10 <= 80 || progress + 10 <= targetProgress) {
                progressBar.setProgress(progress + 10);
                handler.postDelayed(progressRunnable, 300);
            }
        }
    };

    public int getContentHeight() {
        int ret = 0;
        if (webView != null) {
            // Content height is in CSS pixels, so it is scaled to screen pixels; for example, 1000
            // at a scale of 1.5 gives 1500.
            ret = (int) (webView.getContentHeight() * webView.getScale());
        }
        return ret;
    }

    public void stopRefreshing() {
        setRefreshing(false);
    }

    public void loadUrl(final String url) {
        if (webView == null) {
            return;
        }
        // Posting through the WebView runs the load on its UI thread after any pending layout;
        // empty URLs and a WebView destroyed in the meantime are both skipped.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null && !TextUtils.isEmpty(url)) {
                    hideEmptyView();
                    webView.loadUrl(url);
                    if (callback != null) {
                        callback.onLoadRequested(url);
                    }
                }
            }
        });
    }

    public void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void reloadWebView() {
        if (webView != null) {
            // Runs the reload on the WebView's queue and checks again that the view was not
            // destroyed before the post ran.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        reload();
                    }
                }
            });
        }
    }

    public String getUrl() {
        return webView == null ? null : webView.getUrl();
    }

    /**
     * 停止加载
     */
    public void stopLoading() {
        if (webView != null) {
            webView.stopLoading();
        }
    }

    public void onAdSliderTouch(String action) {
        Logger.log(this, "onTouchInAdSlider action is " + action);
        // While a finger is down on an ad slider, the parent may not steal the drag; "up" and any
        // other action hand touch interception back.
        if ("down".equals(action)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if ("up".equals(action)) {
            getParent().requestDisallowInterceptTouchEvent(false);
        } else {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    /**
     * App-kept stack of visited URLs that, while active, takes priority over the WebView's own
     * history in goBack. The list is created on the first push and set back to null by clear.
     */
    class UrlHistory {
        private boolean active = false;

        private List<String> urls;

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        /**
         * Skips a URL equal to the current top, so pushing A, A, B leaves [A, B].
         */
        public void push(String url) {
            if (urls == null) {
                urls = new ArrayList<String>();
            }
            String last = urls.isEmpty() ? null : urls.get(urls.size() - 1);
            if (!url.equals(last)) {
                urls.add(url);
            }
        }

        public String getUrlAt(int i) {
            // An index out of range, or a list not yet created, gives null instead of throwing.
            return urls != null && i >= 0 && urls.size() > i ? urls.get(i) : null;
        }

        public void removeAt(int i) {
            if (urls != null && i >= 0 && urls.size() > i) {
                urls.remove(i);
            }
        }

        public void clear() {
            if (urls != null) {
                urls.clear();
                urls = null;
            }
        }

        public int size() {
            return urls == null ? 0 : urls.size();
        }
    }

    public void clearHistory() {
        try {
            this.webView.clearHistory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes the URL only when the WebView list grew since the last finished page, so reloads and
     * back steps, which keep the size the same, are not recorded. historySize is updated on every
     * call, even while urlHistory is inactive.
     */
    private void recordHistory(String url) {
        try {
            WebBackForwardList list = webView.copyBackForwardList();
            if (urlHistory != null && urlHistory.isActive() && !TextUtils.isEmpty(url)
                    && !isPaySuccessUrl(url) && list.getSize() > historySize) {
                Logger.d("WebViewUtils", "addStoreUrls url: " + url);
                urlHistory.push(url);
            }
            historySize = list.getSize();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean goBack() {
        // 访问历史回退
        if (urlHistory != null && urlHistory.isActive()) {
            // A single entry is the first page, so there is nothing to go back to and the caller
            // should handle back itself.
            if (urlHistory.size() == 1) {
                return false;
            }

            String url = null;
            String last = null;
            {
                // Pops the top entry, then any entries below it with the same URL, and stops at
                // the first different one, which stays on the stack. For example, [A, B, C] pops
                // C, opens B and leaves [A, B]; when B finishes loading, the dedup in push keeps
                // it from being stored twice.
                while (urlHistory.size() != 0) {
                    int lastIndex = urlHistory.size() - 1;
                    url = urlHistory.getUrlAt(lastIndex);
                    if (last == null || url.equals(last)) {
                        urlHistory.removeAt(lastIndex);
                        last = url;
                    } else {
                        break;
                    }
                }
            }
            // An empty stack deactivates this mode, and with no URL found, control falls through
            // to the WebView's own history.
            if (urlHistory.size() == 0) {
                urlHistory.setActive(false);
            }
            if (!TextUtils.isEmpty(url)) {
                openUrl(url);
                return true;
            }
        }

        // 页面访问减法回退
        if (webView.canGoBack()) {
            WebBackForwardList list = webView.copyBackForwardList();
            int now = list.getCurrentIndex();
            if (list != null && now > 0) {
                String last = null;
                int i = now;
                // Walks back from the current entry past every entry with the current URL. With
                // entries [A, B, B] and the current index at 2, the walk stops at index 0, and
                // goBackOrForward(-2) lands on A. If every entry has the same URL, i reaches -1
                // and back is not handled.
                for (; i >= 0; i--) {
                    WebHistoryItem item = list.getItemAtIndex(i);
                    String url = item.getUrl();
                    if (last == null || url.equals(last)) {
                        last = url;
                    } else {
                        break;
                    }
                }
                Logger.d("WebViewUtils", "onbackpress now:" + now + ", i:" + i);
                if (i < 0) {
                    return false;
                }

                hideEmptyView();
                webView.goBackOrForward(i - now);
                if (callback != null) {
                    // A null URL tells the callback that a load came from going back rather than
                    // from a new address.
                    callback.onLoadRequested(null);
                }
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending progress steps and posted loads are dropped first, so none of them runs against
        // the WebView destroyed below.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (jsBridge != null) {
            jsBridge.destroy();
            jsBridge = null;
        }
        webView.stopLoading();
        webView.removeJavascriptInterface("stub");
        webView.removeAllViews();
        webView.destroy();
        webView = null;
        setOnRefreshListener(null);
        callback = null;
        activity = null;
        AdTracker.clearCachedAds(this);
    }

    /**
     * Posted to the main thread; a disabled SwipeRefreshLayout ignores the pull gesture.
     */
    public void setDisablePullRefresh(final boolean disable) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (disable) {
                            setEnabled(false);
                        } else {
                            setEnabled(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /** Drops the page cache (memory and disk) and the app-cache files below CACHE_DIR. */
    public void clearWebCache() {
        if (webView != null) {
            webView.clearCache(true);
        }
        java.io.File[] files = new java.io.File(getContext().getFilesDir(), CACHE_DIR).listFiles();
        // Only the direct entries of the folder are deleted; File.delete fails on a subdirectory
        // that still has files, and its result is not checked.
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    public void setWebViewCallback(WebViewCallback callback) {
        this.callback = callback;
    }

    public boolean dispatchJsFun(JsFun fun, String params) {
        // Script calls from the bridge count as handled only when a callback is set and reports
        // that it handled them.
        return callback != null && callback.onJsCall(fun, params);
    }

    public boolean dispatchUrl(String url) {
        // Returns false when no callback is set.
        return callback != null && callback.onUrlLoading(url);
    }

    public enum JumpedName {
        WEIXIN, SMS, UNKNOWN
    }
}
