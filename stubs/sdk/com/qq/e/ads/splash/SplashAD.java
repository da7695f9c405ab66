// Stand-in for Tencent GDT (Guangdiantong) ad SDK: SplashAD. Shows a made-up full-screen ad in the container at once, ticks each second and
// dismisses itself after 5 s; a tap reports a click and dismisses it.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.qq.e.comm.util.AdError;

import stubsdk.AdSdkSupport;

public class SplashAD {
    private static final long SHOW_MS = 5000;
    private final SplashADListener listener;
    private long left = SHOW_MS;
    private boolean done;
    private final Runnable tick = new Runnable() {
        public void run() {
            if (done) return;
            left -= 1000;
            if (left <= 0) {
                finish();
            } else {
                listener.onADTick(left);
                AdSdkSupport.postDelayed(this, 1000);
            }
        }
    };

    public SplashAD(final Activity activity, final ViewGroup container, final String appId, final String posId,
                    final SplashADListener listener) {
        this.listener = listener;
        // Nothing is fetched here, unlike the GDT SDK, which downloads the ad first. The image
        // view is added at once, and the ticks report 5000, 4000, 3000, 2000 and 1000 ms left
        // before the ad is dismissed.
        AdSdkSupport.post(new Runnable() {
            public void run() {
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
                    listener.onNoAD(new AdError(5004, "no ad"));
                    return;
                }
                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                AdSdkSupport.loadImage(image, AdSdkSupport.image(activity, "GDT", posId, 1, "img"));
                image.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AdSdkSupport.track(activity, "GDT", "click", posId);
                        listener.onADClicked();
                        finish();
                    }
                });
                container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                AdSdkSupport.track(activity, "GDT", "show", posId);
                listener.onADPresent();
                listener.onADTick(left);
                AdSdkSupport.postDelayed(tick, 1000);
            }
        });
    }

    private void finish() {
        if (!done) {
            done = true;
            AdSdkSupport.cancel(tick);
            listener.onADDismissed();
        }
    }
}
