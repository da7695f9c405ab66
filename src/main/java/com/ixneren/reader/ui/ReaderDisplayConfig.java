package com.ixneren.reader.ui;

import com.ixneren.reader.ui.util.AppPreferences;

/**
 * Display state of the reading screen that other screens and ad views follow.
 */
public class ReaderDisplayConfig {

    /** Night mode is the night wallpaper. */
    public static boolean isNightMode() {
        return "READWALLPAPER_NIGHT".equals(AppPreferences.getInstance().getReadWallpaper());
    }
}
