// Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent): keeps the events and
// page visits in memory instead of sending them to Umeng.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {
    private static final List<String> events = new ArrayList<>();
    private static final List<String> openPages = new ArrayList<>();
    private static boolean durationTrack = true;
    private static boolean debugMode;
    private static boolean catchExceptions = true;

    public static void openActivityDurationTrack(boolean track) {
        durationTrack = track;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * This stub only stores the flag and catches nothing; Umeng's agent uses it to choose whether
     * uncaught exceptions are caught and reported.
     */
    public static void setCatchUncaughtExceptions(boolean enabled) {
        catchExceptions = enabled;
    }

    public static synchronized void onEvent(Context context, String eventId) {
        events.add(eventId);
    }

    public static synchronized void onPageStart(String page) {
        openPages.add(page);
    }

    public static synchronized void onPageEnd(String page) {
        openPages.remove(page);
    }

    public static synchronized void onResume(Context context) {
        if (durationTrack) openPages.add(context.getClass().getName());
    }

    public static synchronized void onPause(Context context) {
        if (durationTrack) openPages.remove(context.getClass().getName());
    }
}
