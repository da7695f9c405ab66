package com.ixneren.reader.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app-wide message channel. Every message sent reaches the application handler given to
 * setHandler and every handler added with addHandler; each handler gets its own copy, because
 * one Message can be queued only once.
 */
public class MessageCenter {
    private static volatile Handler appHandler;
    private static final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();

    /** Starts the channel afresh for the application: no handler stays from before. */
    public static void init(Context context) {
        appHandler = null;
        handlers.clear();
    }

    public static void setHandler(Handler handler) {
        appHandler = handler;
    }

    public static void addHandler(Handler handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public static void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    public static void send(Message msg) {
        sendMessageDelayed(msg, 0L);
    }

    public static void sendMessageDelayed(Message msg, long delayMillis) {
        if (msg == null) {
            return;
        }
        Handler app = appHandler;
        if (app != null) {
            app.sendMessageDelayed(Message.obtain(msg), delayMillis);
        }
        for (Handler handler : handlers) {
            if (handler != app) {
                handler.sendMessageDelayed(Message.obtain(msg), delayMillis);
            }
        }
    }
}
