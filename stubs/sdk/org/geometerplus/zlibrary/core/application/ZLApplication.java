// Stand-in for FBReader's org.geometerplus.zlibrary.core.application.ZLApplication (reading engine):
// the single application object holding the current view, the named actions and the active popup.
package org.geometerplus.zlibrary.core.application;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.view.ZLView;

import java.util.HashMap;
import java.util.Map;

public abstract class ZLApplication {
    private static ZLApplication ourInstance;

    public static ZLApplication Instance() {
        return ourInstance;
    }

    private final Map<String, ZLAction> myIdToActionMap = new HashMap<String, ZLAction>();
    private final Map<String, PopupPanel> myPopups = new HashMap<String, PopupPanel>();
    private PopupPanel myActivePopup;
    private ZLView myView;

    protected ZLApplication() {
        ourInstance = this;
    }

    /**
     * This stub stores any view, null included, and touches no widget, while FBReader's setView
     * ignores a null view and resets and repaints the view widget.
     */
    protected final void setView(ZLView view) {
        myView = view;
    }

    public final ZLView getCurrentView() {
        return myView;
    }

    public final void addAction(String actionId, ZLAction action) {
        myIdToActionMap.put(actionId, action);
    }

    public final void doAction(String actionId, Object... params) {
        final ZLAction action = myIdToActionMap.get(actionId);
        if (action != null && action.isEnabled()) {
            action.run(params);
        }
    }

    /** Opens the book in the file (a null file opens nothing), then runs postAction if given. */
    public abstract void openFile(ZLFile file, Runnable postAction);

    public abstract void closeWindow();

    public final PopupPanel getActivePopup() {
        return myActivePopup;
    }

    public final void hideActivePopup() {
        if (myActivePopup != null) {
            myActivePopup.hide_();
            myActivePopup = null;
        }
    }

    public final void showPopup(String id) {
        hideActivePopup();
        myActivePopup = myPopups.get(id);
        if (myActivePopup != null) {
            myActivePopup.show_();
        }
    }

    public final java.util.Collection<PopupPanel> popupPanels() {
        return myPopups.values();
    }

    public abstract static class ZLAction {
        /**
         * In FBReader, ZLAction's isEnabled returns isVisible(). This stub has no isVisible, so an
         * action is enabled unless a subclass overrides this.
         */
        public boolean isEnabled() {
            return true;
        }

        protected abstract void run(Object... params);
    }

    public abstract static class PopupPanel {
        protected final ZLApplication Application;

        protected PopupPanel(ZLApplication application) {
            application.myPopups.put(getId(), this);
            Application = application;
        }

        public abstract String getId();

        protected abstract void show_();

        protected abstract void hide_();
    }
}
