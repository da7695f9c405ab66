// Stand-in for the AYang reward-video SDK (com.afk.client.ads): ADSDK. init/load "fetch" one video for the video id (ready = status 2); showAdVideo plays it
// for VIDEO_MS (paused by onPause, resumed by onResume), then reports completion and close.
package com.afk.client.ads;

import android.app.Activity;
import android.text.TextUtils;

import stubsdk.AdSdkSupport;

public class ADSDK {
    public static final long VIDEO_MS = 3000;
    private static final int STATUS_NONE = 0, STATUS_READY = 2, STATUS_PLAYING = 3;
    private static ADSDK instance;
    private AdEventListener listener;
    private String videoId;
    private int status;
    private long left;
    private long startedAt;
    private final Runnable end = new Runnable() {
        public void run() {
            status = STATUS_NONE;
            if (listener != null) {
                listener.onVideoCompletion(false);
                listener.onVideoClose((int) VIDEO_MS);
            }
        }
    };

    public static synchronized ADSDK getInstance() {
        if (instance == null) instance = new ADSDK();
        return instance;
    }

    public void setDebug(boolean debug) {
    }

    public void init(Activity activity, String appId, String videoId, AdEventListener listener) {
        this.listener = listener;
        this.videoId = TextUtils.isEmpty(appId) ? null : videoId;
        load(activity);
    }

    public void load(final Activity activity) {
        AdSdkSupport.post(new Runnable() {
            public void run() {
                boolean exist = !TextUtils.isEmpty(videoId);
                if (status != STATUS_PLAYING) status = exist ? STATUS_READY : STATUS_NONE;
                if (listener != null) {
                    listener.onAdExist(exist, exist ? 1024 * 1024 : 0);
                    listener.onVideoCached(exist);
                }
            }
        });
    }

    public int getAdStatus(Activity activity) {
        return status;
    }

    public void showAdVideo(Activity activity) {
        if (status != STATUS_READY) return;
        status = STATUS_PLAYING;
        AdSdkSupport.track(activity, "AYANG_VIDEO", "show", videoId);
        if (listener != null) listener.onVideoStart();
        left = VIDEO_MS;
        startedAt = System.currentTimeMillis();
        AdSdkSupport.postDelayed(end, left);
    }

    public void onPause(Activity activity) {
        if (status == STATUS_PLAYING && startedAt > 0) {
            AdSdkSupport.cancel(end);
            left -= System.currentTimeMillis() - startedAt;
            startedAt = 0;
        }
    }

    public void onResume(Activity activity) {
        if (status == STATUS_PLAYING && startedAt == 0) {
            startedAt = System.currentTimeMillis();
            AdSdkSupport.postDelayed(end, Math.max(0, left));
        }
    }

    public void release(Activity activity) {
        AdSdkSupport.cancel(end);
        listener = null;
        status = STATUS_NONE;
    }
}
