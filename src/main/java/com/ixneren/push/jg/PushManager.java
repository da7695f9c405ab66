package com.ixneren.push.jg;

import com.ixneren.reader.ui.util.GlobalApp;

/**
 * JPush side of the push setup (no push SDK is bundled): init binds the signed-in user's id as
 * the push alias once; unbind drops it, so the next init binds the new user.
 */
public class PushManager {
    private static String alias;

    public static synchronized void init() {
        GlobalApp app = GlobalApp.getInstance();
        if (alias == null && app != null && app.getMyUserId() != -1) {
            alias = String.valueOf(app.getMyUserId());
        }
    }

    public static synchronized void unbind() {
        alias = null;
    }

}
