/*
 * Singleton over the SharedPreferences file "reader_settings". The three display settings are
 * cached in fields when the instance is built and again on refreshSettings, and
 * setScreenOrientation updates field and storage together. Every other method reads or writes
 * storage directly on each call, so those values need no refresh. These cover the VIP dialog time,
 * a read-chapter counter, the privilege book and chapter ids, a price and a subsidy flag.
 */
package com.ixneren.reader.ui.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.geometerplus.zlibrary.core.util.ZLColor;

/**
 * The reader's stored preferences: display settings (kept in memory, re-read by
 * refreshSettings) and the VIP privilege record of the chapter-count subsidy.
 */
public class AppPreferences {
    private static final String WALLPAPER_DEFAULT = "READWALLPAPER_PAPER";
    /**
     * The L suffix makes the product a long: 30 days is 2,592,000,000 ms, which is above the int
     * maximum of 2,147,483,647.
     */
    private static final long VIP_DIALOG_PERIOD = 30L * 24 * 60 * 60 * 1000;
    /**
     * Only returned by getPrivilegeChapterLimit; nothing here compares the chapter count with it.
     */
    private static final int PRIVILEGE_CHAPTER_LIMIT = 40;
    private static AppPreferences instance;

    private boolean systemBrightness;
    private String screenOrientation;
    private String readWallpaper;

    /**
     * synchronized so threads share one instance, whose construction reads storage.
     */
    public static synchronized AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    private AppPreferences() {
        refreshSettings();
    }

    private SharedPreferences prefs() {
        // Fetched on each call from the application context; every key of this class lives in this
        // one file.
        return GlobalApp.getInstance().getSharedPreferences("reader_settings", Context.MODE_PRIVATE);
    }

    /** Re-reads the display settings from storage. */
    public void refreshSettings() {
        SharedPreferences p = prefs();
        systemBrightness = p.getBoolean("system_brightness", true);
        screenOrientation = p.getString("screen_orientation", "");
        // Defaults are system brightness on, no orientation and the default wallpaper name.
        readWallpaper = p.getString("read_wallpaper", WALLPAPER_DEFAULT);
    }

    public boolean isSystemBrightness() {
        return systemBrightness;
    }

    /** The engine's orientation action id, or "" when none was chosen. */
    public String getScreenOrientation() {
        return screenOrientation == null ? "" : screenOrientation;
    }

    public void setScreenOrientation(String orientation) {
        // A null argument is stored as "", so the field, the storage and the getter always agree.
        screenOrientation = orientation == null ? "" : orientation;
        prefs().edit().putString("screen_orientation", screenOrientation).apply();
    }

    public String getReadWallpaper() {
        return readWallpaper;
    }

    /** The page background of the wallpaper: a ZLColor. */
    public Object getReadBackground() {
        // Any name not listed, including the default wallpaper name, gets the default colour.
        switch (readWallpaper) {
            case "READWALLPAPER_BLUEGRAY":
                return new ZLColor(0xD7DFE6);
            case "READWALLPAPER_EYESHELT":
                return new ZLColor(0xCCE8CF);
            case "READWALLPAPER_NIGHT":
                return new ZLColor(0x1F1F1F);
            case "READWALLPAPER_PINK":
                return new ZLColor(0xF9E3E8);
            case "READWALLPAPER_RICE":
                return new ZLColor(0xF3EBD3);
            case "READWALLPAPER_WOOD":
                return new ZLColor(0xD9C4A6);
            case "READWALLPAPER_XUAN":
                return new ZLColor(0xF1ECDE);
            case "READWALLPAPER_YANGPI":
                return new ZLColor(0xE9D6B1);
            default:
                return new ZLColor(0xF6F1E3);
        }
    }

    /** Time of the stored privilege record; 0 when there is none. */
    public Long getPrivilegeExpireTime() {
        // The long is autoboxed, so this never returns null; 0 means no record.
        return prefs().getLong("privilege_expire_time", 0L);
    }

    public void setPrivilegeExpireTime(Long time) {
        // Storing null as 0 makes a later read report no record.
        prefs().edit().putLong("privilege_expire_time", time == null ? 0L : time).apply();
    }

    public boolean isVipDialogShown() {
        // Any non-zero time counts as shown until checkVipDialogShownExpiry removes it.
        return prefs().getLong("vip_dialog_shown_time", 0L) != 0L;
    }

    public void setVipDialogShown() {
        prefs().edit().putLong("vip_dialog_shown_time", System.currentTimeMillis()).apply();
    }

    /** Forgets the shown dialog once 30 days have passed since it was shown. */
    public void checkVipDialogShownExpiry() {
        long shown = prefs().getLong("vip_dialog_shown_time", 0L);
        // Using >= means exactly 30 days counts: shown at time T, the flag still holds 29 days
        // later, and a check at T plus 30 days clears it.
        if (shown != 0L && System.currentTimeMillis() - shown >= VIP_DIALOG_PERIOD) {
            prefs().edit().remove("vip_dialog_shown_time").apply();
        }
    }

    public int getReadChapterCount() {
        return prefs().getInt("read_chapter_count", 0);
    }

    public void addReadChapterCount() {
        // Reads the stored count and writes it plus one, so the first call from an empty store
        // writes 1.
        prefs().edit().putInt("read_chapter_count", getReadChapterCount() + 1).apply();
    }

    public void clearReadChapterCount() {
        prefs().edit().putInt("read_chapter_count", 0).apply();
    }

    public int getPrivilegeChapterLimit() {
        return PRIVILEGE_CHAPTER_LIMIT;
    }

    public void setPrivilegeChapter(String bookId, String chapterId) {
        // Both ids go in one edit and are applied together.
        prefs().edit().putString("privilege_book_id", bookId).putString("privilege_chapter_id", chapterId).apply();
    }

    public String getPrivilegeBookId() {
        // Returns "" when no privilege chapter is stored, and so does getPrivilegeChapterId.
        return prefs().getString("privilege_book_id", "");
    }

    public String getPrivilegeChapterId() {
        return prefs().getString("privilege_chapter_id", "");
    }

    public void clearPrivilegeChapter() {
        prefs().edit().remove("privilege_book_id").remove("privilege_chapter_id").apply();
    }

    public int getPrivilegePrice() {
        return prefs().getInt("privilege_price", 0);
    }

    public void setPrivilegePrice(int price) {
        prefs().edit().putInt("privilege_price", price).apply();
    }

    public void setSubsidySubmitted() {
        // Only written here; no getter reads it in this class.
        prefs().edit().putBoolean("subsidy_submitted", true).apply();
    }
}
