// Stand-in for the Toutiao (Pangle) ad SDK: TTBannerAd (a made-up ad's image as a view; show on attach, click opens or downloads).
package com.bytedance.sdk.openadsdk;

import android.view.View;
import android.widget.ImageView;

import stubsdk.AdSdkSupport;

public class TTBannerAd {
    private final TTFeedAd ad;
    private final ImageView view;
    private AdInteractionListener listener;

    TTBannerAd(TTFeedAd feedAd) {
        this.ad = feedAd;
        view = new ImageView(ad.activity);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        AdSdkSupport.loadImage(view, ad.getImageList().get(0).getImageUrl());
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
                AdSdkSupport.track(ad.activity, "TT", "show", ad.codeId);
                if (listener != null) listener.onAdShow(v, ad.getInteractionType());
            }

            public void onViewDetachedFromWindow(View v) {
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) listener.onAdClicked(v, ad.getInteractionType());
                ad.act();
            }
        });
    }

    public View getBannerView() {
        return view;
    }

    public int getInteractionType() {
        return ad.getInteractionType();
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        ad.setDownloadListener(listener);
    }

    public void setBannerInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);
    }
}
