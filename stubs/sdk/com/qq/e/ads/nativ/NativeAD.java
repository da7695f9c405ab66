// Stand-in for Tencent GDT (Guangdiantong) ad SDK: NativeAD. loadAD(count) answers with count made-up ads for its position id.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.text.TextUtils;

import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import stubsdk.AdSdkSupport;

public class NativeAD {
    private final Context context;
    private final String appId;
    private final String posId;
    private final NativeAdListener listener;
    private int served;

    public NativeAD(Context context, String appId, String posId, NativeAdListener listener) {
        this.context = context;
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    /**
     * Nothing is fetched here, unlike the GDT SDK, which requests ads from its servers; the ads
     * are built locally, and their numbers continue from earlier loads.
     */
    public void loadAD(final int count) {
        AdSdkSupport.post(new Runnable() {
            public void run() {
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId) || count <= 0) {
                    listener.onNoAD(new AdError(5004, "no ad"));
                    return;
                }
                List<NativeADDataRef> list = new ArrayList<>();
                for (int i = 0; i < count; i++) list.add(new NativeADDataRef(context, posId, ++served));
                listener.onADLoaded(list);
            }
        });
    }

    public interface NativeAdListener {
        void onADLoaded(List<NativeADDataRef> list);

        void onNoAD(AdError error);

        void onADStatusChanged(NativeADDataRef ref);

        void onADError(NativeADDataRef ref, AdError error);
    }
}
