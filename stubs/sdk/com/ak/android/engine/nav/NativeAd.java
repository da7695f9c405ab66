// Stand-in for the JUXIAO (AK) native ad SDK: NativeAd, one made-up ad; getContent gives title, desc, logo, contentimg, btntext.
package com.ak.android.engine.nav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ak.android.shell.AKAD;

import org.json.JSONException;
import org.json.JSONObject;

import stubsdk.AdSdkSupport;

public class NativeAd {
    private final Context context;
    private final String slotId;
    private final int n;
    private boolean showed;

    public NativeAd(Context context, String slotId, int n) {
        this.context = context.getApplicationContext();
        this.slotId = slotId;
        this.n = n;
    }

    public JSONObject getContent() {
        JSONObject o = new JSONObject();
        try {
            o.put("title", "聚效推广 " + n);
            o.put("desc", "来自 " + slotId + " 的第 " + n + " 条广告");
            o.put("logo", AdSdkSupport.image(context, "JUXIAO", slotId, n, "icon"));
            o.put("contentimg", AdSdkSupport.image(context, "JUXIAO", slotId, n, "img"));
            o.put("btntext", "查看详情");
        } catch (JSONException ignored) {
        }
        return o;
    }

    public void onAdShowed(View view) {
        if (!showed) {
            showed = true;
            AdSdkSupport.track(context, "JUXIAO", "show", slotId);
        }
    }

    public void onAdClick(Activity activity, View view) {
        AdSdkSupport.track(context, "JUXIAO", "click", slotId);
        String url = AdSdkSupport.landing(context, "JUXIAO", slotId, n);
        Intent intent = AKAD.getLandingPage() != null
                ? new Intent(activity, AKAD.getLandingPage()).putExtra("url", url)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }
}
