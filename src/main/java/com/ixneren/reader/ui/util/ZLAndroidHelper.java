package com.ixneren.reader.ui.util;

import org.geometerplus.zlibrary.core.application.ZLApplication;

/**
 * The application's link to the reading engine once it runs: keeps the battery charge the
 * engine's status line shows.
 */
public class ZLAndroidHelper {
    private final ZLApplication application;
    private int batteryLevel = 100;

    public ZLAndroidHelper(ZLApplication application) {
        this.application = application;
    }

    public void setBatteryLevel(int percent) {
        batteryLevel = Math.max(0, Math.min(100, percent));
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }
}
