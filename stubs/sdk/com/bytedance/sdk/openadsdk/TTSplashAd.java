// Stand-in for the Toutiao (Pangle) ad SDK: TTSplashAd. Its view reports the show when attached; unless setNotAllowSdkCountdown was called
// the SDK ends the ad (onAdTimeOver) after the time given to loadSplashAd.
package com.bytedance.sdk.openadsdk;

import android.view.View;

import stubsdk.AdSdkSupport;

public class TTSplashAd {
    private final TTBannerAd banner;
    private AdInteractionListener listener;
    private boolean countdown = true;
    private final Runnable timeOver = new Runnable() {
        public void run() {
            if (listener != null) listener.onAdTimeOver();
        }
    };

    TTSplashAd(TTFeedAd feedAd, final int timeoutMs) {
        // the banner's view: the ad's image, its show reported on attach, a click acts
        banner = new TTBannerAd(feedAd);
        banner.setBannerInteractionListener(new TTBannerAd.AdInteractionListener() {
            public void onAdClicked(View view, int type) {
                if (listener != null) listener.onAdClicked(view, type);
            }

            public void onAdShow(View view, int type) {
                if (listener != null) listener.onAdShow(view, type);
                if (countdown) AdSdkSupport.postDelayed(timeOver, timeoutMs);
            }
        });
        banner.getBannerView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
            }

            public void onViewDetachedFromWindow(View v) {
                AdSdkSupport.cancel(timeOver);
            }
        });
    }

    public View getSplashView() {
        return banner.getBannerView();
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
