/*
 * A full-size ad view that works like AYangAdView. It shows the first ad's image filling its
 * parent, unless the ad is expired, and handles clicks by interaction type. The constructors used
 * for XML inflation do not load anything, so loading starts only from the adId constructor or an
 * explicit loadAd call. Results reach an optional AYangViewListener, and release drops the loader
 * and all references.
 */
package com.ixneren.ads.ayang;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ixneren.ads.AdvertisementService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class AYangSpreadView extends android.widget.RelativeLayout implements View.OnClickListener, AyangCallback {

    private Context context;
    private AyangInfoBean adInfo;
    private AYangViewListener viewListener;
    private AYangAdLoader loader;

    public AYangSpreadView(Context context) {
        super(context);
        this.context = context;
    }

    public AYangSpreadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AYangSpreadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }
    public AYangSpreadView(Context context, String adId) {
        super(context);
        this.context = context;
        this.loadAd(adId);
    }


    /**
     * Each call creates a new loader. The callback is set after loadAds starts, which works
     * because the loader reads the field only when its result is posted.
     */
    public void loadAd(String bannerId) {
        loader = new AYangAdLoader();
        loader.loadAds(bannerId);
        loader.setCallback(this);
    }

    public void setViewListener(AYangViewListener viewListener) {
        this.viewListener = viewListener;
    }

    @Override
    public void onAdLoaded(List<AyangInfoBean> aydata) {
        // Logs the thread id to show which thread delivers the result.
        Logger.d("zxing>>>>>>>", "AYANG BannerView Current ThreadId = "+Thread.currentThread().getId());

        if (viewListener != null) {
            // Without a listener the result is ignored. An empty list reports failure instead of
            // showing anything.
            if (aydata == null || aydata.isEmpty()) {
                viewListener.onAdFailed("获取数据为空！！！！！");
                return;
            }

            AyangInfoBean ayInfo = aydata.get(0);
            adInfo = ayInfo;
            // Expiry uses seconds with <=, as in AYangAdView, and the expired ad is still kept in
            // adInfo.
            if (ayInfo.getExpirationTime() <= System.currentTimeMillis() / 1000) {
                viewListener.onAdFailed("数据过期！！！");
                return;
            }
            String src = ayInfo.getImageSrc();
            // The image fills the view in both directions, and FIT_XY stretches it to that size.
            android.widget.RelativeLayout.LayoutParams layoutParams = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(CENTER_HORIZONTAL);
            ImageView img = new ImageView(context);
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            ImageLoader.getInstance().displayImage(src, img);
            setOnClickListener(this);
            // Clearing old children lets a later load replace the shown image.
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
        // Passes the loader's message through as it is, where AYangAdView replaces it with fixed
        // text.
        if (viewListener != null) viewListener.onAdFailed(msg);
    }


    @Override
    public void onClick(View view) {
        if (adInfo != null) {
            String interactionType = adInfo.getInteractionType();
            if (!TextUtils.isEmpty(interactionType)) {
                String clickUrl = adInfo.getClickUrl();
                // The click is reported first, whatever the interaction type and even when
                // clickUrl is empty.
                new AyangAdManager().reportClick(adInfo, null);
                if (interactionType.equals("DOWNLOAD") && !TextUtils.isEmpty(clickUrl)) {
                    Intent intent = new Intent(context, AdvertisementService.class);
                    intent.putExtra(AdvertisementService.EXTRA_URL, clickUrl);
                    context.startService(intent);
                    ToastUtil.show(R.string.txt_app_downing);
                } else if (interactionType.equals("SURFING") && !TextUtils.isEmpty(clickUrl)) {
                    Uri uri = Uri.parse(clickUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }else if(interactionType.equals("OPTIONAL")&&!TextUtils.isEmpty(clickUrl)){
                    // The ${ACCT_TYPE} placeholder is set to "0" before the URL is opened.
                    String newUrl = clickUrl.replace("${ACCT_TYPE}","0");
                    Logger.d("zxing","newurl>>>>>>>>>===="+newUrl);
                    Uri uri = Uri.parse(newUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // FLAG_ACTIVITY_NEW_TASK allows startActivity from a context that is not an
                    // Activity.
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
     * 资源释放
     */
    public void release() {
        // The listener is cleared before the loader is released, so a result posted in between is
        // ignored by onAdLoaded.
        if (viewListener != null) {
            this.viewListener = null;
        }
        if (adInfo != null) {
            this.adInfo = null;
        }
        if (context != null) {
            this.context = null;
        }
        if (loader != null) {
            loader.release();
            loader = null;
        }
    }
}
