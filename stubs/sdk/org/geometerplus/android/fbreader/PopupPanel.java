// Stand-in for FBReader's org.geometerplus.android.fbreader.PopupPanel (reading engine): a panel
// view shown over the text; the statics restore or drop the panels' views with the activity.
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.geometerplus.zlibrary.core.application.ZLApplication;

public abstract class PopupPanel extends ZLApplication.PopupPanel {
    protected View myWindow;

    protected PopupPanel(ZLApplication application) {
        super(application);
    }

    @Override
    protected void show_() {
        if (myWindow != null) myWindow.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hide_() {
        if (myWindow != null) myWindow.setVisibility(View.GONE);
    }

    public static void restoreVisibilities(ZLApplication application) {
        if (application == null) return;
        for (ZLApplication.PopupPanel panel : application.popupPanels()) {
            if (panel instanceof PopupPanel) {
                ((PopupPanel) panel).hide_();
            }
        }
        final ZLApplication.PopupPanel active = application.getActivePopup();
        if (active instanceof PopupPanel) {
            ((PopupPanel) active).show_();
        }
    }

    public static void removeAllWindows(ZLApplication application, Activity activity) {
        if (application == null) return;
        for (ZLApplication.PopupPanel panel : application.popupPanels()) {
            if (panel instanceof PopupPanel) {
                final View window = ((PopupPanel) panel).myWindow;
                if (window != null && window.getParent() instanceof ViewGroup && window.getContext() == activity) {
                    ((ViewGroup) window.getParent()).removeView(window);
                }
                ((PopupPanel) panel).myWindow = null;
            }
        }
    }
}
