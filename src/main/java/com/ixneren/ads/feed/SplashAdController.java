/*
 * Runs a full-screen splash ad inside two containers taken from a root view: plaqueLayout is the
 * outer layer whose visibility is toggled, and plaqueView holds the ad content and the skip
 * button. show picks a source by ad type and SDK id (the GDT splash SDK, the AYANG spread view, a
 * TT_API request, the TT_SDK splash, or a plain image or GIF) and tells the SplashListener how
 * many seconds the splash lasts. Most sources, once something is on screen, add a countdown skip
 * button and report the show to AdTracker. The skip tap, or an SDK's own dismiss, skip or
 * time-over event, ends the splash through onFinished. clearSplash and destroy drop the SDK
 * objects held in fields.
 */
package com.ixneren.ads.feed;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.ixneren.ads.AdvertManager;
import com.ixneren.ads.ayang.AYangSpreadView;
import com.ixneren.ads.ayang.AYangViewListener;
import com.ixneren.ads.ayang.AyangAdManager;
import com.ixneren.ads.ayang.AyangInfoBean;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.tt.TTAdHelper;
import com.ixneren.ads.ttapi.TtApiAds;
import com.ixneren.ads.ttapi.TtApiAd;
import com.ixneren.ads.ttapi.TtApiAdListener;
import com.ixneren.ads.view.GifView;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.FileUtil;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

/**
 * 开屏广告控制器
 */
public class SplashAdController {
    private static final String TAG = SplashAdController.class.getSimpleName();

    /**
     * Splash length in seconds, set by show. The sources that add a skip button multiply it by
     * 1000 for the countdown.
     */
    private long showSeconds;
    private Activity activity;
    private SplashListener listener;
    private String position;

    private RelativeLayout plaqueLayout;
    private RelativeLayout plaqueView;

    /**
     * Holds the countdown of the most recent skip button so that a tap can cancel it.
     */
    private SkipCountDownTimer skipTimer;//跳过按钮计时器
    private AYangSpreadView spreadView;
    private SplashAD splashAd;

    /**
     * rootView must contain both container ids, and a missing adv_plaque_view makes the layout
     * call below throw. plaqueView is forced to fill its parent's height before any ad is placed.
     */
    public SplashAdController(Activity activity, SplashListener listener, View rootView, String position) {
        this.activity = activity;
        this.listener = listener;
        this.position = position;
        this.plaqueLayout = rootView.findViewById(R.id.adv_plaque_layout);
        this.plaqueView = rootView.findViewById(R.id.adv_plaque_view);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) plaqueView.getLayoutParams();
        params.height = MATCH_PARENT;
        plaqueView.requestLayout();
    }

    public void show(AdvertData ad) {
        // Missing containers or a finishing activity end the call before anything is shown or
        // reported.
        if (ad == null || !ad.isVisible() || activity == null || plaqueLayout == null || plaqueView == null || activity.isFinishing())
            return;
        //position为空时使用广告id
        if (TextUtils.isEmpty(position)) {
            // When no position was given, the ad id is used as the position for every tracking
            // call.
            position = ad.getAdvId();
        }
        // Zero or negative show times fall back to 5 seconds. For example, a show time of 3 gives
        // a 3-second splash and a 3000 ms skip countdown.
        showSeconds = ad.getShowTime() <= 0 ? 5 : ad.getShowTime();
        // SDK objects from an earlier show are dropped before a new source is started.
        clearSplash();
        int adType = ad.getAdType();
        // Type 4 selects an SDK by its id. An unknown id starts nothing, yet onShown below still
        // fires.
        if (adType == 4) {//SDK开屏广告
            if ("GDT".equals(ad.getSdkId())) {//广点通
                showGdtSplash(ad);
            } else if ("AYANG".equals(ad.getSdkId())) {//爱洋
                showAyangSpread(ad);
            } else if ("TT_API".equals(ad.getSdkId())) {//头条API
                showTtApiSpread(ad);
            } else if ("TT_SDK".equals(ad.getSdkId())) {//头条SDK
                showTtSdkSplash(ad);
            }
        } else {//图片广告
            showImageAd(ad);
        }
        // onShown is sent as soon as loading starts, not when the ad appears, and whichever branch
        // ran. The TT_API path sends it a second time when its ad arrives.
        if (listener != null) listener.onShown(showSeconds);
    }

    //显示头条SDK开屏
    private void showTtSdkSplash(final AdvertData ad) {
        // Without a code id resource the TT_SDK load is skipped and no failure is reported.
        String codeId = activity.getString(R.string.ttsdk_spread_id);
        if (TextUtils.isEmpty(codeId)) return;
        TTAdNative adNative = TTAdHelper.getAdManager().createAdNative(activity);
        Pair<Integer, Integer> screenSize = AppUtils.getScreenSize();
        int expectWidth = screenSize.first;
        // The requested image size is the full screen width by five sixths of the height: a
        // 1080x1920 screen requests 1080x1600.
        int expectHeight = screenSize.second * 5 / 6;
        AdSlot adSlot = new AdSlot.Builder()
                .setAdCount(1)
                .setCodeId(codeId)
                .setImageAcceptedSize(expectWidth, expectHeight)
                .build();
        // The last argument is the load timeout in ms. showSeconds is cast to int and then
        // multiplied, so 5 seconds gives 5000 ms.
        adNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                Logger.d(TAG, "showTTSDK-----错误信息：" + code + ", " + message);
                // On error the outer layer is hidden and the failure is tracked, but the listener
                // is not notified here.
                plaqueLayout.setVisibility(View.GONE);
                AdTracker.reportFail(position, ad);
                AdTracker.logSdkResponse(position, "TT_SDK", 1, code + ", " + message);
            }

            @Override
            public void onTimeout() {

            }

            @Override
            public void onSplashAdLoad(TTSplashAd ttSplashAd) {
                if (ttSplashAd == null) {
                    AdTracker.reportFail(position, ad);
                    AdTracker.logSdkResponse(position, "TT_SDK", 2, "");
                } else {
                    View adView = ttSplashAd.getSplashView();
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    // The SDK view fills plaqueView, and the layers become visible only once a
                    // splash has actually loaded.
                    plaqueView.addView(adView, params);
                    plaqueView.setVisibility(View.VISIBLE);
                    plaqueLayout.setVisibility(View.VISIBLE);
                    ttSplashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int type) {
                            AdTracker.reportClick(activity, position, ad);
                        }

                        @Override
                        public void onAdShow(View view, int type) {
                            AdTracker.reportShow(activity, position, ad);

                            // The skip countdown starts when the SDK reports the ad as shown, not
                            // when it loads.
                            addSkipButton(showSeconds * 1000, plaqueView);
                        }

                        @Override
                        public void onAdSkip() {
                            // Both the SDK's skip event and its time-over event end the splash
                            // through onFinished.
                            if (listener != null) listener.onFinished();
                        }

                        @Override
                        public void onAdTimeOver() {
                            if (listener != null) listener.onFinished();
                        }
                    });
                    // The SDK's own countdown is turned off, which leaves the skip button added in
                    // onAdShow as the only visible timer.
                    ttSplashAd.setNotAllowSdkCountdown();
                }
            }
        }, (int) showSeconds * 1000);
    }

    //显示爱洋开屏
    private void showAyangSpread(final AdvertData ad) {
        AdTracker.reportLoad(position, "AYANG");
        // The spread view is kept in a field so clearSplash can release it. It is added to
        // plaqueView at the end of this method, after its listener is set.
        spreadView = new AYangSpreadView(activity, position);
        spreadView.setViewListener(new AYangViewListener() {
            @Override
            public void onAdShown(AyangInfoBean bean) {
                // The layers are shown, sendWinNotice is called and the skip button is added only
                // once AYANG reports a displayed ad.
                plaqueView.setVisibility(View.VISIBLE);
                plaqueLayout.setVisibility(View.VISIBLE);
                AyangAdManager.sendWinNotice(activity, bean, null);
                //添加跳转控件
                addSkipButton(showSeconds * 1000, plaqueView);
                AdTracker.reportShow(activity, position, ad);
            }

            @Override
            public void onAdFailed(String msg) {
                Logger.d(TAG, "showAyang-----错误信息：" + msg);
                // A failure hides the outer layer and is reported to AdTracker, without calling
                // the listener.
                plaqueLayout.setVisibility(View.GONE);
                AdTracker.reportFail(position, ad);
                AdTracker.logSdkResponse(position, "AYANG", 1, msg);
            }

            @Override
            public void onAdClicked(AyangInfoBean bean) {
                Logger.d(TAG, "showAyang----SpreadView----onAdClick");
                AdTracker.reportClick(activity, position, ad);
            }

            @Override
            public void onAdClose() {
                // Closing the AYANG view is only logged and does not end the splash.
                Logger.d(TAG, "showAyang----SpreadView----onAdClose");
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.plaqueView.addView(spreadView, params);
    }

    //显示广点通开屏
    private void showGdtSplash(final AdvertData ad) {
        AdTracker.reportLoad(position, "GDT");
        // For GDT the outer layer is made visible and full-size before the load, because the SDK
        // is handed plaqueView as the container it renders into.
        plaqueLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        plaqueLayout.setLayoutParams(params);
        // Both ids come from string resources. No skip button is added on this path, and the end
        // of the splash arrives through onADDismissed.
        splashAd = new SplashAD(activity, plaqueView, activity.getString(R.string.gdt_app_id),
                activity.getString(R.string.gdt_spread_id), new SplashADListener() {
            @Override
            public void onADDismissed() {
                Logger.d(TAG, "GDTUtils initSpread onADDismissed ");
                // Dismissal ends the splash only while the activity is alive. After destroy the
                // activity is null and the event is dropped.
                if (activity != null && !activity.isFinishing()) {
                    if (listener != null) listener.onFinished();
                }
            }

            @Override
            @SuppressLint("DefaultLocale")
            public void onNoAD(AdError error) {
                AdTracker.reportFail(position, ad);
                if (error != null) {
                    Logger.d(TAG, String.format("showGDT, error code: %d, error msg: %s", error.getErrorCode(),
                            error.getErrorMsg()));
                    AdTracker.logSdkResponse(position, "GDT", 2, error.getErrorCode() + ", " + error.getErrorMsg());
                }
            }

            @Override
            public void onADPresent() {
                Logger.d(TAG, "GDTUtils initSpread onADPresent ");
                if (activity != null && !activity.isFinishing()) {
                    AdTracker.reportShow(activity, position, ad);
                }
            }

            @Override
            public void onADClicked() {
                if (activity != null && !activity.isFinishing()) {
                    AdTracker.reportClick(activity, position, ad);
                }
            }

            @Override
            public void onADTick(long l) {

            }
        });
    }

    //显示图片开屏
    private void showImageAd(final AdvertData ad) {
        // An empty URL leaves the containers untouched, and nothing is shown.
        if (TextUtils.isEmpty(ad.getImageUrl())) return;
        View view;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        plaqueView.setLayoutParams(params);
        // Earlier content is removed so that plaqueView holds only this ad's view and its skip
        // button.
        plaqueView.removeAllViews();
        if (FileUtil.isGifUrl(ad.getImageUrl())) {//当前图片是gif图
            GifView gifView = new GifView(activity);
            view = gifView;
            gifView.setLayoutParams(params);
            plaqueView.addView(view);
            // A cached GIF is shown, reported and given its skip button at once. Otherwise all
            // three wait for the download.
            if (FileUtil.isGifCached(ad.getImageUrl())) {//当前gif图片已经存在
                plaqueLayout.setVisibility(View.VISIBLE);
                gifView.setMovie(FileUtil.loadGifMovie(ad.getImageUrl()));
                addSkipButton(showSeconds * 1000, plaqueView);
                AdTracker.reportShow(activity, position, ad);
            } else {//当前gif图片尚未下载
                gifView.setTag(ad.getImageUrl());//设置tag，下载完成后据此查找GifView
                AdvertManager.downloadGif(ad.getImageUrl(), new AdvertManager.DownloadCallback() {
                    @Override
                    public void onDownloaded(String url, boolean success) {
                        if (ad.getImageUrl().equals(url)) {//下载完成的gif地址是当前地址
                            // The tag lookup finds the GifView only while it is still inside
                            // plaqueView. If the container was cleared or the download failed,
                            // nothing is shown and no failure is reported.
                            View v = plaqueView.findViewWithTag(ad.getImageUrl());
                            if (v != null && v instanceof GifView && success) {
                                plaqueLayout.setVisibility(View.VISIBLE);
                                ((GifView) v).setMovie(FileUtil.loadGifMovie(ad.getImageUrl()));
                                addSkipButton(showSeconds * 1000, plaqueView);
                                AdTracker.reportShow(activity, position, ad);
                            }
                        }
                    }
                });
            }
        } else {//当前图片是普通静态图
            plaqueLayout.setVisibility(View.VISIBLE);
            ImageView imageView = new ImageView(activity);
            view = imageView;
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setLayoutParams(params);
            //显示图片(静态图片ImageLoader提供了缓存机制，不必手动判断缓存是否存在)
            ImageLoader.getInstance().displayImage(ad.getImageUrl(), imageView);
            plaqueView.addView(view);

            // A static image gets its skip button and show report right away, before the
            // asynchronous image load has necessarily finished.
            addSkipButton(showSeconds * 1000, plaqueView);
            plaqueView.invalidate();
            AdTracker.reportShow(activity, position, ad);
        }
        // Taps on the GIF or static image go to AdClickHandler. This path does not call
        // AdTracker.reportClick itself.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdClickHandler.handleClick(activity, ad, null);
            }
        });
    }

    //显示头条API开屏
    private void showTtApiSpread(final AdvertData ad) {
        String siteId = activity.getString(R.string.tt_spread_id);
        // An empty site id skips the request without reporting anything.
        if (TextUtils.isEmpty(siteId)) return;
        AdTracker.reportLoad(position, "TT_API");
        TtApiAds.requestSpreadAd(siteId, activity.getString(R.string.tt_app_id), new TtApiAdListener() {
            @Override
            public void onAdResult(final TtApiAd ttAd, int errorCode) {
                // Results are ignored once the activity is finishing or destroy has cleared it.
                if (activity != null && !activity.isFinishing()) {
                    if (ttAd != null) {
                        if (listener != null) listener.onShown(showSeconds);
                        // The response's impression URLs are reported before the image is
                        // displayed.
                        TtApiAds.reportUrls(ttAd.getImpressionUrls());
                        plaqueLayout.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
                        plaqueView.setLayoutParams(params);
                        ImageView imageView = new ImageView(activity);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setLayoutParams(params);
                        ImageLoader.getInstance().displayImage(ttAd.getImageUrl(), imageView);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AdTracker.reportClick(activity, position, ad);
                                TtApiAds.handleAdClick(activity, ttAd);
                            }
                        });

                        // Existing content is cleared only at this point, so a failed request
                        // leaves plaqueView as it was.
                        plaqueView.removeAllViews();
                        plaqueView.addView(imageView);
                        addSkipButton(showSeconds * 1000, plaqueView);
                        plaqueView.invalidate();
                        AdTracker.reportShow(activity, position, ad);
                    } else {
                        AdTracker.reportFail(position, ad);
                        AdTracker.logSdkResponse(position, "TT_API", 1, errorCode + "");
                    }
                }
            }
        });
    }

    //添加跳转按钮
    private void addSkipButton(long duration, final RelativeLayout parent) {
        // The layout is inflated with the application context and no parent, so its layout params
        // are set by hand below before it is added to the given parent.
        View jumpLayout = LayoutInflater.from(GlobalApp.getInstance()).inflate(R.layout.spread_jump_view,
                null);
        final TextView txtJumpDown = jumpLayout.findViewById(R.id.txt_time_down);
        jumpLayout.setVisibility(View.VISIBLE);
        jumpLayout.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) txtJumpDown.getLayoutParams();
        if (null == params) {
            params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        }
        params.gravity = Gravity.RIGHT;
        // Screens narrower than 900 pixels get smaller top and right margins (72 and 24 instead of
        // 120 and 40), which keeps the skip label at the top right.
        if (GlobalApp.getInstance().getScreenWidth() < 900) {
            params.setMargins(0, 72, 24, 0);
        } else {
            params.setMargins(0, 120, 40, 0);
        }
        txtJumpDown.setLayoutParams(params);
        // The timer ticks every 1000 ms for the given duration. Each call replaces the field with
        // a new timer.
        skipTimer = new SkipCountDownTimer(txtJumpDown, duration, 1000);
        skipTimer.start();
        txtJumpDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap stops the countdown and ends the splash at once.
                if (skipTimer != null) {//跳过按钮的计时器
                    skipTimer.cancel();
                    skipTimer = null;
                }
                if (listener != null) listener.onFinished();
            }
        });
        parent.addView(jumpLayout);
        parent.invalidate();
    }

    //计时器
    class SkipCountDownTimer extends CountDownTimer {
        private TextView skipText;

        public SkipCountDownTimer(TextView view, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.skipText = view;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Remaining time is shown in whole seconds rounded down, so 3500 ms left shows 3s 跳过.
            skipText.setText(millisUntilFinished / 1000 + "s 跳过");
        }

        @Override
        public void onFinish() {

        }
    }

    public interface SplashListener {
        /**
         * skipAfter is the splash length in seconds, the value of showSeconds.
         */
        void onShown(long skipAfter);

        void onFinished();
    }

    private void clearSplash() {
        // The GDT splash object is only dropped, while the AYANG view is released before it is
        // dropped.
        if (splashAd != null) {
            splashAd = null;
        }
        if (spreadView != null) {
            spreadView.release();
            spreadView = null;
        }
    }

    /**
     * Nulling the activity and listener makes later show calls return early and stops pending
     * callbacks from calling the listener.
     */
    public void destroy() {
        clearSplash();
        activity = null;
        listener = null;
    }
}
