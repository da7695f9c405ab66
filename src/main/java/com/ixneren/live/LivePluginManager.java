package com.ixneren.live;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ixneren.reader.ui.util.GlobalApp;

import java.util.UUID;

/**
 * State of the live part. Its pages come from the web site, so the "plugin" is always ready: a
 * listener set here hears onPluginChanged() on the next main-loop turn. The live key names this
 * install to the live pages (made once, kept in preferences); it grants nothing.
 */
public class LivePluginManager {
    private static LivePluginManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LivePluginListener listener;
    private String liveKey;

    public interface LivePluginListener {
        void onPluginChanged();
    }

    public static synchronized LivePluginManager getInstance() {
        if (instance == null) {
            instance = new LivePluginManager();
        }
        return instance;
    }

    public synchronized String getLiveKey() {
        if (liveKey == null) {
            SharedPreferences prefs = GlobalApp.getInstance().getSharedPreferences("live_plugin", Context.MODE_PRIVATE);
            liveKey = prefs.getString("live_key", null);
            if (liveKey == null) {
                liveKey = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("live_key", liveKey).apply();
            }
        }
        return liveKey;
    }

    public void setListener(final LivePluginListener l) {
        listener = l;
        if (l != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener == l) {
                        l.onPluginChanged();
                    }
                }
            });
        }
    }
}
