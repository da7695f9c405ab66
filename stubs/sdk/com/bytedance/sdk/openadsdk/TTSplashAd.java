// Stand-in for the Toutiao (Pangle) ad SDK: TTSplashAd. Its view reports the show when attached; unless setNotAllowSdkCountdown was called
// the SDK ends the ad (onAdTimeOver) after the time given to loadSplashAd.
package com.bytedance.sdk.openadsdk;

import android.view.View;
import android.widget.ImageView;

import stubsdk.AdSdkSupport;

public class TTSplashAd {
    private final TTFeedAd ad;
    private final ImageView view;
    private AdInteractionListener listener;
    private boolean countdown = true;
    private final Runnable timeOver = new Runnable() {
        public void run() {
            if (listener != null) listener.onAdTimeOver();
        }
    };

    TTSplashAd(TTFeedAd feedAd, final int timeoutMs) {
        this.ad = feedAd;
        view = new ImageView(ad.activity);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        AdSdkSupport.loadImage(view, ad.getImageList().get(0).getImageUrl());
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
                AdSdkSupport.track(ad.activity, "TT", "show", ad.codeId);
                if (listener != null) listener.onAdShow(v, ad.getInteractionType());
                if (countdown) AdSdkSupport.postDelayed(timeOver, timeoutMs);
            }

            public void onViewDetachedFromWindow(View v) {
                AdSdkSupport.cancel(timeOver);
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) listener.onAdClicked(v, ad.getInteractionType());
                ad.act();
            }
        });
    }

    public View getSplashView() {
        return view;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void setNotAllowSdkCountdown() {
        countdown = false;
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }
}
