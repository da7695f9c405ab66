/*
 * Caches one ICliFactory per Activity in a WeakHashMap. An entry can disappear once its activity
 * is garbage-collected, and release removes it sooner. getFactory and release synchronize on the
 * class, so they never change the map at the same time. onAdClick is static and stateless: it
 * reports the click through the request, then opens the bundle's clickurl in the app's web screen.
 */
package com.ixneren.ads.dianguan;

import android.app.Activity;

import com.ixneren.ads.feed.AdClickHandler;
import com.iclicash.advlib.core.AdRequest;
import com.iclicash.advlib.core.ICliBundle;
import com.iclicash.advlib.core.ICliFactory;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * One DianGuan ad factory per live activity; a click reports to the SDK and opens the ad's page.
 */
public final class DianGuanManager {
    private static final Map<Activity, ICliFactory> factories = new WeakHashMap<>();

    private DianGuanManager() {
    }

    /** Null when the activity is gone or finishing. */
    public static synchronized ICliFactory getFactory(Activity activity) {
        // A finishing activity gets no factory, so nothing new is cached for a window that is
        // going away.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        ICliFactory factory = factories.get(activity);
        if (factory == null) {
            // The factory is created lazily on first request and then reused for every later call
            // with the same activity.
            factory = new ICliFactory(activity);
            factories.put(activity, factory);
        }
        return factory;
    }

    public static void onAdClick(Activity activity, AdRequest request, ICliBundle bundle) {
        // The request and the bundle are null-checked separately, so a request without a bundle
        // still reports and a bundle without a request still opens.
        if (request != null) {
            request.onClickedReport();
        }
        if (bundle != null) {
            AdClickHandler.openUrl(activity, bundle.clickurl);
        }
    }

    public static synchronized void release(Activity activity) {
        if (activity != null) {
            factories.remove(activity);
        }
    }
}
