// Stand-in for FBReader's ZLAndroidApplication (reading engine): the Android application base the
// engine needs; here it extends the app's BaseApplication, as the app's GlobalApp expects.
package org.geometerplus.zlibrary.ui.android.library;

import com.ixneren.reader.ui.util.BaseApplication;

import org.geometerplus.zlibrary.core.application.ZLApplication;

public abstract class ZLAndroidApplication extends BaseApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        new ZLAndroidLibrary(this);
    }

    /** Called by the engine once its ZLApplication exists. */
    public abstract void init(ZLApplication application);

    /** Called by the engine with the battery charge in percent. */
    public abstract void setBatteryLevel(int percent);
}
