// Stand-in for FBReader's ZLAndroidLibrary (reading engine): the Android library with the display
// options the reader reads and writes.
package org.geometerplus.zlibrary.ui.android.library;

import android.app.Application;
import android.os.Build;

import org.geometerplus.zlibrary.core.library.ZLibrary;
import org.geometerplus.zlibrary.core.options.ZLBooleanOption;
import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;

public final class ZLAndroidLibrary extends ZLibrary {
    public final ZLBooleanOption ShowStatusBarOption = new ZLBooleanOption("LookNFeel", "ShowStatusBar", false);
    public final ZLIntegerRangeOption ScreenBrightnessLevelOption = new ZLIntegerRangeOption("LookNFeel", "ScreenBrightnessLevel", 0, 100, 0);
    /**
     * Options here live in SharedPreferences, while FBReader keeps them in its own configuration
     * database.
     */
    public ZLAndroidLibrary(Application application) {
        ZLBooleanOption.init(application);
    }

    public boolean isKindleFire() {
        return "Amazon".equals(Build.MANUFACTURER) && Build.MODEL != null && Build.MODEL.startsWith("Kindle");
    }
}
