package com.ixneren.reader.ui.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Keeps the screen on while the reading screen is in front.
 */
public class ReadScreenHelper {
    public static void onResume(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void onPause(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
