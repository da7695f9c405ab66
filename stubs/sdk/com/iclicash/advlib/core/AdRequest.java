// Stand-in for the DianGuan (iclicash advlib) ad SDK: AdRequest. InvokeADV delivers one made-up ad for the slot id on a worker thread, as the SDK
// does: banner-shaped requests (width >= 4 x height) get a text-and-image ad, others a large image.
package com.iclicash.advlib.core;

import android.content.Context;
import android.text.TextUtils;

import stubsdk.AdSdkSupport;

public class AdRequest {
    private static int served;
    private final Context context;
    private ICliUtils.AdContentListener listener;
    private String slotId;

    AdRequest(Context context) {
        this.context = context;
    }

    public void bindAdContentListener(ICliUtils.AdContentListener listener) {
        this.listener = listener;
    }

    public void InvokeADV(final String id, int type, final int height, final int width) {
        slotId = id;
        new Thread(new Runnable() {
            public void run() {
                ICliBundle bundle = new ICliBundle();
                if (TextUtils.isEmpty(id)) {
                    bundle.lastError = "no ad";
                } else {
                    int n;
                    synchronized (AdRequest.class) {
                        n = ++served;
                    }
                    bundle.DataType = 1;
                    bundle.DataContent = width >= 4 * height ? 1 : 2;
                    bundle.bmpurlarr = new String[]{AdSdkSupport.image(context, "DIAN_GUAN", id, n, "img")};
                    bundle.title = "点冠推广 " + n;
                    bundle.img_extra_title = bundle.title;
                    bundle.img_extra_desc = "来自 " + id + " 的第 " + n + " 条广告";
                    bundle.clickurl = AdSdkSupport.landing(context, "DIAN_GUAN", id, n);
                }
                if (listener != null) listener.onContentDelivered(bundle);
            }
        }, "dianguan").start();
    }

    public void onShowedReport() {
        AdSdkSupport.track(context, "DIAN_GUAN", "show", slotId);
    }

    public void onClickedReport() {
        AdSdkSupport.track(context, "DIAN_GUAN", "click", slotId);
    }
}
