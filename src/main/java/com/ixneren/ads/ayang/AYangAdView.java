/*
 * A banner view that starts loading one ad in its constructor through its own AYangAdLoader and
 * acts as that loader's callback. When ads arrive, it shows the first ad's image across the screen
 * width at 50dp high, unless the ad is expired, and reports the outcome to an optional
 * AYangViewListener. A click reports the ad through AyangAdManager, then starts a download service
 * or opens a browser, depending on the interaction type. release drops the loader and all
 * references.
 */
package com.ixneren.ads.ayang;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixneren.ads.AdvertisementService;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.DensityUtils;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class AYangAdView extends RelativeLayout implements View.OnClickListener, AyangCallback {
    private AyangInfoBean adInfo;
    private Context context;
    private AYangViewListener viewListener;
    private AYangAdLoader loader;
    private AdvertData advertData;
    private String spreadTag;
    /**
     * Loading starts right away. A listener set later still gets the result if it is set before
     * the posted result runs.
     */
    public AYangAdView(Context context,String adId, AdvertData advertData, String spreadTag) {
        super(context);
        this.context = context;
        this.advertData = advertData;
        this.spreadTag = spreadTag;
        loadAd(adId);
    }

    /**
     * The callback is attached before loading starts.
     */
    private void loadAd(String adId) {
        loader = new AYangAdLoader();
        loader.setCallback(this);
        loader.loadAds(adId);
    }

    public void setViewListener(AYangViewListener viewListener) {
        this.viewListener = viewListener;
    }


    @Override
    public void onAdLoaded(List<AyangInfoBean> aydata) {
        // Without a listener the result is ignored entirely and nothing is shown.
        if (viewListener != null) {
            if (aydata == null || aydata.isEmpty()) {
                viewListener.onAdFailed("获取数据为空！！！！！");
                return;
            }
            // Only the first ad is used. It is stored even when expired, but the click listener is
            // attached only after a successful show.
            AyangInfoBean ayInfo = aydata.get(0);
            adInfo = ayInfo;
            // The expiration time is in seconds. For example, an expiration of 1000 at a current
            // time of 1000 counts as expired, because the test is <=.
            if (ayInfo.getExpirationTime() <= System.currentTimeMillis() / 1000) {
                viewListener.onAdFailed("数据过期！！");
                return;
            }
            String src = ayInfo.getImageSrc();
            // The width is the screen width in pixels and the height is 50dp converted to pixels.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(AppUtils.getScreenSize().first, DensityUtils.dpToPx(context, 50f));
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ImageView img = new ImageView(context);
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            ImageLoader.getInstance().displayImage(src, img);
            setOnClickListener(this);
            // Removing old children makes a second result replace the image rather than stack
            // under it.
            removeAllViews();
            addView(img, layoutParams);
            setVisibility(View.VISIBLE);
            postInvalidate();
            viewListener.onAdShown(ayInfo);
        }
    }

    @Override
    public void onError(String msg) {
        Logger.d("zxing>>>>>>>", "error:" + msg);
        if (viewListener != null) {
            viewListener.onAdFailed("获取失败");
        }
    }


    @Override
    public void onClick(View view) {
        if (adInfo != null) {
            String interactionType = adInfo.getInteractionType();
            if (!TextUtils.isEmpty(interactionType)) {
                String clickUrl = adInfo.getClickUrl();
                // The click is reported before the type is checked, even when clickUrl is empty.
                new AyangAdManager().reportClick(adInfo, null);
                if (interactionType.equals("DOWNLOAD") && !TextUtils.isEmpty(clickUrl)) {
                    Intent intent = new Intent(context, AdvertisementService.class);
                    intent.putExtra(AdvertisementService.EXTRA_URL, clickUrl);
                    context.startService(intent);
                    ToastUtil.show(R.string.txt_app_downing);
                } else if (interactionType.equals("SURFING") && !TextUtils.isEmpty(clickUrl)) {
                    Uri uri = Uri.parse(clickUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }else if(interactionType.equals("OPTIONAL")&&!TextUtils.isEmpty(clickUrl)){
                    // OPTIONAL URLs carry the ${ACCT_TYPE} placeholder, which is replaced with "0"
                    // before the URL is opened.
                    String newUrl = clickUrl.replace("${ACCT_TYPE}","0");
                    Logger.d("zxing","newurl>>>>>>>>>===="+newUrl);
                    Uri uri = Uri.parse(newUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
            if (viewListener != null) {
                viewListener.onAdClicked(adInfo);
            }
        }
    }


    /**
     * After release, onClick does nothing because adInfo is null, and a pending result is dropped
     * by the loader.
     */
    public void release() {
        if (loader != null) {
            this.loader.release();
            this.loader = null;
        }
        if (viewListener != null) {
            this.viewListener = null;
        }
        if (adInfo != null) {
            this.adInfo = null;
        }
        if (context != null) {
            this.context = null;
        }
    }
}
