// Stand-in for FBReader's SetScreenOrientationAction (reading engine): turns the reading screen to
// portrait or landscape.
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;

public final class SetScreenOrientationAction extends ZLApplication.ZLAction {
    private final Activity myActivity;
    private final String myOptionValue;

    public SetScreenOrientationAction(Activity activity, FBReaderApp fbreader, String optionValue) {
        myActivity = activity;
        myOptionValue = optionValue;
    }

    @Override
    protected void run(Object... params) {
        // Any value but "landscape" gives portrait here; FBReader's action also handles system and
        // sensor.
        myActivity.setRequestedOrientation("landscape".equals(myOptionValue)
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
