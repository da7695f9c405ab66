// Stand-in for Tencent GDT (Guangdiantong) ad SDK: BannerView. Loads one made-up banner for its position id (image from the stand-in server),
// rotates every setRefresh seconds (0 = never); a tap opens the landing page.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qq.e.comm.util.AdError;

import stubsdk.AdSdkSupport;

public class BannerView extends FrameLayout {
    private final String appId;
    private final String posId;
    private BannerADListener listener;
    private int refresh = 30;
    private int shown;
    private boolean destroyed;
    private final Runnable load = new Runnable() {
        public void run() {
            show();
        }
    };

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
        this.appId = appId;
        this.posId = posId;
    }

    /**
     * Any number of seconds is kept here, while the GDT SDK's refresh interval is 0 or 30 to 120
     * seconds.
     */
    public void setRefresh(int seconds) {
        refresh = seconds;
    }

    public void setADListener(BannerADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        AdSdkSupport.post(load);
    }

    private void show() {
        if (destroyed || listener == null) return;
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
            listener.onNoAD(new AdError(5004, "no ad"));
            return;
        }
        final int n = ++shown;
        ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        AdSdkSupport.loadImage(image, AdSdkSupport.image(getContext(), "GDT", posId, n, "img"));
        image.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AdSdkSupport.track(getContext(), "GDT", "click", posId);
                if (listener != null) listener.onADClicked();
                getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(AdSdkSupport.landing(getContext(), "GDT", posId, n))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                if (listener != null) listener.onADLeftApplication();
            }
        });
        removeAllViews();
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        listener.onADReceiv();
        AdSdkSupport.track(getContext(), "GDT", "show", posId);
        listener.onADExposure();
        if (refresh > 0) AdSdkSupport.postDelayed(load, refresh * 1000L);
    }

    public void destroy() {
        destroyed = true;
        AdSdkSupport.cancel(load);
        removeAllViews();
    }
}
