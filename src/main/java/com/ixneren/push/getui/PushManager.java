package com.ixneren.push.getui;

/**
 * GeTui side of the push setup (no push SDK is bundled): init runs once per process; later calls
 * are ignored.
 */
public class PushManager {
    private static boolean started;

    public static synchronized void init() {
        if (!started) {
            started = true;
        }
    }

}
