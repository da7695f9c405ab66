package com.ixneren.reader.ui.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Short toasts over the application context; callable from any thread (from a thread without a
 * looper they are shown through the main thread).
 */
public class ToastUtil {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(int resId) {
        GlobalApp app = GlobalApp.getInstance();
        if (app != null) {
            show(app.getString(resId));
        }
    }

    public static void show(final String text) {
        final GlobalApp app = GlobalApp.getInstance();
        if (app == null || TextUtils.isEmpty(text)) {
            return;
        }
        if (Looper.myLooper() != null) {
            Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
