/*
 * Keeps a list of ActivityAd per Activity in a WeakHashMap. add creates the list on first use,
 * remove takes out one entry, and onDestroy takes out the whole list and calls release on each ad.
 * If an activity is garbage-collected without onDestroy being called, its entry simply vanishes
 * and its ads are never released here.
 */
package com.ixneren.ads.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Ads shown over an activity (the reader's chapter ads): they are released when it is destroyed,
 * so none outlives its window.
 */
public class AdActivityManager {

    public interface ActivityAd {
        void release();
    }

    /**
     * Weak keys let this map drop an activity that is gone without holding it in memory.
     */
    private static final Map<Activity, List<ActivityAd>> ads = new WeakHashMap<>();

    public static void add(Activity activity, ActivityAd ad) {
        List<ActivityAd> list = ads.get(activity);
        if (list == null) {
            list = new ArrayList<>();
            ads.put(activity, list);
        }
        // No duplicate check: an ad added twice is listed twice and released twice.
        list.add(ad);
    }

    public static void remove(Activity activity, ActivityAd ad) {
        List<ActivityAd> list = ads.get(activity);
        if (list != null) {
            list.remove(ad);
        }
    }

    public static void onDestroy(Activity activity) {
        // The list leaves the map before any release runs, so an ad that calls remove from release
        // finds no list and changes nothing.
        List<ActivityAd> list = ads.remove(activity);
        if (list != null) {
            // Iterating over a copy keeps a release that changes the list from throwing
            // ConcurrentModificationException.
            for (ActivityAd ad : new ArrayList<>(list)) {
                ad.release();
            }
        }
    }
}
