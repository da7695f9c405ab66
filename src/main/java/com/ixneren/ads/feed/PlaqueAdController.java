/*
 * Shows one interstitial-style ad in a container found in a caller-supplied root view, picking the
 * source from the advert's type and SDK id. showAd resets the container through clearViews, then
 * either renders a locally configured ad or requests one from an external network. Each branch
 * inflates adv_jx_feed_view, fills text and images, swaps the result into plaqueView, shows
 * plaqueLayout, wires clicks and reports load, show, fail and click events to AdTracker. The
 * imageWidth field is shared: clearViews restores screen width, multi-image layouts divide it, and
 * imageLoadingListener sizes tagged images with it. Call order is constructor, showAd per ad, then
 * release, which drops the activity.
 */
package com.ixneren.ads.feed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ak.android.engine.nav.NativeAd;
import com.ak.android.engine.nav.NativeAdLoaderListener;
import com.ak.android.engine.navbase.NativeAdLoader;
import com.ak.android.shell.AKAD;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.ixneren.ads.AdvertManager;
import com.ixneren.ads.AdvertisementService;
import com.ixneren.ads.ayang.AYangAdLoader;
import com.ixneren.ads.ayang.AyangAdManager;
import com.ixneren.ads.ayang.AyangCallback;
import com.ixneren.ads.ayang.AyangInfoBean;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.dianguan.DianGuanManager;
import com.ixneren.ads.listener.AdOverlayListener;
import com.ixneren.ads.ttapi.TtApiAds;
import com.ixneren.ads.ttapi.TtApiAd;
import com.ixneren.ads.ttapi.TtApiAdListener;
import com.ixneren.ads.tt.TTAdHelper;
import com.ixneren.ads.view.AdRelativeLayout;
import com.ixneren.ads.view.GifView;
import com.ixneren.reader.ui.ReaderDisplayConfig;
import com.ixneren.reader.ui.util.EarnIntegralHelper;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.RecommendWebActivity;
import com.ixneren.reader.util.EarnMoneyUtil.EarnMoneyHost;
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
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 通用插屏广告
 */
public class PlaqueAdController {

    private static final String TAG = PlaqueAdController.class.getSimpleName();

    /**
     * Close button taken from the root view; it is handed to AdOverlayManager.bindCloseButton by
     * the local, JUXIAO, GDT and AYANG branches only, not by the TT_SDK, TT_API or DIAN_GUAN
     * branches.
     */
    private ImageView closeView;
    /**
     * Host activity used for inflation, resources and intents. release sets it to null, and the
     * load-success callbacks of the JUXIAO, GDT, AYANG, TT_API and DIAN_GUAN branches check it, or
     * isFinishing, before touching views.
     */
    private Activity activity;
    /**
     * Placement key passed to every AdTracker and overlay call; showAd returns without showing
     * anything when it is empty, and only "GG-31" has a TT_SDK code id.
     */
    private String adPosition;
    /**
     * Outer container: hidden by clearViews and made visible by a branch once it has an ad view to
     * show. imageLoadingListener searches it for the view tagged with a finished image URL.
     */
    private RelativeLayout plaqueLayout;
    /**
     * Holds the single current ad view; every branch calls removeAllViews before addView. Its
     * layout params switch between 0x0 while a JUXIAO request is pending or has failed and
     * match-width/wrap-height once something is shown.
     */
    private AdRelativeLayout plaqueView;
    /**
     * JUXIAO loader; showJuxiao only creates one when this is null, and clearViews destroys and
     * nulls it so each showAd can start a fresh request.
     */
    private NativeAdLoader nativeAdLoader;
    /**
     * Created lazily on the first TT_SDK request and reused by later ones; clearViews does not
     * reset it.
     */
    private TTAdNative ttAdNative;
    /**
     * GDT request object, replaced on every showGdt call and dropped by clearViews.
     */
    private NativeAD gdtNativeAd;
    /**
     * AYANG loader for the current request; clearViews releases and nulls it.
     */
    private AYangAdLoader ayangLoader;
    /**
     * Pixel width given to ad images. It starts at the full width, is cut to (w - 60) / 3 by the
     * three-image layouts so three images with 10 px margins on each side fill the row, and is
     * restored by clearViews. Example: 1080 becomes 340, and 3 × (340 + 20) = 1080.
     */
    private int imageWidth;

    /**
     * Captures the activity, placement and the three container views. With a null rootView the
     * view fields stay null, and showAd then always returns at its first guard.
     */
    public PlaqueAdController(Activity activity, View rootView, String adPosition, String pageId) {
        this.activity = activity;
        this.adPosition = adPosition;
        // The first value of getScreenSize() is taken as the full width; clearViews reads it again
        // before each ad.
        this.imageWidth = AppUtils.getScreenSize().first;
        if (rootView != null) {
            plaqueLayout = rootView.findViewById(R.id.adv_plaque_layout);
            plaqueView =   rootView.findViewById(R.id.adv_plaque_view);
            closeView  =   rootView.findViewById(R.id.adv_plaque_closed_view);
        }
    }

    /**
     * Entry point for one ad. Returns silently when the views, activity, advert or position are
     * missing, the activity is finishing or the advert is not visible. Otherwise it clears the
     * previous ad and dispatches: ad type 4 goes to the network named by getSdkId, any other type
     * to showLocalAd. An sdkId matching no branch shows and reports nothing, leaving the container
     * hidden by clearViews.
     */
    public void showAd(final AdvertData advert, AdOverlayListener overlayListener) {
        if (plaqueLayout == null || plaqueView == null ||
                activity == null || activity.isFinishing() ||
                advert == null || !advert.isVisible() ||
                TextUtils.isEmpty(adPosition)) {
            return;
        }
        // Must run before dispatch: it hides the previous ad, clears plaqueView's click listener,
        // resets imageWidth and tears down the JUXIAO and AYANG loaders from the previous call.
        clearViews();
        if (!advert.isVisible()) {
            return ;
        }
        if (advert.getAdType() == 4) {//外部广告
            if ("JUXIAO".equals(advert.getSdkId())) {
                showJuxiao(advert, overlayListener);
            } else if ("GDT".equals(advert.getSdkId())) {
                showGdt(advert, overlayListener);
            } else if ("AYANG".equals(advert.getSdkId())) {
                showAyang(advert, overlayListener);
            } else if ("TT_API".equals(advert.getSdkId())
                    || "TT_API_02".equals(advert.getSdkId())
                    || "TT_API_03".equals(advert.getSdkId())) {
                // The three TT_API ids share one renderer; showTtApi picks the app id and code id
                // pair for each.
                showTtApi(advert, overlayListener);
            } else if ("DIAN_GUAN".equals(advert.getSdkId())) {
                showDianGuan(advert, overlayListener);
            } else if ("TT_SDK".equals(advert.getSdkId())) {
                showTtSdkAd(advert, overlayListener);
            }
        } else {
            showLocalAd(advert, overlayListener);
        }
    }

    /**
     * Requests feed ads from the TT SDK. Only position "GG-31" maps to a code id; for any other
     * position nothing is requested or reported and the container stays hidden. The slot asks for
     * up to 10 ads with an accepted image size of imageWidth by 80% of it, e.g. 1080 × 864 on a
     * 1080-wide screen.
     */
    private void showTtSdkAd(final AdvertData advert, final AdOverlayListener overlayListener) {
        String codeId = null;
        if ("GG-31".equals(adPosition)) {
            codeId = activity.getString(R.string.ttsdk_read_page_id);
        }
        if (!TextUtils.isEmpty(codeId)) {
            AdSlot galleryAdSlot = new AdSlot.Builder()
                    .setAdCount(10)
                    .setCodeId(codeId)//广告代码ID
                    .setImageAcceptedSize(imageWidth, (int) (imageWidth * 0.8f))
                    .build();

            // Created once with the current activity and reused for later requests from this
            // controller.
            if (ttAdNative == null) {
                ttAdNative = TTAdHelper.getAdManager().createAdNative(activity);
            }
            AdTracker.reportLoad(adPosition, advert.getSdkId());
            ttAdNative.loadFeedAd(galleryAdSlot, new TTAdNative.FeedAdListener() {
                @Override
                public void onError(int code, String message) {
                    // An SDK error is logged, counted as a failure and recorded with status 1 plus
                    // the code and message.
                    Logger.warn(TAG, "tt sdk ad error:" + code + ", " + message);
                    AdTracker.reportFail(adPosition, advert);
                    AdTracker.logSdkResponse(adPosition, advert.getSdkId(), 1, "" + code + ", " + message);
                }

                @Override
                public void onFeedAdLoad(List<TTFeedAd> list) {
                    // A null or empty list counts as a failure and is recorded with status 2 and
                    // an empty message.
                    if (list == null || list.isEmpty()) {
                        AdTracker.reportFail(adPosition, advert);
                        AdTracker.logSdkResponse(adPosition, advert.getSdkId(), 2, "");
                        return;
                    }
                    // Picks the first ad whose interaction type is 4; if none of the returned ads
                    // has that type nothing is shown and no failure is reported.
                    TTFeedAd ttFeedAd = null;
                    for (TTFeedAd ad : list) {
                        Logger.debug("adtester", "ad:" + ad.getInteractionType());
                        if (ad.getInteractionType() == 4) {//下载类广告
                            ttFeedAd = ad;
                            break;
                        }
                    }
                    if (ttFeedAd != null) {
                        // Image modes 2 and 3 use the single large image layout and mode 4 the
                        // three-image row; any other mode shows nothing and reports nothing.
                        if (ttFeedAd.getImageMode() == 3 || ttFeedAd.getImageMode() == 2 ){
                            //大图
                            showTtFeedLarge(ttFeedAd, advert, overlayListener);
                        } else if (ttFeedAd.getImageMode() == 4) {
                            //组图
                            showTtFeedGroup(ttFeedAd, advert, overlayListener);
                        }
                    }
                }
            });
        }
    }

    /**
     * Renders a single-image TT feed ad. The view is attached to plaqueView before the image load
     * starts and the image view is tagged with its URL, because imageLoadingListener finds its
     * target by that tag under plaqueLayout and scales it to imageWidth.
     */
    private void showTtFeedLarge(final TTFeedAd ttFeedAd, final AdvertData advert, final AdOverlayListener overlayListener) {
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.adv_jx_feed_view, null );
        plaqueLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        plaqueView.setLayoutParams(lp);
        plaqueView.removeAllViews();
        plaqueView.addView(viewGroup);
        plaqueView.postInvalidate();

        TextView descView = viewGroup.findViewById(R.id.desc);
        TextView titleView = viewGroup.findViewById(R.id.adtitle);
        descView.setText(ttFeedAd.getDescription());
        titleView.setText(ttFeedAd.getTitle());

        ImageView iconView = viewGroup.findViewById(R.id.icon);
        // The icon is only loaded when the SDK marks it valid; otherwise the icon view is left as
        // inflated.
        if (ttFeedAd.getIcon() != null && ttFeedAd.getIcon().isValid()) {
            ImageLoader.getInstance().displayImage(ttFeedAd.getIcon().getImageUrl(), iconView);
        }

        ImageView imageView = viewGroup.findViewById(R.id.adimg);
        if (ttFeedAd.getImageList() != null && !ttFeedAd.getImageList().isEmpty()) {
            TTImage image = ttFeedAd.getImageList().get(0);
            if (image != null && image.isValid()) {
                imageView.setTag(image.getImageUrl());
                ImageLoader.getInstance().loadImage(image.getImageUrl(), imageLoadingListener);
            }
        }

        // After registration the SDK detects clicks and exposure: the whole view is the container
        // and creative area, the image view is the click view, and both click callbacks report a
        // click and notify the overlay listener.
        List<View> creativeViewList = new ArrayList<>();
        creativeViewList.add(viewGroup);
        //如果需要点击图片也可以视为创意区域可以加入进去
        List<View> clickViewList = new ArrayList<>();
        clickViewList.add(imageView);
        //触发创意广告的view（点击下载或拨打电话）
        ttFeedAd.registerViewForInteraction(viewGroup, creativeViewList, clickViewList, new TTFeedAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTFeedAd ttFeedAd) {
                Logger.info(TAG, adPosition + " ttsdk large clicked:" + ttFeedAd.getTitle());
                AdTracker.reportClick(activity, adPosition, advert);
                if (overlayListener != null) {
                    overlayListener.onAdAction();
                }
            }

            @Override
            public void onAdCreativeClick(View view, TTFeedAd ttFeedAd) {
                Logger.info(TAG, adPosition + " ttsdk large creative clicked:" + ttFeedAd.getTitle());
                AdTracker.reportClick(activity, adPosition, advert);
                if (overlayListener != null) {
                    overlayListener.onAdAction();
                }
            }

            @Override
            public void onAdShow(TTFeedAd ttFeedAd) {
                // Show is reported only from this exposure callback, not when the view is
                // attached.
                Logger.info(TAG, adPosition + " ttsdk large show:" + ttFeedAd.getTitle());
                AdTracker.reportShow(activity, adPosition, advert);
            }
        });
        // Interaction type 4 ads are given the activity and a download listener built by
        // TTAdHelper for this position.
        if (ttFeedAd.getInteractionType() == 4) {
            ttFeedAd.setActivityForDownloadApp(activity);
            ttFeedAd.setDownloadListener(TTAdHelper.createDownloadListener(adPosition, activity));
        }
    }

    /**
     * Renders a TT feed ad with a row of up to three images in place of the single image view.
     * Text, icon, registration and download setup follow showTtFeedLarge; only the image area and
     * the click list differ.
     */
    private void showTtFeedGroup(final TTFeedAd ttFeedAd, final AdvertData advert, final AdOverlayListener overlayListener) {
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.adv_jx_feed_view, null );
        plaqueLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        plaqueView.setLayoutParams(lp);
        plaqueView.removeAllViews();
        plaqueView.addView(viewGroup);
        plaqueView.postInvalidate();

        TextView descView = viewGroup.findViewById(R.id.desc);
        TextView titleView = viewGroup.findViewById(R.id.adtitle);
        descView.setText(ttFeedAd.getDescription());
        titleView.setText(ttFeedAd.getTitle());

        ImageView iconView = viewGroup.findViewById(R.id.icon);
        if (ttFeedAd.getIcon() != null && ttFeedAd.getIcon().isValid()) {
            ImageLoader.getInstance().displayImage(ttFeedAd.getIcon().getImageUrl(), iconView);
        }

        ImageView imageView = viewGroup.findViewById(R.id.adimg);
        // The row copies the image view's layout params before that view is removed, so it takes
        // the same size and relative-layout rules in the inflated layout.
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(imageView.getLayoutParams());
        viewGroup.removeView(imageView);
        viewGroup.addView(layout);

        // Narrows imageWidth for three columns, e.g. (1080 - 60) / 3 = 340; with 10 px left and
        // right margins each image takes 360, so three fill 1080. The narrowed value stays in the
        // field until the next clearViews.
        imageWidth = (imageWidth - 60) / 3;
        // len counts only valid images, so invalid entries are skipped without using one of the
        // three slots; the loop ends after three images or at the end of the list.
        for (int i = 0, len = 0; i < ttFeedAd.getImageList().size() && len < 3; i++) {
            TTImage image = ttFeedAd.getImageList().get(i);
            if (image != null && image.isValid()) {
                ImageView img = new ImageView(activity);
                img.setTag(image.getImageUrl());
                LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(imageWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                imgLp.leftMargin = 10;
                imgLp.rightMargin = 10;
                img.setLayoutParams(imgLp);
                layout.addView(img);
                // These load through displayImage directly, so imageLoadingListener does not
                // resize them; each keeps width imageWidth and wraps its height.
                ImageLoader.getInstance().displayImage(image.getImageUrl(), img);

                len++;
            }
        }

        List<View> creativeViewList = new ArrayList<>();
        creativeViewList.add(viewGroup);
        //如果需要点击图片也可以视为创意区域可以加入进去
        List<View> clickViewList = new ArrayList<>();
        // Here the whole image row is the click view.
        clickViewList.add(layout);
        //触发创意广告的view（点击下载或拨打电话）
        ttFeedAd.registerViewForInteraction(viewGroup, creativeViewList, clickViewList, new TTFeedAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTFeedAd ttFeedAd) {
                Logger.info(TAG, adPosition + " ttsdk group clicked:" + ttFeedAd.getTitle());
                AdTracker.reportClick(activity, adPosition, advert);
                if (overlayListener != null) {
                    overlayListener.onAdAction();
                }
            }

            @Override
            public void onAdCreativeClick(View view, TTFeedAd ttFeedAd) {
                Logger.info(TAG, adPosition + " ttsdk group creative clicked:" + ttFeedAd.getTitle());
                AdTracker.reportClick(activity, adPosition, advert);
                if (overlayListener != null) {
                    overlayListener.onAdAction();
                }
            }

            @Override
            public void onAdShow(TTFeedAd ttFeedAd) {
                Logger.info(TAG, adPosition + " ttsdk group show:" + ttFeedAd.getTitle());
                AdTracker.reportShow(activity, adPosition, advert);
            }
        });
        if (ttFeedAd.getInteractionType() == 4) {
            ttFeedAd.setActivityForDownloadApp(activity);
            ttFeedAd.setDownloadListener(TTAdHelper.createDownloadListener(adPosition, activity));
        }
    }

    /**
     * Requests a DIAN_GUAN ad when the factory is available and the code id string is set;
     * otherwise nothing is requested or reported.
     */
    private void showDianGuan(final AdvertData advert, final AdOverlayListener overlayListener) {
        ICliFactory cliFactory = DianGuanManager.getFactory(activity);
        if (cliFactory != null) {
            String codeId = activity.getString(R.string.dg_pagecontent_id);
            if (!TextUtils.isEmpty(codeId)) {
                AdTracker.reportLoad(adPosition, "DIAN_GUAN");
                final AdRequest adRequest = cliFactory.getADRequest();
                adRequest.bindAdContentListener(new ICliUtils.AdContentListener() {
                    @Override
                    public void onContentDelivered(final ICliBundle iCliBundle) {
                        // Every delivery is logged first: status 0 when a bundle arrived with an
                        // empty lastError, otherwise 1, with "null" as the message for a missing
                        // bundle.
                        AdTracker.logSdkResponse(adPosition, "DIAN_GUAN",
                                (iCliBundle != null && TextUtils.isEmpty(iCliBundle.lastError)) ? 0 : 1,
                                iCliBundle == null ? "null" : iCliBundle.lastError);
                        // If the activity is gone or finishing, the result is dropped without a
                        // failure report.
                        if (activity != null && !activity.isFinishing()) {
                            if (iCliBundle != null) {
                                Logger.debug(TAG, "DianGuan Delivered:" + (iCliBundle.lastError));
                                if (activity != null && TextUtils.isEmpty(iCliBundle.lastError)) {
                                    // Rendering is posted to the UI thread, and the activity is
                                    // checked again inside because it may finish before the
                                    // runnable runs.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (activity != null && !activity.isFinishing()) {
                                                showDianGuanBundle(advert, overlayListener, adRequest, iCliBundle);
                                            }
                                        }
                                    });
                                } else {
                                    AdTracker.reportFail(adPosition, advert);
                                }
                            } else {
                                AdTracker.reportFail(adPosition, advert);
                            }
                        }
                    }
                });
                adRequest.InvokeADV(codeId, 1, (int) (imageWidth * 0.8), imageWidth);
            }
        }
    }

    /**
     * Builds the view for a delivered DIAN_GUAN bundle. It needs DataType 1 and at least one image
     * URL, otherwise it reports a failure. DataContent 1 (text and image), 2 (large image) and 3
     * (image row) are rendered; any other value leaves isShow false, so nothing is attached and no
     * failure is reported.
     */
    private void showDianGuanBundle(final AdvertData advert, final AdOverlayListener overlayListener, final AdRequest adRequest, final ICliBundle iCliBundle) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        boolean isShow = false;
        if (iCliBundle.DataType == 1 && iCliBundle.bmpurlarr != null && iCliBundle.bmpurlarr.length >= 1) {
            final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.adv_jx_feed_view, null);
            TextView descView = layout.findViewById(R.id.desc);
            TextView titleView = layout.findViewById(R.id.adtitle);
            titleView.setSingleLine(false);

            if (iCliBundle.DataContent == 1) {//文+图
                isShow = true;
                titleView.setText(iCliBundle.title);
                descView.setText(iCliBundle.img_extra_desc);
                if (ReaderDisplayConfig.isNightMode()) {
                    titleView.setTextColor(activity.getResources().getColor(R.color.gray_888888));
                }
                // In text-plus-image mode the icon is hidden.
                layout.findViewById(R.id.icon).setVisibility(View.GONE);

                final ImageView imageView = layout.findViewById(R.id.adimg);
                imageView.setTag(iCliBundle.bmpurlarr[0]);
                ImageLoader.getInstance().loadImage(iCliBundle.bmpurlarr[0], imageLoadingListener);
            } else if (iCliBundle.DataContent == 3) {//组图
                isShow = true;
                // Prefers img_extra_title and falls back to title when it is empty.
                titleView.setText(TextUtils.isEmpty(iCliBundle.img_extra_title) ? iCliBundle.title : iCliBundle.img_extra_title);
                descView.setText(iCliBundle.img_extra_desc);

                ImageView imageView = layout.findViewById(R.id.adimg);
                LinearLayout imageLayout = new LinearLayout(activity);
                imageLayout.setOrientation(LinearLayout.HORIZONTAL);
                imageLayout.setLayoutParams(imageView.getLayoutParams());
                layout.removeView(imageView);
                layout.addView(imageLayout);

                // Same three-column width as showTtFeedGroup, and at most the first three URLs are
                // used. Unlike that method these images load through imageLoadingListener, which
                // later sets each to imageWidth wide and scales its height.
                imageWidth = (imageWidth - 60) / 3;
                for (int i = 0; i < iCliBundle.bmpurlarr.length; i++) {
                    if (i == 3) {
                        break;
                    }
                    String url = iCliBundle.bmpurlarr[i];
                    ImageView img = new ImageView(activity);
                    img.setTag(url);
                    LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(imageWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    imgLp.leftMargin = 10;
                    imgLp.rightMargin = 10;
                    img.setLayoutParams(imgLp);
                    imageLayout.addView(img);
                    ImageLoader.getInstance().loadImage(url, imageLoadingListener);
                }
            } else if (iCliBundle.DataContent == 2) {//大图
                isShow = true;
                titleView.setText(iCliBundle.img_extra_title);
                descView.setText(iCliBundle.img_extra_desc);

                ImageView imageView = layout.findViewById(R.id.adimg);
                imageView.setTag(iCliBundle.bmpurlarr[0]);
                ImageLoader.getInstance().loadImage(iCliBundle.bmpurlarr[0], imageLoadingListener);
            }
            // Only a recognised layout triggers the bundle's shown report and AdTracker's show,
            // after which the view is attached.
            if (isShow) {
                adRequest.onShowedReport();
                AdTracker.reportShow(activity, adPosition, advert);

                plaqueLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                plaqueView.setLayoutParams(lp);
                plaqueView.removeAllViews();
                plaqueView.addView(layout);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap first hands the bundle to DianGuanManager, then reports the click,
                        // credits reportAdClick with the first image URL prefixed "DIANGUAN_" and
                        // notifies the overlay listener.
                        DianGuanManager.onAdClick(activity, adRequest, iCliBundle);

                        //统计点击量
                        AdTracker.reportClick(activity, adPosition, advert);
                        reportAdClick("DIANGUAN_" + iCliBundle.bmpurlarr[0]);
                        if (overlayListener != null) {
                            overlayListener.onAdAction();
                        }
                    }
                });
            }
        } else {
            AdTracker.reportFail(adPosition, advert);
        }
    }


    /**
     * Requests an ad over the TT API for one of three configured id pairs selected by the advert's
     * sdkId. Both the app id and the code id must be non-empty, otherwise nothing is requested or
     * reported.
     */
    public void showTtApi(final AdvertData advert, final AdOverlayListener overlayListener) {
        String codeId = null;
        String appId = null;
        if ("TT_API".equals(advert.getSdkId())) {
            appId = activity.getString(R.string.tt_app_id);
            codeId = activity.getString(R.string.tt_pagecontent_id);
        } else if ("TT_API_02".equals(advert.getSdkId())) {
            appId = activity.getString(R.string.tt02_app_id);
            codeId = activity.getString(R.string.tt02_pagecontent_id);
        } else if ("TT_API_03".equals(advert.getSdkId())) {
            appId = activity.getString(R.string.tt03_app_id);
            codeId = activity.getString(R.string.tt03_pagecontent_id);
        }
        if (!TextUtils.isEmpty(codeId) && !TextUtils.isEmpty(appId)) {
            AdTracker.reportLoad(adPosition, advert.getSdkId());
            TtApiAds.requestInsertAd(codeId, appId, new TtApiAdListener() {
                @Override
                public void onAdResult(final TtApiAd ttApiAd, int response) {
                    // Results arriving after release or finish are dropped.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    // A missing ad, a null main image URL or an empty image list is a failure; the
                    // response is logged under the advert id with status 1 and the response code
                    // as message.
                    if (ttApiAd == null || ttApiAd.getImageUrl() == null || ttApiAd.getImageUrls().isEmpty()) {
                        AdTracker.reportFail(adPosition, advert);
                        AdTracker.logSdkResponse(advert.getAdvId(), advert.getSdkId(), 1, "" + response);
                        return;
                    }
                    final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.adv_jx_feed_view, null);
                    plaqueLayout.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    plaqueView.setLayoutParams(lp);
                    plaqueView.removeAllViews();
                    plaqueView.addView(layout);

                    // Impression URLs are reported as soon as the view is attached, before any
                    // image has loaded.
                    TtApiAds.reportUrls(ttApiAd.getImpressionUrls());

                    TextView titleView = layout.findViewById(R.id.adtitle);
                    titleView.setText(ttApiAd.getTitle());
                    if (ReaderDisplayConfig.isNightMode()) {
                        titleView.setTextColor(activity.getResources().getColor(R.color.gray_888888));
                    }
                    // The promotion label's text is cleared and the TT sign drawable is used as
                    // its background instead.
                    TextView promotionText = layout.findViewById(R.id.promotion_text);
                    promotionText.setText("");
                    promotionText.setBackgroundResource(R.drawable.ad_tt_sign);
                    TextView descText = layout.findViewById(R.id.desc);
                    descText.setText(ttApiAd.getDescription());
                    ImageView iconView = layout.findViewById(R.id.icon);
                    if (!TextUtils.isEmpty(ttApiAd.getIconUrl())) {
                        ImageLoader.getInstance().displayImage(ttApiAd.getIconUrl(), iconView, GlobalApp.getInstance().getDefaultImageOptions(), null);
                    }

                    final ImageView imageView = layout.findViewById(R.id.adimg);
                    // Image mode 4 builds a row of up to three images like the other group
                    // layouts; any other mode uses the single main image.
                    if (ttApiAd.getImageMode() == 4) {
                        LinearLayout imageRow = new LinearLayout(activity);
                        imageRow.setOrientation(LinearLayout.HORIZONTAL);
                        imageRow.setLayoutParams(imageView.getLayoutParams());
                        layout.removeView(imageView);
                        layout.addView(imageRow);

                        imageWidth = (imageWidth - 60) / 3;
                        for (int i = 0; i < ttApiAd.getImageUrls().size(); i++) {
                            if (i == 3) {
                                break;
                            }
                            String url = ttApiAd.getImageUrls().get(i);
                            ImageView image = new ImageView(activity);
                            image.setTag(url);
                            LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(imageWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            imgLp.leftMargin = 10;
                            imgLp.rightMargin = 10;
                            image.setLayoutParams(imgLp);
                            imageRow.addView(image);
                            ImageLoader.getInstance().loadImage(url, imageLoadingListener);
                        }
                    } else {
                        imageView.setTag(ttApiAd.getImageUrl());
                        ImageLoader.getInstance().loadImage(ttApiAd.getImageUrl(), imageLoadingListener);
                    }
                    // A tap lets TtApiAds handle the ad's click, then reports the click, credits
                    // reportAdClick with "TT_Api_" plus the ad id and notifies the overlay
                    // listener.
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //统计点击量
                            TtApiAds.handleAdClick(activity, ttApiAd);
                            AdTracker.reportClick(activity, adPosition, advert);
                            reportAdClick("TT_Api_" + ttApiAd.getAdId());
                            if (overlayListener != null) {
                                overlayListener.onAdAction();
                            }
                        }
                    });
                    // Show is reported right after the view is built, without waiting for images.
                    AdTracker.reportShow(activity, adPosition, advert);
                }
            });

        }
    }

    /**
     * Renders an advert from its own fields instead of a network response. Type 1 adverts show
     * name, text and icon; other types hide the title area and show only the image. A GIF URL goes
     * to the GifView and anything else to the normal image view; an empty image URL leaves the
     * layout without an image and reports no show.
     */
    private void showLocalAd(final AdvertData advert, final AdOverlayListener overlayListener) {
        final RelativeLayout adNormalLayout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.adv_jx_feed_view, null);
        // 设置View的LayoutParams(Width)
        plaqueLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        plaqueView.setLayoutParams(params);
        plaqueView.removeAllViews();
        plaqueView.addView(adNormalLayout, params);
        plaqueView.postInvalidate();

        if (advert.getAdType() == 1) {
            TextView adTitle = adNormalLayout.findViewById(R.id.adtitle);
            adTitle.setText(advert.getAdName());
            if (ReaderDisplayConfig.isNightMode()) {
                adTitle.setTextColor(activity.getResources().getColor(R.color.gray_888888));
            }

            TextView adDes = adNormalLayout.findViewById(R.id.desc);
            adDes.setText(advert.getAdText());

            ImageView iconView = adNormalLayout.findViewById(R.id.icon);
            ImageLoader.getInstance().displayImage(advert.getIconUrl(), iconView,
                    GlobalApp.getInstance().getDefaultImageOptions(), null);
        } else {
            adNormalLayout.findViewById(R.id.adv_title_layout).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(advert.getImageUrl())) {
            // GIF URLs bypass ImageLoader: a cached file is decoded at once and counted as shown,
            // otherwise it is downloaded first.
            if (FileUtil.isGifUrl(advert.getImageUrl())) {//外部直接填写的图片可能是 gif图片
                adNormalLayout.findViewById(R.id.adimg).setVisibility(View.GONE);
                GifView adGif = adNormalLayout.findViewById(R.id.ad_gif_img);
                adGif.setVisibility(View.VISIBLE);
                if (FileUtil.isGifCached(advert.getImageUrl())) {
                    adGif.setMovie(FileUtil.loadGifMovie(advert.getImageUrl()));
                    AdTracker.reportShow(activity, adPosition, advert);
                } else {
                    // The GifView is tagged with the URL so the download callback can find it by
                    // tag.
                    adGif.setTag(advert.getImageUrl());
                    AdvertManager.downloadGif(advert.getImageUrl(), new AdvertManager.DownloadCallback() {
                        @Override
                        public void onDownloaded(String url, boolean success) {
                            if (advert.getImageUrl().equals(url)) {//回调是异步的，所以判断一下，防止地址已经变化了
                                // The view is looked up inside this ad's layout and updated only
                                // on a successful download; a failed download leaves the GifView
                                // empty and reports no show.
                                View view = adNormalLayout.findViewWithTag(url);
                                if (view != null && view instanceof GifView && success) {
                                    plaqueLayout.setVisibility(View.VISIBLE);
                                    ((GifView) view).setMovie(FileUtil.loadGifMovie(advert.getImageUrl()));
                                    AdTracker.reportShow(activity, adPosition, advert);
                                }
                            }
                        }
                    });
                }

            } else {
                adNormalLayout.findViewById(R.id.ad_gif_img).setVisibility(View.GONE);
                ImageView imageView = adNormalLayout.findViewById(R.id.adimg);
                imageView.setVisibility(View.VISIBLE);
                imageView.setTag(advert.getImageUrl());
                ImageLoader.getInstance().loadImage(advert.getImageUrl(), imageLoadingListener);
                // Static images are counted as shown when the load starts, not when the bitmap
                // arrives.
                AdTracker.reportShow(activity, adPosition, advert);
            }
        }

        // 点击监控
        plaqueView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This listener sits on plaqueView itself, which is why clearViews nulls it before
                // the next ad. The tap goes to AdClickHandler with the advert and null, then to
                // the overlay listener; unlike the network branches no AdTracker click or
                // reportAdClick call is made here.
                AdClickHandler.handleClick(activity, advert, null);
                //原生普通点击行为
                if (overlayListener != null) {
                    overlayListener.onAdAction();
                }
            }
        });
        // The close button is bound right away, even while a GIF is still downloading.
        AdOverlayManager.getInstance().bindCloseButton(overlayListener, closeView, adPosition);
    }

    /**
     * Requests a JUXIAO native ad. plaqueView is collapsed to 0x0 until an ad loads, and a failed
     * load collapses it again. The request is only made when the network is available and no
     * loader exists; with no network the load is counted but no failure follows.
     */
    private void showJuxiao(final AdvertData advert, final AdOverlayListener overlayListener) {
        AdTracker.reportLoad(adPosition, "JUXIAO");//统计请求
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                0,
                0);
        plaqueView.setLayoutParams(params);

        if (AppUtils.isNetworkAvailable() && nativeAdLoader == null) {
            nativeAdLoader = AKAD.getNativeAdLoader(activity
                    , activity.getResources().getString(R.string.jx_page_id), new NativeAdLoaderListener() {
                        @Override
                        public void onAdLoadSuccess(ArrayList<NativeAd> nativeAdList) {
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }
                            // An empty result counts as a failure; unlike the error path no SDK
                            // response is logged.
                            if (nativeAdList == null || nativeAdList.isEmpty()) {
                                AdTracker.reportFail(adPosition, advert);
                                return;
                            }
                            // Only the first ad is used; its text and image URLs are read from the
                            // content JSON, where optString yields an empty string for any missing
                            // key.
                            NativeAd nativeAd = nativeAdList.get(0);
                            final JSONObject object = nativeAd.getContent();
                            Logger.verbose("JxUtils load NativeAd", object.toString());
                            final NativeAdInfo info = new NativeAdInfo();
                            info.title = object.optString("title");
                            info.desc = object.optString("desc");
                            info.logoUrl = object.optString("logo");
                            info.contentImageUrl = object.optString("contentimg");
                            info.buttonText = object.optString("btntext");
                            info.nativeAd = nativeAd;

                            final RelativeLayout adNormalLayout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.adv_jx_feed_view, null);
                            TextView adTitle = adNormalLayout.findViewById(R.id.adtitle);
                            TextView adDes = adNormalLayout.findViewById(R.id.desc);
                            ImageView iconView = adNormalLayout.findViewById(R.id.icon);
                            ImageView imageView = adNormalLayout.findViewById(R.id.adimg);
                            if (ReaderDisplayConfig.isNightMode()) {
                                adTitle.setTextColor(activity.getResources().getColor(R.color.gray_888888));
                            }

                            adTitle.setText(info.title);
                            adDes.setText(info.desc);
                            if (!TextUtils.isEmpty(info.logoUrl)) {
                                ImageLoader.getInstance().displayImage(info.logoUrl, iconView,
                                        GlobalApp.getInstance().getDefaultImageOptions(), null);
                            }
                            if (!TextUtils.isEmpty(info.contentImageUrl)) {
                                imageView.setTag(info.contentImageUrl);
                                ImageLoader.getInstance().loadImage(info.contentImageUrl, imageLoadingListener);
                            }

                            AdOverlayManager.getInstance().bindCloseButton(overlayListener, closeView, adPosition);
                            adNormalLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A tap goes to the ad's own onAdClick with the rendered
                                    // layout, then reports the click, credits reportAdClick with
                                    // the content image URL and notifies the overlay listener.
                                    info.nativeAd.onAdClick(activity, adNormalLayout);
                                    //统计点击量
                                    AdTracker.reportClick(activity, adPosition, advert);
                                    reportAdClick(info.contentImageUrl);
                                    if (overlayListener != null) {
                                        overlayListener.onAdAction();
                                    }
                                }
                            });
                            // The ad's shown callback and AdTracker's show run before the layout
                            // is attached to plaqueView.
                            info.nativeAd.onAdShowed(adNormalLayout);
                            AdTracker.reportShow(activity, adPosition, advert);

                            // 设置View的LayoutParams(Width)
                            plaqueLayout.setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            // Restores full width and wrapped height, undoing the 0x0 collapse set
                            // before the request.
                            plaqueView.setLayoutParams(params);
                            plaqueView.removeAllViews();
                            plaqueView.addView(adNormalLayout);
                            plaqueView.postInvalidate();
                        }

                        @Override
                        public void onAdLoadFailed(int code, String message) {
                            Logger.warn(TAG, "JxUtils load NativeAd ode:" + code + ",fail msg:" + message);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    0,
                                    0);
                            plaqueView.setLayoutParams(params);
                            AdTracker.reportFail(adPosition, advert);
                            AdTracker.logSdkResponse(advert.getAdvId(), "JUXIAO", 1, "" + code);
                        }
                    });
            if (nativeAdLoader != null) {
                nativeAdLoader.loadAds();
            }
        }
    }

    /**
     * Requests one GDT native ad with a new NativeAD on each call. Success renders the first item;
     * onNoAD and onADError both count a failure, logging status 2 and 1 respectively when an error
     * object is present, and onADStatusChanged only logs.
     */
    private void showGdt(final AdvertData advert, final AdOverlayListener overlayListener) {
        AdTracker.reportLoad(adPosition, "GDT");
        gdtNativeAd = new NativeAD(activity, activity.getString(R.string.gdt_app_id),
                activity.getString(R.string.gdt_pagecontent_id), new NativeAD.NativeAdListener() { //广点通广告回调
            @Override
            public void onADLoaded(final List<NativeADDataRef> list) {
                Logger.warn(TAG, "GDT getH5Ads NativeAD initFeedData onADLoaded" + (list == null ? 0 : list.size()));
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (list == null || list.isEmpty()) {
                    AdTracker.reportFail(adPosition, advert);
                    return;
                }
                // Takes the first item out of the delivered list.
                final NativeADDataRef item = list.remove(0);
                // Inflated with the application context from GlobalApp rather than the activity.
                final RelativeLayout adNormalLayout = (RelativeLayout) LayoutInflater.from(GlobalApp.getInstance()).inflate(R.layout.adv_jx_feed_view, null);
                // 设置View的LayoutParams(Width)
                plaqueLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                plaqueView.setLayoutParams(params);
                plaqueView.removeAllViews();
                plaqueView.addView(adNormalLayout);
                plaqueView.postInvalidate();

                TextView adTitle = adNormalLayout.findViewById(R.id.adtitle);
                TextView adDes = adNormalLayout.findViewById(R.id.desc);
                ImageView iconView = adNormalLayout.findViewById(R.id.icon);
                ImageView imageView = adNormalLayout.findViewById(R.id.adimg);
                if (ReaderDisplayConfig.isNightMode()) {
                    adTitle.setTextColor(activity.getResources().getColor(R.color.gray_888888));
                }

                adTitle.setText(item.getTitle());
                adDes.setText(item.getDesc());
                if (!TextUtils.isEmpty(item.getIconUrl())) {
                    ImageLoader.getInstance().displayImage(item.getIconUrl(), iconView,
                            GlobalApp.getInstance().getDefaultImageOptions(), null);
                }
                if (!TextUtils.isEmpty(item.getImgUrl())) {
                    imageView.setTag(item.getImgUrl());
                    ImageLoader.getInstance().loadImage(item.getImgUrl(), imageLoadingListener);
                }

                TextView promotionText = adNormalLayout.findViewById(R.id.promotion_text);
                Drawable drawable = activity.getResources().getDrawable(R.drawable.ad_gdt_sign);
                // Shrinks the GDT sign to two thirds of its intrinsic size; integer division runs
                // first, e.g. 90 × 30 becomes 60 × 20, and a width of 100 becomes 33 × 2 = 66.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth() / 3 * 2, drawable.getIntrinsicHeight() / 3 * 2);
                promotionText.setCompoundDrawables(null, null, drawable, null);

                // Exposure is reported to the item before the close button and click listener are
                // wired and before AdTracker's show.
                item.onExposured(adNormalLayout);
                AdOverlayManager.getInstance().bindCloseButton(overlayListener, closeView, adPosition);
                adNormalLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item handles the click with the tapped view, then the click is
                        // reported and credited with the item's image URL.
                        item.onClicked(v);
                        //统计点击量
                        AdTracker.reportClick(activity, adPosition, advert);
                        reportAdClick(item.getImgUrl());
                        if (overlayListener != null) {
                            overlayListener.onAdAction();
                        }
                    }
                });
                AdTracker.reportShow(activity, adPosition, advert);
            }

            @Override
            public void onNoAD(AdError adError) {
                Logger.warn(TAG, "GDT getH5Ads NativeAD initFeedData onNoAD i:" + adError);
                AdTracker.reportFail(adPosition, advert);
                if (adError != null) {
                    AdTracker.logSdkResponse(advert.getAdvId(), "GDT", 2, adError.getErrorCode() + ", " + adError.getErrorMsg());
                }
            }

            @Override
            public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
                Logger.warn(TAG, "GDT getH5Ads NativeAD initFeedData onADStatusChanged");
            }

            @SuppressLint("DefaultLocale")
            @Override
            public void onADError(NativeADDataRef adapter, AdError error) {
                AdTracker.reportFail(adPosition, advert);
                if (error != null) {
                    Logger.warn(TAG, String.format("showGDT, error code: %d, error msg: %s",
                            error.getErrorCode(), error.getErrorMsg()));
                    AdTracker.logSdkResponse(advert.getAdvId(), "GDT", 1, error.getErrorCode() + ", " + error.getErrorMsg());
                }
            }
        });
        gdtNativeAd.loadAD(1);
    }

    /**
     * Requests AYANG ads through a new loader kept in ayangLoader. Only the first returned ad is
     * used and only while it is unexpired; an expired ad is dropped without a failure report.
     */
    private void showAyang(final AdvertData advert, final AdOverlayListener overlayListener) {
        AdTracker.reportLoad(adPosition, "AYANG");//统计请求
        ayangLoader = new AYangAdLoader();
        ayangLoader.loadAds(adPosition);
        ayangLoader.setCallback(new AyangCallback() {
            @Override
            public void onAdLoaded(List<AyangInfoBean> infoBeans) {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (infoBeans == null || infoBeans.isEmpty()) {
                    AdTracker.reportFail(adPosition, advert);
                    return;
                }
                final AyangInfoBean bean = infoBeans.get(0);
                // getExpirationTime is compared with the current time in seconds; e.g. an expiry
                // of 1000 against a clock of 999 s still shows the ad, at 1000 s it does not.
                if (bean.getExpirationTime() > System.currentTimeMillis()/1000L) {
                    final RelativeLayout adNormalLayout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.adv_jx_feed_view, null);
                    // 设置View的LayoutParams(Width)
                    plaqueLayout.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    plaqueView.setLayoutParams(params);
                    plaqueView.removeAllViews();
                    plaqueView.addView(adNormalLayout);
                    plaqueView.postInvalidate();

                    TextView adTitle = adNormalLayout.findViewById(R.id.adtitle);
                    TextView adDes = adNormalLayout.findViewById(R.id.desc);
                    ImageView iconView = adNormalLayout.findViewById(R.id.icon);
                    ImageView imageView = adNormalLayout.findViewById(R.id.adimg);
                    if (ReaderDisplayConfig.isNightMode()) {
                        adTitle.setTextColor(activity.getResources().getColor(R.color.gray_888888));
                    }

                    adTitle.setText(bean.getTitle());
                    adDes.setText(bean.getDescription());
                    if (!TextUtils.isEmpty(bean.getIconSrc())) {
                        ImageLoader.getInstance().displayImage(bean.getIconSrc(), iconView,
                                GlobalApp.getInstance().getDefaultImageOptions(), null);
                    }
                    if (!TextUtils.isEmpty(bean.getImageSrc())) {
                        imageView.setTag(bean.getImageSrc());
                        ImageLoader.getInstance().loadImage(bean.getImageSrc(), imageLoadingListener);
                    }

                    AdOverlayManager.getInstance().bindCloseButton(overlayListener, closeView, adPosition);
                    adNormalLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The click notice goes out first; an empty interaction type then ends
                            // the handler with no click report and no overlay notification.
                            AyangAdManager.sendClickNotice(activity, bean, null);
                            String interactionType = bean.getInteractionType();
                            if (TextUtils.isEmpty(interactionType)) {
                                return;
                            }
                            String clickUrl = bean.getClickUrl();
                            // After that check the click is reported through a new AyangAdManager
                            // and the action is chosen by type: DOWNLOAD starts
                            // AdvertisementService with the URL and shows a toast, SURFING opens
                            // the URL with an ACTION_VIEW intent in a new task, and OPTIONAL does
                            // the same after replacing the ${ACCT_TYPE} placeholder with 0. An
                            // empty click URL skips the action.
                            new AyangAdManager().reportClick(bean, null);
                            if (interactionType.equals("DOWNLOAD")){//如果是下载，启动service下载
                                if(!TextUtils.isEmpty(clickUrl)) {
                                    Intent intent = new Intent(activity, AdvertisementService.class);
                                    intent.putExtra(AdvertisementService.EXTRA_URL, clickUrl);
                                    activity.startService(intent);
                                    ToastUtil.show(R.string.txt_app_downing);
                                }
                            }else if (interactionType.equals("SURFING")){
                                if(!TextUtils.isEmpty(clickUrl)) {
                                    Uri uri;
                                    Intent itemIntent;
                                    uri = Uri.parse(clickUrl);
                                    itemIntent = new Intent(Intent.ACTION_VIEW, uri); //这两行代码主要实现系统浏览器打开
                                    itemIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(itemIntent);
                                }
                            }else if (interactionType.equals("OPTIONAL")){
                                if(!TextUtils.isEmpty(clickUrl)) {
                                    String newurl = clickUrl.replace("${ACCT_TYPE}", "0");
                                    Logger.warn("zxing", "newurl>>>>>>>>>====" + newurl);
                                    Uri uri = Uri.parse(newurl);
                                    Intent itemIntent = new Intent(Intent.ACTION_VIEW, uri); //这两行代码主要实现系统浏览器打开
                                    itemIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(itemIntent);
                                }
                            }

                            // Reached for every non-empty interaction type, including unknown
                            // types and empty click URLs.
                            AdTracker.reportClick(activity, adPosition, advert);
                            reportAdClick(bean.getImageSrc());
                            if (overlayListener != null) {
                                overlayListener.onAdAction();
                            }
                        }
                    });

                    // The win notice and AdTracker's show run once the view is built.
                    AyangAdManager.sendWinNotice(activity, bean, null);
                    AdTracker.reportShow(activity, adPosition, advert);
                }
            }

            @Override
            public void onError(String errorMsg) {
                Logger.warn("zxing>>>>>>>", "ShelfView----错误信息：" + errorMsg);
                AdTracker.reportFail(adPosition, advert);
                AdTracker.logSdkResponse(advert.getAdvId(), "AYANG", 1, errorMsg);
            }
        });
    }

    /**
     * Holds the fields read from a JUXIAO ad's content JSON together with the NativeAd they came
     * from, so the click handler can reach the ad and its image URL.
     */
    final class NativeAdInfo {
        public String title;
        public String desc;
        public String logoUrl;
        public String placeholder;
        public String contentImageUrl;
        public String buttonText;
        public NativeAd nativeAd = null;
    }


    /**
     * Shared callback for every ImageLoader.loadImage call in this class; only completion is
     * handled, so failed or cancelled loads leave the target view empty.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {

        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String url, View v, Bitmap bitmap) {
            // Ignores results after release or finish, and for an empty URL or a missing or
            // recycled bitmap.
            if (activity == null || activity.isFinishing() || plaqueLayout == null
                    || TextUtils.isEmpty(url) || bitmap == null || bitmap.isRecycled()) {
                return;
            }
            // The target is found by URL tag under plaqueLayout, so it must already be attached
            // there; findViewWithTag returns the first match, and a match that is not an ImageView
            // is skipped.
            View view = plaqueLayout.findViewWithTag(url);
            if (view != null && view instanceof ImageView) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = imageWidth;
                // Keeps the bitmap's aspect ratio at width imageWidth, e.g. a 600 × 400 bitmap
                // with imageWidth 340 gets height 340 / 600 × 400 = 226 after truncation.
                // imageWidth is read at completion, so the value current at that moment applies.
                layoutParams.height = (int) ((1.0f * imageWidth) / bitmap.getWidth() * bitmap.getHeight());
                view.setLayoutParams(layoutParams);

                ((ImageView) view).setImageBitmap(bitmap);
            }
        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }
    };

    /**
     * Credits a click only when the host activity is an EarnMoneyHost whose source sign equals
     * RecommendWebActivity.EARN_HOST_MODE; the host's ad id, 0, 9 and the image URL, or an empty
     * string for null, go to EarnIntegralHelper. Other hosts get nothing.
     */
    private void reportAdClick(String adImgUrl) {
        if (activity instanceof EarnMoneyHost) {
            if (((EarnMoneyHost) activity).getSourceSign() == RecommendWebActivity.EARN_HOST_MODE) {
                EarnIntegralHelper.earnIntegral(((EarnMoneyHost) activity).getAdSpecificId(), 0,
                        9, adImgUrl == null ? "" : adImgUrl);
            }
        }
    }

    /**
     * Resets shared state between ads: drops the old view and plaqueView's click listener (set
     * only by showLocalAd), restores imageWidth to full width, hides the container and releases
     * the JUXIAO, GDT and AYANG request objects. ttAdNative and activity are kept.
     */
    private void clearViews() {
        if (plaqueView != null) {
            plaqueView.removeAllViews();
            plaqueView.setOnClickListener(null);
        }
        imageWidth = AppUtils.getScreenSize().first;
        if (plaqueLayout != null) {
            plaqueLayout.setVisibility(View.GONE);
        }
        if (nativeAdLoader != null) {
            nativeAdLoader.destroy();
            nativeAdLoader = null;
        }
        if (gdtNativeAd != null) {
            gdtNativeAd = null;
        }
        if (ayangLoader != null) {
            ayangLoader.release();
            ayangLoader = null;
        }
    }

    /**
     * Final teardown for the host: clears the views and loaders, then nulls activity so later
     * showAd calls always return at the guard and the callbacks that check activity drop their
     * results.
     */
    public void release() {
        clearViews();
        if (plaqueView != null) {
            plaqueView.removeAllViews();
        }
        if (plaqueLayout != null) {
            plaqueLayout.setVisibility(View.GONE);
        }
        if (nativeAdLoader != null) {
            nativeAdLoader.destroy();
            nativeAdLoader = null;
        }
        activity = null;
    }
}
