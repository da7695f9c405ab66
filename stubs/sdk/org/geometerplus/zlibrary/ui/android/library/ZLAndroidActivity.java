// Stand-in for FBReader's ZLAndroidActivity (reading engine): the reading screen's base. onCreate
// builds the application (createApplication), lays out the screen (initLayout) and opens the book
// of the starting intent (fileFromIntent).
package org.geometerplus.zlibrary.ui.android.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;

public abstract class ZLAndroidActivity extends Activity {
    protected abstract ZLApplication createApplication();

    public abstract ZLFile fileFromIntent(Intent intent);

    protected abstract Runnable getPostponedInitAction();

    public abstract ZLAndroidWidget getZLWidget();

    protected abstract void initLayout();

    public abstract String getPageId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ZLApplication application = createApplication();
        if (getApplication() instanceof ZLAndroidApplication) {
            ((ZLAndroidApplication) getApplication()).init(application);
        }
        initLayout();
        application.openFile(fileFromIntent(getIntent()), getPostponedInitAction());
    }
}
