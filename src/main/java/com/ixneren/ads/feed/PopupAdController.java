/*
 * Shows a popup ad for one position over an activity, either as a GDT interstitial loaded through
 * the SDK or as an image popup fetched with Universal Image Loader. show first passes a chain of
 * gates: the ad must be visible, the activity alive, a once-a-day flag must allow position GG-54,
 * and a minimum gap in hours since the last recorded show, kept per position through
 * EarnTaskManager, must have passed. It then branches on the ad type. The current interstitial,
 * popup and image URL are kept in fields so that a new show or destroy can close what is on
 * screen, and the async callbacks compare against these fields to ignore results from an earlier
 * request.
 */
package com.ixneren.ads.feed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;

import com.ixneren.ads.listener.AdCallback;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.view.AdPlaquePopup;
import com.ixneren.reader.ui.ReadActivity;
import com.ixneren.reader.ui.util.EarnIntegralHelper;
import com.ixneren.reader.ui.util.EarnTaskManager;
import com.ixneren.reader.ui.view.RecommendWebActivity;
import com.ixneren.reader.util.EarnMoneyUtil.EarnMoneyHost;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.ads.interstitial.InterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * 插屏弹窗广告控制器
 */
public class PopupAdController {
    private static final String TAG = PopupAdController.class.getSimpleName();

    private Activity activity;
    private String position;
    private View anchorView;

    private String imageUrl;
    private InterstitialAD interstitialAd;
    private AdPlaquePopup popupWindow;

    /**
     * anchorView is the view the image popup is shown against. The activity reference is held
     * until destroy clears it.
     */
    public PopupAdController(Activity activity, View anchorView, String position) {
        this.activity = activity;
        this.position = position;
        this.anchorView = anchorView;
    }

    /**
     * 显示插屏广告
     */
    @SuppressLint("SimpleDateFormat")
    public void show(AdvertData ad, final AdCallback callback) {
        // Any ad from a previous call is closed first, even if the checks below then reject the
        // new ad.
        dismissAds();
        if (ad == null || !ad.isVisible() || activity == null || activity.isFinishing() || TextUtils.isEmpty(position)) {
            return;
        }
        //GG-54广告位一天只弹出一次
        if ("GG-54".equals(position)) {
            // The key embeds today's date, so each calendar day uses a fresh key. Both show paths
            // write false under the same key after a display, which makes this check stop later
            // calls on that day.
            String key = "GG-54" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            if (!EarnTaskManager.getInstance().getDailyFlag(key, true)) {
                //当天已显示过则不再显示
                return;
            }
        }
        //距上次展示未超过间隔时间（小时）则不显示
        long showInterval = ad.getShowTime() * 60L * 60 * 1000;
        long lastShowTimeInPrefs = EarnTaskManager.getInstance().getLastShowTime(position);
        // getShowTime counts hours: a value of 2 gives 2 * 3,600,000 = 7,200,000 ms, so the ad is
        // skipped until two hours after the last recorded show. A value of 0 means no gap.
        if ((System.currentTimeMillis() - lastShowTimeInPrefs) < showInterval) {
            return;
        }
        // Type 4 means an SDK ad, and only the GDT SDK id is handled, so a type-4 ad with any
        // other SDK id shows nothing. Every other type is treated as an image ad.
        int adType = ad.getAdType();
        if (adType == 4) {//广点通插屏广告
            if ("GDT".equals(ad.getSdkId())) {
                showGdtInterstitial(ad, callback);
            }
        } else {//图片广告
            showImageAd(ad, callback);
        }
    }

    //显示图片广告
    private void showImageAd(final AdvertData ad, final AdCallback callback) {
        // An empty image URL ends the call silently, without any callback.
        if (!TextUtils.isEmpty(ad.getImageUrl())) {
            imageUrl = ad.getImageUrl();
            ImageLoader.getInstance().loadImage(imageUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                }

                @SuppressLint("SimpleDateFormat")
                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    if (activity != null && !activity.isFinishing()) {
                        // The loaded bitmap is used only if it is valid and its URL still equals
                        // the imageUrl field. dismissAds nulls that field, so an image that
                        // finishes loading after a newer show or destroy is dropped. The show time
                        // is therefore recorded only once the image is ready, and a failed load
                        // does not start the hour gap.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            //判断当前图片是否是目标图片
                            if (imageUrl != null && imageUrl.equals(s)) {
                                //记录广告展示时间
                                EarnTaskManager.getInstance().setLastShowTime(position, System.currentTimeMillis());
                                // The popup is kept in a field so dismissAds can close it. Its
                                // dismissal is forwarded to the caller as onAdDismissed.
                                popupWindow = new AdPlaquePopup(activity, ad, new PopupWindow.OnDismissListener() {
                                    @Override
                                    public void onDismiss() {
                                        if (callback != null) {
                                            callback.onAdDismissed();
                                        }
                                    }
                                });
                                popupWindow.show(anchorView);
                                //GG-54广告位一天只弹出一次
                                if ("GG-54".equals(position)) {
                                    String key = "GG-54" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                                    // Writing false under today's key is what makes the GG-54
                                    // check in show reject further calls on the same day.
                                    EarnTaskManager.getInstance().setDailyFlag(key, false);
                                }
                                AdTracker.reportShow(null, position, ad);
                                if (callback != null) {
                                    callback.onAdShown();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
        }
    }

    //显示广点通插屏广告
    private void showGdtInterstitial(final AdvertData ad, final AdCallback callback) {
        // Both ids come from string resources, and if either is empty the load is skipped with no
        // callback.
        String appId = activity.getString(R.string.gdt_app_id);
        String posId = activity.getString(R.string.gdt_inter_id);
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) return;
        AdTracker.reportLoad(position, "GDT");
        interstitialAd = new InterstitialAD(activity, appId, posId);
        // A local copy of the new instance lets onADReceive tell whether this load is still
        // current. dismissAds nulls the field and a later call replaces it, so a stale receive no
        // longer matches.
        final InterstitialAD loadingAd = interstitialAd;
        interstitialAd.setADListener(new InterstitialADListener() {
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onADReceive() {
                if (activity != null && !activity.isFinishing() && interstitialAd == loadingAd) {
                    // onAdShown and the show time are recorded when the ad is received, before
                    // show is called. The AdTracker show report waits for onADExposure.
                    if (callback != null) callback.onAdShown();
                    EarnTaskManager.getInstance().setLastShowTime(position, System.currentTimeMillis());//记录广告展示时间
                    interstitialAd.show();
                    //GG-54广告位一天只弹出一次
                    if ("GG-54".equals(position)) {
                        String key = "GG-54" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                        EarnTaskManager.getInstance().setDailyFlag(key, false);
                    }
                }
            }

            @Override
            public void onADOpened() {
            }

            @Override
            public void onADExposure() {
                AdTracker.reportShow(null, position, ad);
            }

            @Override
            public void onADClicked() {
                AdTracker.reportClick(null, position, ad);
                // The version tag is GDT followed by a random digit from 0 to 4, for example GDT3.
                reportAdClick("GDT" + new Random().nextInt(5));
                if (interstitialAd != null) {
                    // A click closes the interstitial popup.
                    interstitialAd.closePopupWindow();
                }
            }

            @Override
            public void onADLeftApplication() {
            }

            @Override
            public void onADClosed() {
                if (callback != null) callback.onAdDismissed();
            }

            @Override
            @SuppressLint("DefaultLocale")
            public void onNoAD(AdError error) {
                // A failed load is reported to AdTracker, but the callback receives neither
                // onAdShown nor onAdDismissed.
                AdTracker.reportFail(position, ad);
                if (error != null) {
                    Logger.d(TAG, String.format("showGDT, error code: %d, error msg: %s", error.getErrorCode(),
                            error.getErrorMsg()));
                    AdTracker.logSdkResponse(ad.getAdvId(), "GDT", 2, error.getErrorCode() + "");
                }
            }
        });
        interstitialAd.loadAD();
    }

    //广告点击收益奖励
    private void reportAdClick(String ver) {
        // The reward is given only for an EarnMoneyHost whose source sign is 256.
        if (activity != null && activity instanceof EarnMoneyHost) {
            if (((EarnMoneyHost) activity).getSourceSign() == RecommendWebActivity.EARN_HOST_MODE) {
                EarnIntegralHelper.earnIntegral(((EarnMoneyHost) activity).getAdSpecificId(), 0, 9, ver);
            }
        }
    }

    /**
     * Closes whatever the last show put on screen and forgets it. Clearing imageUrl also
     * invalidates any image load still in flight.
     */
    private void dismissAds() {
        if (interstitialAd != null) {
            interstitialAd.closePopupWindow();
            interstitialAd = null;
        }
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            popupWindow = null;
        }
        imageUrl = null;
    }

    /**
     * After destroy the activity is null, so later show calls return at the first check and
     * pending callbacks skip their display step.
     */
    public void destroy() {
        dismissAds();
        activity = null;
        anchorView = null;
    }
}
