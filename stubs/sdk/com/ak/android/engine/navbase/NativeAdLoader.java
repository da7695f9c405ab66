// Stand-in for the JUXIAO (AK) native ad SDK: NativeAdLoader. loadAds answers with a batch of three made-up ads for its slot id.
package com.ak.android.engine.navbase;

import android.app.Activity;
import android.text.TextUtils;

import com.ak.android.engine.nav.NativeAd;
import com.ak.android.engine.nav.NativeAdLoaderListener;

import java.util.ArrayList;

import stubsdk.AdSdkSupport;

public class NativeAdLoader {
    private static final int BATCH = 3;
    private final Activity activity;
    private final String slotId;
    private NativeAdLoaderListener listener;
    private int served;

    public NativeAdLoader(Activity activity, String slotId, NativeAdLoaderListener listener) {
        this.activity = activity;
        this.slotId = slotId;
        this.listener = listener;
    }

    public void loadAds() {
        AdSdkSupport.post(new Runnable() {
            public void run() {
                if (listener == null) return;
                if (TextUtils.isEmpty(slotId)) {
                    listener.onAdLoadFailed(-1, "no ad");
                    return;
                }
                ArrayList<NativeAd> ads = new ArrayList<>();
                for (int i = 0; i < BATCH; i++) ads.add(new NativeAd(activity, slotId, ++served));
                listener.onAdLoadSuccess(ads);
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
