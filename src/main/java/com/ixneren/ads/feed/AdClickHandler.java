package com.ixneren.ads.feed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ixneren.ads.AdvertisementService;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.listener.AdOverlayListener;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.WebViewActivity;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.RecommendWebActivity;
import com.ixneren.readerapi.utils.AppUtils;
import com.mianfeia.book.R;

/**
 * Opens the target of the app's own ads. adUrlType tells what quoteUrl is: 1 a web page,
 * 2 a book id (detail page), 3 an APK to download, 4 a page for the outside browser; any other
 * type opens a book-detail URL as the detail page, else as a web page. A click counts against the
 * ad's click limit for this user and device and is reported; once the limit is reached the ad
 * opens and reports nothing.
 */
public final class AdClickHandler {
    public static final int URL_WEB = 1, URL_BOOK = 2, URL_APK = 3, URL_BROWSER = 4;

    private AdClickHandler() {
    }

    public static void handleClick(Activity activity, AdvertData data, AdOverlayListener listener) {
        if (activity == null || data == null) {
            return;
        }
        String deviceId = AppUtils.getImei();
        String userId = String.valueOf(GlobalApp.getInstance().getMyUserId());
        if (!AdTracker.isUnderClickLimit(data, deviceId, userId)) {
            ToastUtil.show(R.string.ad_click_limit);
            return;
        }
        AdTracker.recordAdClick(data, deviceId, userId);
        AdTracker.reportClick(activity, data.getAdvId(), data);
        String url = data.getQuoteUrl();
        if (!TextUtils.isEmpty(url)) {
            switch (data.getAdUrlType()) {
                case URL_WEB:
                    openUrl(activity, url);
                    break;
                case URL_BOOK:
                    ReaderNavigator.openBookDetailById(activity, url);
                    break;
                case URL_APK:
                    Intent service = new Intent(activity, AdvertisementService.class);
                    service.putExtra(AdvertisementService.EXTRA_URL, url);
                    activity.startService(service);
                    ToastUtil.show(R.string.txt_app_downing);
                    break;
                case URL_BROWSER:
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                default:
                    if (!ReaderNavigator.openBookDetailFromUrl(activity, url)) {
                        openUrl(activity, url);
                    }
                    break;
            }
        }
        if (listener != null) {
            listener.onAdAction();
        }
    }

    /** Opens a web page in the app's web screen. */
    public static void openUrl(Activity activity, String url) {
        if (activity != null && !TextUtils.isEmpty(url)) {
            activity.startActivity(new Intent(activity, WebViewActivity.class).putExtra("url", url));
        }
    }

    /** Opens an earn task's page (RecommendWebActivity, extras "url" and "earnId"); its result comes back with requestCode. */
    public static void openUrlForResult(Activity activity, String url, int requestCode, int earnId) {
        if (activity != null && !TextUtils.isEmpty(url)) {
            Intent intent = new Intent(activity, RecommendWebActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("earnId", earnId);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
