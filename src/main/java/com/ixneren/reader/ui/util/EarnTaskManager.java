/*
 * Eager singleton over the SharedPreferences file "earn_task", where each method opens the file
 * and reads or writes one key, committing with apply(). Some key families are built from a prefix
 * plus the caller's key: "live_" for live time, "daily_" for daily flags and "last_show_" for ad
 * slots. Reading-time keys join the local day and the user id, so counts restart each day and stay
 * apart per user.
 */
package com.ixneren.reader.ui.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SharedPreferences-backed flags and times of the earn tasks, the reader and the ad slots.
 * Reading time is kept per day and user under getReadTimeKey().
 */
public class EarnTaskManager {
    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final EarnTaskManager instance = new EarnTaskManager();

    public static EarnTaskManager getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return GlobalApp.getInstance().getSharedPreferences("earn_task", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // Returns "" when the key is missing.
        return prefs().getString(key, "");
    }

    public void putString(String key, String value) {
        // apply() writes to disk in the background, but later reads in this process see the new
        // value at once.
        prefs().edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public void setNewUserTask(boolean taken) {
        putBoolean("new_user_task", taken);
    }

    public void setLiveTask(boolean taken) {
        putBoolean("live_task", taken);
    }

    public void setLiveTaskRunning(boolean running) {
        putBoolean("live_task_running", running);
    }

    public boolean isLiveTaskRunning() {
        return prefs().getBoolean("live_task_running", false);
    }

    /** The key of today's reading time of the current user. */
    public String getReadTimeKey() {
        // Locale.US keeps the digits ASCII on any device locale. The day follows the default time
        // zone, so the key changes at local midnight.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // This gives "read_time_" followed by the eight-digit day, "_" and the user id, so another
        // user on the same day gets a separate entry.
        return "read_time_" + day + "_" + GlobalApp.getInstance().getMyUserId();
    }

    public long getReadStartTime() {
        return prefs().getLong("read_start_time", 0L);
    }

    public void setReadStartTime(long time) {
        prefs().edit().putLong("read_start_time", time).apply();
    }

    /** Minutes read under key that are not yet recorded. */
    public int getLocalReadTime(String key) {
        return prefs().getInt(key, 0);
    }

    public void setLocalReadTime(String key, int minutes) {
        prefs().edit().putInt(key, minutes).apply();
    }

    /** Seconds spent on the live pages under key that are short of a whole counted minute. */
    public int getLiveTime(String key) {
        // The "live_" prefix keeps these apart from getLocalReadTime's entries, even when both are
        // given the same key.
        return prefs().getInt("live_" + key, 0);
    }

    public void setLiveTime(String key, int seconds) {
        prefs().edit().putInt("live_" + key, seconds).apply();
    }

    public boolean isShowReadGuide() {
        // true until setShowReadGuide(false) is stored.
        return prefs().getBoolean("show_read_guide", true);
    }

    public void setShowReadGuide(boolean show) {
        putBoolean("show_read_guide", show);
    }

    public boolean isListenDialogDisabled() {
        return prefs().getBoolean("listen_dialog_disabled", false);
    }

    public void disableListenDialog() {
        putBoolean("listen_dialog_disabled", true);
    }

    public int getListenDialogCount() {
        return prefs().getInt("listen_dialog_count", 0);
    }

    public void addListenDialogCount() {
        // Reads the stored count and writes it plus one.
        prefs().edit().putInt("listen_dialog_count", getListenDialogCount() + 1).apply();
    }

    public boolean getDailyFlag(String key, boolean def) {
        // def is returned only while the flag has never been stored.
        return prefs().getBoolean("daily_" + key, def);
    }

    public void setDailyFlag(String key, Boolean value) {
        // A null Boolean is stored as false.
        putBoolean("daily_" + key, value != null && value);
    }

    public long getLastShowTime(String adPosition) {
        // 0 when the slot was never shown, so now minus this value exceeds any interval.
        return prefs().getLong("last_show_" + adPosition, 0L);
    }

    public void setLastShowTime(String adPosition, long time) {
        prefs().edit().putLong("last_show_" + adPosition, time).apply();
    }

    /** Ad log broadcasts are on once the key "ad_log_enabled" is set true. */
    public boolean isAdLogEnabled() {
        return prefs().getBoolean("ad_log_enabled", false);
    }

    public long getLastAdResetTime() {
        return prefs().getLong("last_ad_reset_time", 0L);
    }

    public void setLastAdResetTime(long time) {
        prefs().edit().putLong("last_ad_reset_time", time).apply();
    }
}
