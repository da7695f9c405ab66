/*
 * Shows one banner ad in a fixed slot of an activity's layout and reloads it on a timer. The
 * source is either one of several ad SDKs, picked by the AdvertData's SDK id when its type is 4,
 * or the advert's own image or GIF. loadAd first tears down the previous ad, then a per-source
 * loader builds a view into adContainer. Each source's callbacks end in onLoadSuccess or
 * onLoadFailed, and both of those go through scheduleRefresh. scheduleRefresh posts reloadTask on
 * a main-looper Handler, and that task calls AdvertManager.showAd for the same placeId and adId.
 * The stopped flag, set by pause and destroy and cleared by resume, blocks both loading and
 * refreshing. Clicks move the next reload to two seconds later and may credit points through
 * reportClick.
 */
package com.ixneren.ads.feed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTBannerAd;
import com.ixneren.ads.AdvertManager;
import com.ixneren.ads.AdvertisementService;
import com.ixneren.ads.listener.AdLoadCallback;
import com.ixneren.ads.ayang.AYangAdView;
import com.ixneren.ads.ayang.AYangViewListener;
import com.ixneren.ads.ayang.AYangAdLoader;
import com.ixneren.ads.ayang.AyangAdManager;
import com.ixneren.ads.ayang.AyangCallback;
import com.ixneren.ads.ayang.AyangInfoBean;
import com.ixneren.ads.dianguan.DianGuanManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.tt.TTAdHelper;
import com.ixneren.ads.ttapi.TtApiAds;
import com.ixneren.ads.ttapi.TtApiAd;
import com.ixneren.ads.ttapi.TtApiAdListener;
import com.ixneren.ads.view.AdRelativeLayout;
import com.ixneren.ads.view.FeedsBannerView;
import com.ixneren.ads.view.GifView;
import com.ixneren.reader.ui.util.EarnIntegralHelper;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.RecommendWebActivity;
import com.ixneren.reader.util.EarnMoneyUtil;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.FileUtil;
import com.ixneren.readerapi.utils.Logger;
import com.iclicash.advlib.core.AdRequest;
import com.iclicash.advlib.core.ICliBundle;
import com.iclicash.advlib.core.ICliFactory;
import com.iclicash.advlib.core.ICliUtils;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.List;
import java.util.Random;

/**
 * 处理banner广告
 */
@SuppressLint("DefaultLocale")
public class BannerAdController {
    private static final String TAG = BannerAdController.class.getSimpleName();

    /**
     * Hosts every view and string resource used here. destroy sets it to null, so the asynchronous
     * callbacks that touch it check for null or a finishing activity first.
     */
    private Activity activity;
    /**
     * May be null. It gets onAdShow on each success and onAdClose whenever releaseAds(true) hides
     * the slot.
     */
    private AdLoadCallback callback;

    /**
     * Outer slot view. The constructor sizes it to screen width by banner_ad_height, and it stays
     * GONE until some load succeeds.
     */
    private RelativeLayout plaqueLayout;
    /**
     * Used only when a GDT banner is handed to AdOverlayManager.
     */
    private ImageView closeView;
    /**
     * Holds the current ad view. It is emptied on every release, so each loader starts from an
     * empty container.
     */
    private AdRelativeLayout adContainer;
    /**
     * Pixel size of the slot. It is sent as the requested image size to TT_SDK and DIAN_GUAN
     * requests.
     */
    private int bannerHeight;
    private int bannerWidth;
    /**
     * A single MATCH_PARENT params object shared by most ad views added to adContainer.
     */
    private RelativeLayout.LayoutParams adLayoutParams;

    /**
     * Selects per-source resource ids in the loaders and is passed back to AdvertManager.showAd on
     * every reload.
     */
    private String placeId;  //广告位加载
    private String channel;
    /**
     * The SDK objects of the current ad are kept so that releaseAds can dispose of them. Each
     * loader replaces its own field on every load.
     */
    private BannerView gdtBannerView;
    private NativeAD gdtNativeAd;
    private TTAdNative ttAdNative;
    private FeedsBannerView feedsBannerView;
    private AYangAdView ayangBannerView;
    private AYangAdLoader ayangFeedsLoader;
    /**
     * Id of the last AdvertData that passed loadAd's checks. It is sent with placeId when
     * reloadTask asks for the next ad.
     */
    private int adId; //刷新广告使用
    /**
     * Only reloadTask is ever posted here, which is why clearing every message with
     * removeCallbacksAndMessages(null) is enough to cancel a refresh.
     */
    private Handler handler;
    /**
     * Milliseconds until the next reload after a success. loadAd recomputes it from each advert's
     * carousel time.
     */
    private long refreshInterval = 30000; //默认30秒刷新

    /**
     * Consecutive failures since the last success or resume. It selects the back-off step in
     * onLoadFailed.
     */
    private int failCount = 0;
    /**
     * Last back-off delay in milliseconds. From the third failure on, each failure doubles it.
     */
    private long retryDelay = 0L; //失败重试间隔时间
    /**
     * True after pause or destroy. loadAd, scheduleRefresh and reloadTask all do nothing while it
     * is set.
     */
    private boolean stopped = false; //当前控制器是否被锁定了

    private Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            // Checked again at run time as well as at posting time, so a task that somehow
            // survives pause or destroy still does not fetch an ad.
            if (!stopped) {
                AdvertManager.showAd(placeId, adId);
            }
        }
    };

    /**
     * rootView may be null. Then the slot fields stay null and every later loadAd returns before
     * loading anything.
     */
    public BannerAdController(Activity activity, View rootView, String placeId, String channel, AdLoadCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.placeId = placeId;
        this.channel = channel;

        // Height comes from a dimension resource; width is the full screen width from AppUtils.
        bannerHeight = activity.getResources().getDimensionPixelSize(R.dimen.banner_ad_height);
        bannerWidth = AppUtils.getScreenSize().first;
        if (rootView != null) {
            plaqueLayout = rootView.findViewById(R.id.adv_plaque_layout);
            // The cast requires the slot view to sit inside a RelativeLayout.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) plaqueLayout.getLayoutParams();
            lp.width = bannerWidth;
            lp.height = bannerHeight;
            plaqueLayout.requestLayout();
            // Kept hidden until onLoadSuccess makes it visible.
            plaqueLayout.setVisibility(View.GONE);

            adContainer = rootView.findViewById(R.id.adv_plaque_view);
            closeView = rootView.findViewById(R.id.adv_plaque_closed_view);
        }

        adLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Bound to the main looper, so reloadTask, and with it AdvertManager.showAd, runs on the
        // UI thread whichever thread scheduled it.
        handler = new Handler(Looper.getMainLooper());
    }

    public void setCallback(AdLoadCallback callback) {
        this.callback = callback;
    }

    //加载广告
    public void loadAd(final AdvertData advertData) {
        // A paused or destroyed controller ignores new adverts; only resume clears the flag.
        if (stopped) {
            return;
        }

        // Clears the previous ad's views, SDK objects and any queued reload, but passes false so
        // the slot stays visible and onAdClose is not fired while the next ad loads. The early
        // returns below leave no reload queued, so nothing refreshes until loadAd is called again.
        releaseAds(false);
        // The view checks come after releaseAds, so the old ad is torn down even when the new one
        // cannot be shown.
        if (plaqueLayout == null || adContainer == null || activity == null || activity.isFinishing()) {
            return;
        }
        if (advertData == null || TextUtils.isEmpty(placeId)) {
            return;
        }
        // A hidden or errored advert hides the slot and enters the failure back-off, so the slot
        // is retried after 100 ms, then 10 s, and so on.
        if (!advertData.isVisible() || advertData.isError()) {
            //广告为不显示或者加载错误
            releaseAds(true);
            onLoadFailed();
            return;
        }

        // Carousel time is in seconds. Examples: 10 gives 10000 ms, raised to the 30000 ms floor;
        // 45 gives 45000 ms unchanged; 0 or negative gives 86,400,000 ms, one reload a day.
        refreshInterval = advertData.getCarouselTime() * 1000;  //刷新时间
        if (refreshInterval <= 0) {
            refreshInterval = 24 * 60 * 60 * 1000; //24小时
        } else if (refreshInterval < 30000) {
            refreshInterval = 30000;    //最小30秒
        }

        // Stored only after the checks pass, so a rejected advert does not change the id used by
        // later reloads.
        adId = advertData.getId();
        //检查广告类型
        if (advertData.getAdType() == 4) {
            if ("GDT".equals(advertData.getSdkId())) {
                loadGdtBanner(advertData);
            } else if ("GDT_FEEDS_BANNER_ID".equals(advertData.getSdkId())) {
                loadGdtFeeds(advertData);
            } else if ("AYANG".equals(advertData.getSdkId())) {
                loadAyang(advertData);
            } else if ("AYANG_FEEDS_BANNER_ID".equals(advertData.getSdkId())) {
                loadAyangFeeds(advertData);
            } else if ("TT_API".equals(advertData.getSdkId())
                    || "TT_API_02".equals(advertData.getSdkId()) || "TT_API_03".equals(advertData.getSdkId())) {
                // All three TT_API variants share one loader, which picks its app and block ids
                // from the SDK id.
                loadTtApi(advertData);
            } else if ("DIAN_GUAN".equals(advertData.getSdkId())) {
                loadDianGuan(advertData);
            } else if ("TT_SDK".equals(advertData.getSdkId())) {
                loadTtSdk(advertData);
            } else {
                // An unknown SDK id hides the slot and tells the callback, but queues no reload,
                // so nothing is shown until loadAd is called again.
                releaseAds(true);
            }
        } else {
            loadImageAd(advertData);
        }
    }

    //加载今日头条SDK广告
    private void loadTtSdk(final AdvertData advertData) {
        // Keyed on advertData.getAdvId(), not placeId. Only GG-30 maps to a code id, and any other
        // advert id returns with no request and no refresh queued.
        String codeId = null;
        if ("GG-30".equals(advertData.getAdvId())) {
            codeId = activity.getString(R.string.ttsdk_read_banner_id);
        }
        if (TextUtils.isEmpty(codeId)) {
            return;
        }

        // Asks for a single ad with the requested image size equal to the slot's pixel size.
        AdSlot adSlot = new AdSlot.Builder()
                .setAdCount(1)
                .setCodeId(codeId)
                .setImageAcceptedSize(bannerWidth, bannerHeight).build();

        // Created once and reused across loads; releaseAds does not clear it.
        if (ttAdNative == null) {
            ttAdNative = TTAdHelper.getAdManager().createAdNative(activity);
        }
        // Counted as a load before the request is made, so failed requests also appear in the load
        // count.
        AdTracker.reportLoad(placeId, advertData.getSdkId());
        ttAdNative.loadBannerAd(adSlot, new TTAdNative.BannerAdListener() {
            @Override
            public void onError(int code, String message) {
                Logger.debug(TAG, "load banner ad error:" + code + ", " + message);
                AdTracker.reportFail(placeId, advertData);
                AdTracker.logSdkResponse(placeId, advertData.getSdkId(), 1, message);

                onLoadFailed();
            }

            @Override
            public void onBannerAdLoad(final TTBannerAd ad) {
                // onLoadSuccess runs before the view is attached. It makes the slot visible,
                // schedules the regular refresh and notifies the callback.
                onLoadSuccess();
                adContainer.removeAllViews();
                adContainer.addView(ad.getBannerView(), adLayoutParams);

                // Only interaction type 4 gets the download listener from TTAdHelper.
                if (ad.getInteractionType() == 4) {
                    ad.setDownloadListener(TTAdHelper.createDownloadListener(placeId, activity));
                }

                ad.setBannerInteractionListener(new TTBannerAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        AdTracker.reportClick(activity, placeId, advertData);
                        // The click replaces the pending regular refresh with a reload two seconds
                        // later.
                        scheduleRefresh(2000L);
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        Logger.verbose(TAG, "TTSDK ad Show:" + type);
                    }
                });

                AdTracker.reportShow(activity, placeId, advertData);
            }
        });
    }

    //加载点冠SDK广告
    private void loadDianGuan(final AdvertData advertData) {
        // A null factory means nothing is requested, reported or retried.
        ICliFactory dgAdFactory = DianGuanManager.getFactory(activity);
        if (dgAdFactory != null) {
            String dgId = null;
            // GG-30 uses the reading banner id; every other placeId uses the general one.
            if ("GG-30".equals(placeId)) {
                dgId = activity.getString(R.string.dg_read_banner_id);
            } else {
                dgId = activity.getString(R.string.dg_banner_id);
            }
            if (!TextUtils.isEmpty(dgId)) {
                AdTracker.reportLoad(placeId, "DIAN_GUAN");
                // The content listener is bound before InvokeADV, so it is registered when the
                // result arrives.
                final AdRequest adRequest = dgAdFactory.getADRequest();
                adRequest.bindAdContentListener(new ICliUtils.AdContentListener() {
                    @Override
                    public void onContentDelivered(final ICliBundle data) {
                        Logger.debug("aaaaaaa", "点冠返回请求结果");
                        // Delivery can arrive after destroy has nulled the activity or after it
                        // finished; the result is then dropped.
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        if (data != null) {
                            Logger.info(TAG, "DianGuan Delivered:" + data.lastError);
                        }
                        // A non-empty lastError, or a null bundle, is reported as a failure. This
                        // path does not call onLoadFailed, so it schedules no retry.
                        if (data != null && !TextUtils.isEmpty(data.lastError)) {
                            AdTracker.reportFail(placeId, advertData);
                            return;
                        }

                        if (data != null) {
                            // Hops to the UI thread because showDianGuanAd creates and attaches
                            // views.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showDianGuanAd(advertData, adRequest, data);
                                }
                            });
                        } else {
                            AdTracker.reportFail(placeId, advertData);
                        }
                    }
                });
                // The request passes the slot height before the width.
                adRequest.InvokeADV(dgId, 1, bannerHeight, bannerWidth);
            }
        }
    }

    //显示点冠广告
    private void showDianGuanAd(final AdvertData advertData, final AdRequest adRequest, final ICliBundle data) {
        // Only DataType 1 with at least one image URL is accepted. Anything else counts as a
        // failure, with no retry from here.
        if ((data.DataType != 1) || data.bmpurlarr == null || data.bmpurlarr.length < 1) {
            AdTracker.reportFail(placeId, advertData);
            return;
        }

        View dgView = null;
        // DataContent 1 becomes a FeedsBannerView built from the bundle, and 2 becomes a single
        // image stretched to fill the slot. Any other value leaves dgView null, so nothing is
        // shown or reported.
        if (data.DataContent == 1) {
            feedsBannerView = new FeedsBannerView(data, placeId);
            dgView = feedsBannerView;
        } else if (data.DataContent == 2) {
            //单图
            ImageView dgImageView = new ImageView(activity);
            dgView = dgImageView;
            dgImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            ImageLoader.getInstance().displayImage(data.bmpurlarr[0], dgImageView);
        }

        if (dgView != null) {
            // The SDK's own show report is sent first, then the app's tracker.
            adRequest.onShowedReport();
            AdTracker.reportShow(activity, placeId, advertData);
            adContainer.removeAllViews();
            adContainer.addView(dgView, adLayoutParams);
            // The listener sits on the container, not the child view, so a tap anywhere in the
            // slot counts as a click.
            adContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DianGuanManager.onAdClick(activity, adRequest, data);
                    AdTracker.reportClick(activity, placeId, advertData);
                    // The tag for point crediting is "DIANGUAN_" followed by the first image URL.
                    reportClick("DIANGUAN_" + data.bmpurlarr[0]);
                    scheduleRefresh(2000L);
                }
            });
            onLoadSuccess();
        }
    }

    //显示头条API广告
    private void loadTtApi(final AdvertData advertData) {
        String appId = null;
        String blockId = null;
        int pos = 1;
        // pos is 1 by default, 2 for GG-30, GG-40 and GG-56, and 3 for GG-45 and GG-57 to
        // GG-61.
        if ("GG-30".equals(placeId)
                || "GG-40".equals(placeId)
                || "GG-56".equals(placeId)
                ) {
            pos = 2;
        } else if ("GG-45".equals(placeId)
                || "GG-57".equals(placeId)
                || "GG-58".equals(placeId)
                || "GG-59".equals(placeId)
                || "GG-60".equals(placeId)
                || "GG-61".equals(placeId)
                ) {
            pos = 3;
        }
        // The SDK id picks the app id. TT_API has block ids for GG-3, GG-30 and everything else;
        // TT_API_02 and TT_API_03 have one only for GG-30. For example, TT_API_02 at GG-3 leaves
        // blockId null and no request is sent.
        if ("TT_API".equals(advertData.getSdkId())) {
            appId = activity.getString(R.string.tt_app_id);
            if ("GG-3".equals(placeId)) {
                blockId = activity.getString(R.string.tt_shelf_banner_id);
            } else if ("GG-30".equals(placeId)) {
                blockId = activity.getString(R.string.tt_read_banner_id);
            } else {
                blockId = activity.getString(R.string.tt_banner_id);
            }
        } else if ("TT_API_02".equals(advertData.getSdkId())) {
            appId = activity.getString(R.string.tt02_app_id);
            if ("GG-30".equals(placeId)) {
                blockId = activity.getString(R.string.tt02_read_banner_id);
            }
        } else if ("TT_API_03".equals(advertData.getSdkId())) {
            appId = activity.getString(R.string.tt03_app_id);
            if ("GG-30".equals(placeId)) {
                blockId = activity.getString(R.string.tt03_read_banner_id);
            }
        }
        if (!TextUtils.isEmpty(blockId) && !TextUtils.isEmpty(appId)) {
            AdTracker.reportLoad(placeId, advertData.getSdkId());
            // pos and both ids go to TtApiAds, which reports back through onAdResult.
            TtApiAds.requestBannerAd(blockId, appId, pos, new TtApiAdListener() {
                @Override
                public void onAdResult(final TtApiAd ttApiAd, int status) {
                    // The result may arrive after destroy or after the activity finished; it is
                    // then ignored.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    // A null ad or an empty image list fails with back-off, and the status code is
                    // logged as the SDK response.
                    if (ttApiAd == null || ttApiAd.getImageUrls() == null || ttApiAd.getImageUrls().isEmpty()) {
                        onLoadFailed();
                        AdTracker.reportFail(placeId, advertData);
                        AdTracker.logSdkResponse(placeId, advertData.getSdkId(), 1, status + "");
                        return;
                    }
                    // An existing image view with this id is reused before a new one is made, so
                    // the container holds at most one.
                    ImageView ttView = adContainer.findViewById(R.id.banner_ad_image_view);
                    if (ttView == null) {
                        ttView = new ImageView(activity);
                        ttView.setId(R.id.banner_ad_image_view);
                        ttView.setScaleType(ImageView.ScaleType.FIT_XY);
                        adContainer.addView(ttView, adLayoutParams);
                    }
                    // getImageUrl can still be empty when the list is not; that case is also a
                    // failure.
                    String imageUrl = ttApiAd.getImageUrl();
                    if (!TextUtils.isEmpty(imageUrl)) {
                        // Impression URLs are reported as soon as the URL is known, before the
                        // image finishes loading.
                        TtApiAds.reportUrls(ttApiAd.getImpressionUrls());
                        // Success or failure depends on the image download: onLoadSuccess fires
                        // only when the bitmap arrives. A cancelled load triggers neither, so no
                        // refresh is queued.
                        ImageLoader.getInstance().displayImage(imageUrl, ttView, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                onLoadFailed();
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                onLoadSuccess();
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {

                            }
                        });

                        ttView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TtApiAds.handleAdClick(activity, ttApiAd);
                                AdTracker.reportClick(activity, placeId, advertData);
                                // The tag for point crediting is "TT_Api_" followed by the ad's
                                // id.
                                reportClick("TT_Api_" + ttApiAd.getAdId());
                                scheduleRefresh(2000L);
                            }
                        });
                        // The show is tracked right away, without waiting for the image listener's
                        // outcome.
                        AdTracker.reportShow(activity, placeId, advertData);
                    } else {
                        onLoadFailed();
                        AdTracker.reportFail(placeId, advertData);
                    }
                }
            });
        }
    }

    //加载阿洋数据流拼装的广告
    private void loadAyangFeeds(final AdvertData advertData) {
        // Counted as a load before the loader starts.
        AdTracker.reportLoad(placeId, "AYANG_FEEDS_BANNER_ID");
        // A new loader for each load, kept so that releaseAds can release it.
        ayangFeedsLoader = new AYangAdLoader();
        ayangFeedsLoader.setCallback(new AyangCallback() {
            @Override
            public void onAdLoaded(List<AyangInfoBean> list) {
                // An empty result is logged under the advert id with code 2; a callback error
                // below uses code 1.
                if (list == null || list.isEmpty()) {
                    onLoadFailed();
                    AdTracker.reportFail(placeId, advertData);
                    AdTracker.logSdkResponse(advertData.getAdvId(), "AYANG_FEEDS_BANNER_ID", 2, "");
                    return;
                }
                final AyangInfoBean bean = list.get(0);
                // Expiration is compared in epoch seconds, and equal values count as expired. For
                // example, an expiration of 1000 with the clock at 1000 s fails. This path calls
                // onLoadFailed but not reportFail.
                if (bean.getExpirationTime() <= System.currentTimeMillis() / 1000) {
                    onLoadFailed();
                    return;
                }

                onLoadSuccess();
                adContainer.removeAllViews();
                feedsBannerView = new FeedsBannerView(bean, placeId);
                adContainer.addView(feedsBannerView, adLayoutParams);
                adContainer.postInvalidate();

                // The win notice goes out only after the view is in place.
                AyangAdManager.sendWinNotice(activity, bean, null);
                AdTracker.reportShow(activity, placeId, advertData);

                // The listener is on the container, so the whole slot is clickable.
                adContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With an empty interaction type the click is neither tracked nor acted
                        // on, but points are still credited and the two-second reload is still
                        // scheduled.
                        String interactionType = bean.getInteractionType();
                        if (!TextUtils.isEmpty(interactionType)) {
                            String requestUrl = bean.getClickUrl();
                            new AyangAdManager().reportClick(bean, null);

                            AdTracker.reportClick(activity, placeId, advertData);
                            // DOWNLOAD hands the URL to AdvertisementService and shows a toast.
                            // SURFING opens the URL with a view intent. OPTIONAL first replaces
                            // the "${ACCT_TYPE}" placeholder with "0" and then opens it. Other
                            // types, or an empty URL, only reach the tracking above.
                            if (interactionType.equals("DOWNLOAD") && !TextUtils.isEmpty(requestUrl)) {//下载类型
                                Intent intent = new Intent(activity, AdvertisementService.class);
                                intent.putExtra(AdvertisementService.EXTRA_URL, requestUrl);
                                activity.startService(intent);
                                ToastUtil.show(R.string.txt_app_downing);
                            } else if (interactionType.equals("SURFING") && !TextUtils.isEmpty(requestUrl)) {//浏览类型
                                Uri uri = Uri.parse(requestUrl);
                                Intent webintent = new Intent(Intent.ACTION_VIEW, uri);
                                webintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(webintent);
                            } else if (interactionType.equals("OPTIONAL") && !TextUtils.isEmpty(requestUrl)) {//刷看类型
                                String newUrl = requestUrl.replace("${ACCT_TYPE}", "0"); //将0回传给接口
                                Logger.debug(TAG, "newurl>>>>>>>>>====" + newUrl);
                                Uri uri = Uri.parse(newUrl);
                                Intent webintent = new Intent(Intent.ACTION_VIEW, uri);
                                webintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(webintent);
                            }
                        }

                        // The icon source serves as the tag for point crediting.
                        reportClick(bean.getIconSrc());
                        scheduleRefresh(2000L);
                    }
                });
            }

            @Override
            public void onError(String s) {
                Logger.debug(TAG, "阿洋信息流拼装banner----错误信息：" + s);
                onLoadFailed();
                AdTracker.reportFail(placeId, advertData);
                AdTracker.logSdkResponse(advertData.getAdvId(), "AYANG_FEEDS_BANNER_ID", 1, s);
            }
        });
        // Results arrive through the callback set above.
        ayangFeedsLoader.loadAds(placeId);
    }

    //加载阿洋SDK广告数据
    private void loadAyang(final AdvertData advertData) {
        // Counted as a load before the view exists.
        AdTracker.reportLoad(placeId, "AYANG");
        // The view loads its own content and reports back through the listener; this controller
        // only reacts to show, fail and click.
        ayangBannerView = new AYangAdView(activity, placeId, advertData, channel);
        ayangBannerView.setViewListener(new AYangViewListener() {
            @Override
            public void onAdShown(AyangInfoBean infoBean) {
                // Success is reported only when the view signals it was shown, not when it was
                // added.
                onLoadSuccess();
                AyangAdManager.sendWinNotice(activity, infoBean, null);
                AdTracker.reportShow(activity, placeId, advertData);
            }

            @Override
            public void onAdFailed(String s) {
                Logger.debug(TAG, "BannerView-----错误信息：" + s);
                onLoadFailed();
                AdTracker.reportFail(placeId, advertData);
                AdTracker.logSdkResponse(advertData.getAdvId(), "AYANG", 1, s);
            }

            @Override
            public void onAdClicked(AyangInfoBean infoBean) {
                Logger.debug(TAG, "AyangUtil----BannerView----onAdClick");
                AdTracker.reportClick(activity, placeId, advertData);
                // A null bean is sent as an empty tag.
                reportClick(infoBean == null ? "" : infoBean.getIconSrc());
                scheduleRefresh(2000L);
            }

            @Override
            public void onAdClose() {
                Logger.debug(TAG, "AyangUtil----BannerView----onAdClose");
            }
        });

        // Unlike the shared params, this view is centered in the container at its own height.
        RelativeLayout.LayoutParams lpBannerView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpBannerView.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // The view is attached before it has content. A later failure's releaseAds removes it
        // again.
        adContainer.addView(ayangBannerView, lpBannerView);
    }

    //加载广点通数据流广告
    private void loadGdtFeeds(final AdvertData advertData) {
        // Counted as a load even if the id check below returns early.
        AdTracker.reportLoad(placeId, "GDT_FEEDS_BANNER_ID");

        String posId;
        // GG-3 and GG-4 use the shelf position id, GG-30 the reading one, and every other placeId
        // the default.
        if ("GG-3".equals(placeId) || "GG-4".equals(placeId)) {
            posId = activity.getString(R.string.gdt_shelf_feeds_banner_id);
        } else if ("GG-30".equals(placeId)) {
            posId = activity.getString(R.string.gdt_read_feeds_banner_id);
        } else {
            posId = activity.getString(R.string.gdt_feeds_banner_id);
        }
        String gdtAppId = activity.getString(R.string.gdt_app_id);
        // A missing app or position id ends the load with no request and no retry.
        if (TextUtils.isEmpty(gdtAppId) || TextUtils.isEmpty(posId)) {
            return;
        }
        // Only the first item of the loaded list is shown.
        gdtNativeAd = new NativeAD(activity, gdtAppId, posId, new NativeAD.NativeAdListener() {
            @Override
            public void onADLoaded(List<NativeADDataRef> list) {
                if (list == null || list.isEmpty()) {
                    Logger.debug(TAG, "GDT NativeAD initFeedsBanner onADLoaded empty");
                    onLoadFailed();
                    AdTracker.reportFail(placeId, advertData);
                    return;
                }
                Logger.debug(TAG, "GDT NativeAD initFeedsBanner onADLoaded:" + list.size());
                final NativeADDataRef ref = list.get(0);
                onLoadSuccess();
                adContainer.removeAllViews();
                Logger.info("AdBannerUtil", "url: " + ref.getIconUrl());
                Logger.info("AdBannerUtil", "title: " + ref.getTitle());
                Logger.info("AdBannerUtil", "des: " + ref.getDesc());
                feedsBannerView = new FeedsBannerView(ref, placeId);
                adContainer.addView(feedsBannerView, adLayoutParams);
                adContainer.postInvalidate();

                // Exposure is reported to the SDK with the container view once the banner has been
                // added.
                ref.onExposured(adContainer);
                AdTracker.reportShow(activity, placeId, advertData);
                adContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ref.onClicked(v);
                        AdTracker.reportClick(activity, placeId, advertData);
                        reportClick(ref.getIconUrl());
                        scheduleRefresh(2000L);
                    }
                });
            }

            @Override
            public void onNoAD(AdError adError) {
                // No-ad responses are logged with code 2 and ad errors below with code 1. Both go
                // through the failure back-off.
                if (adError != null) {
                    Logger.debug(TAG, String.format(placeId + " showGDTFeeds, error code: %d, error msg: %s",
                            adError.getErrorCode(),
                            adError.getErrorMsg()));
                    AdTracker.logSdkResponse(advertData.getAdvId(), "GDT_FEEDS_BANNER_ID", 2,
                            adError.getErrorCode() + ", " + adError.getErrorMsg());
                }
                onLoadFailed();
                AdTracker.reportFail(placeId, advertData);
            }

            @Override
            public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
                Logger.debug(TAG, "GDT NativeAD initFeedsBanner onADStatusChanged");
            }

            @Override
            public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
                if (adError != null) {
                    Logger.debug(TAG, String.format(placeId + " showGDTFeeds, error code: %d, error msg: %s",
                            adError.getErrorCode(),
                            adError.getErrorMsg()));
                    AdTracker.logSdkResponse(advertData.getAdvId(), "GDT_FEEDS_BANNER_ID", 1,
                            adError.getErrorCode() + ", " + adError.getErrorMsg());
                }
                onLoadFailed();
                AdTracker.reportFail(placeId, advertData);
            }
        });
        gdtNativeAd.loadAD(1);
    }

    //加载广点通广告
    private void loadGdtBanner(final AdvertData advertData) {
        // Counted as a load before the id check.
        AdTracker.reportLoad(placeId, "GDT");
        String appId = activity.getString(R.string.gdt_app_id);
        String bannerId = activity.getString(R.string.gdt_banner_id);
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(bannerId)) {
            return;
        }

        gdtBannerView = new BannerView(activity, ADSize.BANNER, appId, bannerId);
        // Passes 0 when a positive carousel time drives this controller's own refresh, and 30
        // otherwise, which is also the case where loadAd set the 24-hour interval.
        gdtBannerView.setRefresh(advertData.getCarouselTime() > 0 ? 0 : 30);
        gdtBannerView.setADListener(new BannerADListener() {
            @Override
            public void onNoAD(AdError adError) {
                if (adError != null) {
                    Logger.debug(TAG, String.format(placeId + " showGDT, error code: %d, error msg: %s",
                            adError.getErrorCode(),
                            adError.getErrorMsg()));
                    AdTracker.logSdkResponse(advertData.getAdvId(), "GDT", 2,
                            adError.getErrorCode() + ", " + adError.getErrorMsg());
                }
                onLoadFailed();
                AdTracker.reportFail(placeId, advertData);
            }

            @Override
            public void onADReceiv() {
                Logger.debug(TAG, "GDTUtils initBanner onADReceiv ");
                onLoadSuccess();
                // The view may have been destroyed and nulled by a release before this callback
                // arrives.
                if (gdtBannerView != null) {
                    // Display goes through AdOverlayManager with the container and close view
                    // instead of the shared params.
                    AdOverlayManager.getInstance().showOverlay(adContainer, closeView, gdtBannerView, false);
                    AdTracker.reportShow(activity, placeId, advertData);
                }
            }

            @Override
            public void onADExposure() {
                Logger.debug(TAG, "GDTUtils initBanner onADExposure ");
            }

            @Override
            public void onADClosed() {
                Logger.debug(TAG, "GDTUtils initBanner onADClosed ");
            }

            @Override
            public void onADClicked() {

                Logger.debug(TAG, "GDTUtils initBanner onADClicked ");
                // Null after destroy; clicks are then ignored.
                if (activity != null) {
                    AdTracker.reportClick(activity, placeId, advertData);
                    // The point-crediting tag is "GDT" followed by a random digit from 0 to 4.
                    reportClick("GDT" + new Random().nextInt(5));
                    scheduleRefresh(2000L);
                }
            }

            @Override
            public void onADLeftApplication() {
                Logger.debug(TAG, "GDTUtils initBanner onADLeftApplication ");
            }

            @Override
            public void onADOpenOverlay() {
                Logger.debug(TAG, "GDTUtils initBanner onADOpenOverlay ");
            }

            @Override
            public void onADCloseOverlay() {
                Logger.debug(TAG, "GDTUtils initBanner onADCloseOverlay ");
            }
        });
        // The listener is set and the view attached before loadAD, so the callbacks find
        // gdtBannerView assigned.
        RelativeLayout.LayoutParams lpBannerView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adContainer.addView(gdtBannerView, lpBannerView);
        gdtBannerView.loadAD();
    }

    //加载Image广告
    private void loadImageAd(final AdvertData advertData) {
        // An empty image URL returns with nothing shown and no refresh queued.
        if (TextUtils.isEmpty(advertData.getImageUrl())) {
            return;
        }

        View adView;
        // The URL decides between the GIF view and a plain ImageView.
        if (FileUtil.isGifUrl(advertData.getImageUrl())) {
            //gif 动图
            final GifView gifView = new GifView(activity);
            adView = gifView;
            adContainer.addView(gifView, adLayoutParams);
            adContainer.postInvalidate();
            // A cached GIF counts as loaded immediately.
            if (FileUtil.isGifCached(advertData.getImageUrl())) {
                //文件存在
                onLoadSuccess();
                AdTracker.reportShow(activity, placeId, advertData);
                gifView.setMovie(FileUtil.loadGifMovie(advertData.getImageUrl()));
            } else {
                // Tagged with the URL so the download callback can find this view again. If a
                // later release removed it, findViewWithTag returns null and the result is
                // ignored.
                gifView.setTag(advertData.getImageUrl());
                AdvertManager.downloadGif(advertData.getImageUrl(),  //下载图片
                        new AdvertManager.DownloadCallback() {
                            @Override
                            public void onDownloaded(String url, boolean success) {
                                // Callbacks for other URLs are ignored.
                                if (advertData.getImageUrl().equals(url)) {
                                    View gif = adContainer.findViewWithTag(url);
                                    if (gif != null && gif instanceof GifView) {
                                        if (success) {
                                            AdTracker.reportShow(activity, placeId, advertData);
                                            onLoadSuccess();
                                            ((GifView) gif).setMovie(FileUtil.loadGifMovie(advertData.getImageUrl()));
                                        } else {
                                            onLoadFailed();
                                        }
                                    }
                                }
                            }
                        });
            }
        } else {
            ImageView imageView = new ImageView(activity);
            adView = imageView;
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // As with the TT_API image, success and failure come from the image loader, and a
            // cancelled load schedules nothing.
            ImageLoader.getInstance().displayImage(advertData.getImageUrl(), imageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    onLoadFailed();
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    AdTracker.reportShow(activity, placeId, advertData);
                    onLoadSuccess();
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
            adContainer.addView(imageView, adLayoutParams);
            adContainer.postInvalidate();
        }
        // The click handling applies to both branches because adView holds whichever view was
        // built.
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdClickHandler.handleClick(activity, advertData, null);
                scheduleRefresh(2000L);
            }
        });
    }

    //上报点击
    private void reportClick(String res) {
        // Points are credited only when the activity implements EarnMoneyUtil.EarnMoneyHost and
        // its source sign equals RecommendWebActivity.EARN_HOST_MODE.
        if (activity == null || !(activity instanceof EarnMoneyUtil.EarnMoneyHost)) {
            return;
        }

        // Both values come from the host activity. The position is passed to EarnIntegralHelper
        // with constants 0 and 9, and a null tag is sent as an empty string.
        int classMode = ((EarnMoneyUtil.EarnMoneyHost) activity).getSourceSign();
        int position = ((EarnMoneyUtil.EarnMoneyHost) activity).getAdSpecificId();
        if (classMode == RecommendWebActivity.EARN_HOST_MODE) {
            EarnIntegralHelper.earnIntegral(position, 0,
                    9, res == null ? "" : res);
        }
    }

    //暂停
    public void pause() {
        // The flag is set before releasing, so no load or refresh can start until resume.
        stopped = true;
        releaseAds(true);
    }

    public void resume() {
        // Runs only if paused. It resets the back-off and loads immediately, because
        // scheduleRefresh(0) calls showAd directly. After destroy the handler is null, so this
        // only clears the flag.
        if (stopped) {
            stopped = false;
            failCount = 0;
            scheduleRefresh(0);
        }
    }

    /**
     * hide=true also hides the slot and tells the callback the ad is gone. hide=false only tears
     * down the current ad. Both cancel every pending handler message, including reloadTask.
     */
    private void releaseAds(boolean hide) {
        // Each SDK object is released and then nulled, so a second call is a no-op for it.
        if (ayangFeedsLoader != null) {
            ayangFeedsLoader.release();
            ayangFeedsLoader = null;
        }
        if (gdtBannerView != null) {
            // The listener is detached before destroy so the destroyed view cannot call back into
            // this controller.
            gdtBannerView.setADListener(null);
            gdtBannerView.destroy();
            gdtBannerView = null;
        }
        if (feedsBannerView != null) {
            feedsBannerView.release();
            feedsBannerView = null;
        }
        // The native ad object is only dropped; no release call is made on it.
        if (gdtNativeAd != null) {
            gdtNativeAd = null;
        }
        if (ayangBannerView != null) {
            ayangBannerView.release();
            ayangBannerView = null;
        }
        if (handler != null) {
            // Removes reloadTask too, so a release followed by no further load leaves nothing
            // scheduled.
            handler.removeCallbacksAndMessages(null);
        }
        if (adContainer != null) {
            adContainer.removeAllViews();
            // Marks the container as empty before any view is added again.
            adContainer.setAdShowing(false);
        }
        // Only a hiding release makes the slot invisible and fires onAdClose.
        if (hide && plaqueLayout != null) {
            plaqueLayout.setVisibility(View.GONE);
            if (callback != null) {
                callback.onAdClose();
            }
        }
    }

    /**
     * Back-off sequence: the first failure retries after 100 ms, the second after 10 s, then 20 s,
     * 40 s, 80 s and so on, doubling each time. The slot is hidden while waiting.
     */
    private void onLoadFailed() {
        releaseAds(true);
        if (failCount == 0) {
            retryDelay = 100L;
        } else if (failCount == 1) {
            retryDelay = 10000L;
        } else {
            retryDelay *= 2;
        }
        failCount++;
        Logger.info(TAG, "fail times:" + failCount + ", next request:" + retryDelay);
        scheduleRefresh(retryDelay);
    }

    /**
     * Relies on loadAd having checked plaqueLayout. It resets the back-off and replaces any
     * pending reload with the regular interval.
     */
    private void onLoadSuccess() {
        failCount = 0;
        plaqueLayout.setVisibility(View.VISIBLE);
        scheduleRefresh(refreshInterval);
        if (callback != null) {
            callback.onAdShow();
        }
    }

    /**
     * stopped is set first so that nothing in the release can schedule work. The handler is nulled
     * only after releaseAds has used it to clear the queue, which makes any later scheduleRefresh
     * return early.
     */
    public void destroy() {
        stopped = true;
        releaseAds(true);
        DianGuanManager.release(activity);
        activity = null;
        handler = null;
    }

    //更新广告下次刷新时间
    private void scheduleRefresh(long delay) {
        // Null only after destroy.
        if (handler == null) {
            return;
        }

        // Clears any pending reload, so at most one reload is ever queued.
        handler.removeCallbacksAndMessages(null);
        if (!stopped) {
            // A zero or negative delay calls showAd at once on the caller's thread instead of
            // posting it.
            if (delay <= 0) {
                AdvertManager.showAd(placeId, adId);
            } else {
                handler.postDelayed(reloadTask, delay);
            }
        }
    }
}
