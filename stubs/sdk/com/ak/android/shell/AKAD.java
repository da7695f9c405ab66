// Stand-in for the JUXIAO (AK) native ad SDK: AKAD, its entry point. Landing pages open in the activity set by setLandingPageView
// (extra "url"), or in the browser when none is set.
package com.ak.android.shell;

import android.app.Activity;
import android.content.Context;

import com.ak.android.engine.nav.NativeAdLoaderListener;
import com.ak.android.engine.navbase.NativeAdLoader;

public class AKAD {
    private static Class<? extends Activity> landingPage;

    public static void initSdk(Context context, boolean debug, boolean test) {
    }

    public static void setLandingPageView(Context context, Class<? extends Activity> activityClass) {
        landingPage = activityClass;
    }

    public static Class<? extends Activity> getLandingPage() {
        return landingPage;
    }

    public static NativeAdLoader getNativeAdLoader(Activity activity, String slotId, NativeAdLoaderListener listener) {
        return new NativeAdLoader(activity, slotId, listener);
    }
}
