package com.ixneren.readerapi.network;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.utils.Logger;

/**
 * Every server address the app uses. The base comes from one setting, the manifest meta-data
 * SERVER_URL; the main (API), https and web-page addresses all sit below it.
 */
public final class UrlManager {
    private static final String TAG = "UrlManager";
    private static final String BOOK_DETAIL_PAGE = "/cx/bookDetail";
    private static final String MY_VIP_PAGE = "/cx/vip/myVip";

    private static String baseUrl;

    private UrlManager() {
    }

    /** Reads SERVER_URL from the manifest; kept without its trailing slash. */
    public static synchronized void init() {
        String url = null;
        try {
            GlobalApp app = GlobalApp.getInstance();
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                url = info.metaData.getString("SERVER_URL");
            }
        } catch (Exception e) {
            Logger.error(TAG, "SERVER_URL not readable: " + e);
        }
        if (TextUtils.isEmpty(url)) {
            Logger.error(TAG, "no SERVER_URL meta-data in the manifest");
            return;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        baseUrl = url;
    }

    private static String base() {
        if (baseUrl == null) {
            init();
        }
        return baseUrl == null ? "" : baseUrl;
    }

    /** Base of the app's API calls (paths start with "/"). */
    public static String getMainUrl() {
        return base();
    }

    /** The secure API address; the one setting serves both here. */
    public static String getMainHttpsUrl() {
        return base();
    }

    /**
     * A page URL: relative ones go below the base; pages of this server get the user, version and
     * channel added (other hosts' URLs pass unchanged).
     */
    public static String getCommonUrl(String url) {
        if (url == null) {
            return null;
        }
        if (!url.startsWith("http")) {
            url = base() + (url.startsWith("/") ? "" : "/") + url;
        } else if (!url.startsWith(base())) {
            return url;
        }
        GlobalApp app = GlobalApp.getInstance();
        return addParams(url, "uid", "" + app.getMyUserId(), "ver", app.getVersionName(), "cnid", app.getCnid());
    }

    /** getCommonUrl plus the screen size, for pages marked "$parmurl". */
    public static String getUrlForMoreParams(String url) {
        GlobalApp app = GlobalApp.getInstance();
        url = getCommonUrl(url);
        if (url == null || !url.startsWith(base())) {
            return url;
        }
        return addParams(url, "sw", "" + app.getScreenWidth(), "sh", "" + app.getScreenHeight());
    }

    public static String getAdvertUrl(String advId, int type) {
        return addParams(base() + "/cx/advert", "advId", advId, "type", "" + type, "uid", "" + GlobalApp.getInstance().getMyUserId());
    }

    /** type 0 show, 1 click. */
    public static String getAdvertReportUrl(int type, String advId, int adApplyId, int pageType) {
        return addParams(base() + "/cx/advertReport", "type", "" + type, "advId", advId,
                "adId", "" + adApplyId, "pageType", "" + pageType);
    }

    public static String getAYangAPIUrl() {
        return base() + "/ayang/api";
    }

    /** Ad images given as a path below the server. */
    public static String getShelfAdImageUrl(String path) {
        return base() + (path.startsWith("/") ? "" : "/") + path;
    }

    public static String getShareImgUrl() {
        return base() + "/img/share.png";
    }

    public static String getShareContentUrl() {
        return base() + "/cx/share";
    }

    public static String getWXShareContentUrl() {
        return base() + "/cx/share?from=wx";
    }

    /** Relative; callers pass it through getCommonUrl. */
    public static String getIntegralShopUrl() {
        return "/cx/integralShop";
    }

    /** Paths below getMainUrl(). */
    public static String getVipInsertSwitchUrl() {
        return "/cx/vipInsertSwitch";
    }

    public static String getUpToServerSubsidizationUrl() {
        return "/cx/vipSubsidy";
    }

    public static String getLiveIndexUrl(String liveKey) {
        return getCommonUrl(addParams("/cx/live/index", "key", liveKey));
    }

    public static String getLiveAttentionUrl(String liveKey, String userId) {
        return getCommonUrl(addParams("/cx/live/attention", "key", liveKey, "anchorId", userId));
    }

    public static String getAuthorIndexUrl(String authorId) {
        return getCommonUrl(addParams("/cx/authorIndex", "authorid", authorId));
    }

    public static String getCategoryUrl(String categoryId) {
        return getCommonUrl(addParams("/cx/category", "categoryid", categoryId));
    }

    public static boolean isMyVipUrl(String url) {
        return url != null && url.contains(MY_VIP_PAGE);
    }

    /** The book id of a book-detail page URL (…/cx/bookDetail…?bookid=ID), else null. */
    public static String getDetailPageBookId(String url) {
        if (url == null || !url.contains(BOOK_DETAIL_PAGE)) {
            return null;
        }
        String id = Uri.parse(url).getQueryParameter("bookid");
        return TextUtils.isEmpty(id) ? null : id;
    }

    private static String addParams(String url, String... keyValues) {
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (uri.isHierarchical() && uri.getQueryParameter(keyValues[i]) != null) {
                continue;
            }
            builder.appendQueryParameter(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
        }
        return builder.build().toString();
    }
}
