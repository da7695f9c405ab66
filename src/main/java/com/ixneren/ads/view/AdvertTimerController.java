/*
 * Requests the advert ADV_ID through AdvertManager and loads the matching AdvertData that arrives
 * over the event bus into a FeedAdManager, which is created on first use. Construction registers
 * with the bus and sends a first request with report id -1. scheduleTimeout then asks again two
 * seconds later with the given id, unless the controller is paused. pause() cancels a waiting
 * request, resume() after a pause asks again at once with the last report id, and destroy()
 * unregisters, releases the ad manager and drops the handler.
 */
package com.ixneren.ads.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixneren.ads.AdvertManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.feed.FeedAdManager;
import com.ixneren.readerapi.EventBus.EventBusHub;

public class AdvertTimerController {
    private static final String ADV_ID = "GG-32";

    private Activity activity;
    private Handler handler;
    private FeedAdManager feedAdManager;
    private int reportId;
    private boolean paused;
    /**
     * The paused check is needed because scheduleTimeout does not check paused, so a request
     * posted while paused would otherwise fire.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!paused) {
                AdvertManager.showAd(ADV_ID, reportId);
            }
        }
    };

    public AdvertTimerController(Activity activity) {
        this.activity = activity;
        register();
        handler = new Handler(Looper.getMainLooper());
    }

    public void register() {
        EventBusHub.getDefault().register(this);
        AdvertManager.showAd(ADV_ID, -1);
    }

    public void scheduleTimeout(int value) {
        reportId = value;
        if (handler != null) {
            // Removing before posting restarts the delay instead of queuing requests. For example,
            // calls at 0 ms and 1500 ms give one request at 3500 ms, and it carries the second
            // value.
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, 2000);
        }
    }

    /**
     * Only events whose advert id equals ADV_ID are taken. Their id replaces reportId, so later
     * timeout and resume requests report it.
     */
    public void onEventMainThread(AdvertData advertData) {
        if (advertData != null && !TextUtils.isEmpty(advertData.getAdvId()) && ADV_ID.equals(advertData.getAdvId())) {
            reportId = advertData.getId();
            if (feedAdManager == null) {
                feedAdManager = new FeedAdManager(activity);
            }
            feedAdManager.loadAd(advertData);
        }
    }

    public void pause() {
        paused = true;
        if (handler != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }

    public void resume() {
        if (paused) {
            paused = false;
            if (handler != null) {
                handler.removeCallbacks(timeoutTask);
                AdvertManager.showAd(ADV_ID, reportId);
            }
        }
    }

    public void destroy() {
        EventBusHub.getDefault().unregister(this);
        activity = null;
        if (feedAdManager != null) {
            feedAdManager.release();
            feedAdManager = null;
        }

        if (handler != null) {
            // A null token removes every pending callback and message, including timeoutTask.
            // After the handler is nulled, scheduleTimeout and resume send no request.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
