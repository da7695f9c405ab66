// Stand-in for Tencent GDT (Guangdiantong) ad SDK: one native (feed) ad, made up from its position id and index.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import stubsdk.AdSdkSupport;

public class NativeADDataRef {
    private final Context context;
    private final String posId;
    private final int n;
    private boolean exposed;

    NativeADDataRef(Context context, String posId, int n) {
        this.context = context.getApplicationContext();
        this.posId = posId;
        this.n = n;
    }

    public String getTitle() {
        return "广点通推广 " + n;
    }

    public String getDesc() {
        return "来自 " + posId + " 的第 " + n + " 条信息流广告";
    }

    public String getIconUrl() {
        return AdSdkSupport.image(context, "GDT", posId, n, "icon");
    }

    public String getImgUrl() {
        return AdSdkSupport.image(context, "GDT", posId, n, "img");
    }

    public void onExposured(View view) {
        if (!exposed) {
            exposed = true;
            AdSdkSupport.track(context, "GDT", "show", posId);
        }
    }

    public void onClicked(View view) {
        AdSdkSupport.track(context, "GDT", "click", posId);
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AdSdkSupport.landing(context, "GDT", posId, n)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
