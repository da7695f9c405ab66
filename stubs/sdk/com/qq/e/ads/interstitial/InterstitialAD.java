// Stand-in for Tencent GDT (Guangdiantong) ad SDK: InterstitialAD. loadAD makes one ad for its position id; show() puts its image in a dialog;
// a tap reports a click, closePopupWindow() closes it.
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.qq.e.comm.util.AdError;

import stubsdk.AdSdkSupport;

public class InterstitialAD {
    private final Activity activity;
    private final String appId;
    private final String posId;
    private InterstitialADListener listener;
    private Dialog dialog;

    public InterstitialAD(Activity activity, String appId, String posId) {
        this.activity = activity;
        this.appId = appId;
        this.posId = posId;
    }

    public void setADListener(InterstitialADListener listener) {
        this.listener = listener;
    }

    /**
     * Nothing is fetched here, unlike the GDT SDK, which requests the ad from its servers. With
     * non-empty ids, onADReceive comes from a posted task. An empty id gives error 5004, and a
     * null listener gets nothing.
     */
    public void loadAD() {
        AdSdkSupport.post(new Runnable() {
            public void run() {
                if (listener == null) return;
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
                    listener.onNoAD(new AdError(5004, "no ad"));
                } else {
                    listener.onADReceive();
                }
            }
        });
    }

    public void show() {
        if (dialog != null || activity.isFinishing()) return;
        ImageView image = new ImageView(activity);
        image.setAdjustViewBounds(true);
        AdSdkSupport.loadImage(image, AdSdkSupport.image(activity, "GDT", posId, 1, "img"));
        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AdSdkSupport.track(activity, "GDT", "click", posId);
                if (listener != null) listener.onADClicked();
            }
        });
        dialog = new Dialog(activity);
        dialog.setContentView(image);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                dialog = null;
                if (listener != null) listener.onADClosed();
            }
        });
        dialog.show();
        if (listener != null) listener.onADOpened();
        AdSdkSupport.track(activity, "GDT", "show", posId);
        if (listener != null) listener.onADExposure();
    }

    public void closePopupWindow() {
        if (dialog != null) dialog.dismiss();
    }
}
