package com.ixneren.reader.util;

import com.ixneren.reader.ui.util.AppPreferences;

/**
 * Reader set-up at application start.
 */
public class ReaderConfig {
    /** Loads the stored reading settings once, so the reader opens with them. */
    public static void init() {
        AppPreferences.getInstance().refreshSettings();
    }
}
