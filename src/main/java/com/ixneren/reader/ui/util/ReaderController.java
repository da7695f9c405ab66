package com.ixneren.reader.ui.util;

import org.geometerplus.zlibrary.core.application.ZLApplication;

/**
 * Drives the running reading engine from app messages (1284 with a Boolean or String, 1285
 * with four ints). Nothing happens while no book is open.
 */
public class ReaderController {
    private static final ReaderController instance = new ReaderController();

    public static ReaderController getInstance() {
        return instance;
    }

    /** true switches the reader to its night colours, false back to day. */
    public void handleBoolean(Boolean night) {
        run(night != null && night ? "night" : "day");
    }

    /** Runs the engine action with this id (e.g. "screenOrientationPortrait"). */
    public void handleString(String actionId) {
        if (actionId != null && actionId.length() > 0) {
            run(actionId);
        }
    }

    /** Sets the page margins: left, top, right, bottom in pixels. */
    public void handleInts(int left, int top, int right, int bottom) {
        run("pageMargins", left, top, right, bottom);
    }

    private void run(String actionId, Object... params) {
        ZLApplication app = ZLApplication.Instance();
        if (app != null) {
            app.doAction(actionId, params);
        }
    }
}
