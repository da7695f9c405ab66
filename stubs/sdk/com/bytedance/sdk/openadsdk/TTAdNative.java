// Stand-in for the Toutiao (Pangle) ad SDK: TTAdNative. Each load answers on the main thread with ads made up from the slot's code id and
// count (images from the stand-in server); an empty code id is answered with error 40001.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import stubsdk.AdSdkSupport;

public class TTAdNative {
    private final Activity activity;
    private final TTAdManager manager;

    TTAdNative(Activity activity, TTAdManager manager) {
        this.activity = activity;
        this.manager = manager;
    }

    private boolean bad(AdSlot slot) {
        return slot == null || TextUtils.isEmpty(slot.codeId) || TextUtils.isEmpty(manager.appId);
    }

    public void loadBannerAd(final AdSlot slot, final BannerAdListener listener) {
        AdSdkSupport.post(new Runnable() {
            public void run() {
                if (bad(slot)) listener.onError(40001, "no ad");
                else listener.onBannerAdLoad(new TTBannerAd(new TTFeedAd(activity, slot.codeId, 1)));
            }
        });
    }

    /**
     * This stub answers at once with a made-up ad and never calls onTimeout, unlike Pangle, which
     * requests the ad over the network and calls onTimeout when loading takes longer than
     * timeoutMs.
     */
    public void loadSplashAd(final AdSlot slot, final SplashAdListener listener, final int timeoutMs) {
        AdSdkSupport.post(new Runnable() {
            public void run() {
                if (bad(slot)) listener.onError(40001, "no ad");
                else listener.onSplashAdLoad(new TTSplashAd(new TTFeedAd(activity, slot.codeId, 1), timeoutMs));
            }
        });
    }

    public void loadFeedAd(final AdSlot slot, final FeedAdListener listener) {
        AdSdkSupport.post(new Runnable() {
            public void run() {
                if (bad(slot)) {
                    listener.onError(40001, "no ad");
                    return;
                }
                List<TTFeedAd> list = new ArrayList<>();
                for (int i = 1; i <= slot.count; i++) list.add(new TTFeedAd(activity, slot.codeId, i));
                listener.onFeedAdLoad(list);
            }
        });
    }

    public interface BannerAdListener {
        void onError(int code, String message);

        void onBannerAdLoad(TTBannerAd ad);
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    public interface FeedAdListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<TTFeedAd> ads);
    }
}
