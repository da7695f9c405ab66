package com.ixneren.reader.constants;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Base of objects that handle their messages on their own worker thread: sendAsyncMessage
 * queues a message for handleAsyncMessage there, postToMainThread hands results back. After
 * release the worker stops and nothing more is handled or posted.
 */
public abstract class AsyncMessageHandler {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HandlerThread thread;
    private final Handler workerHandler;
    private volatile boolean active = true;

    public AsyncMessageHandler() {
        thread = new HandlerThread(getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
        workerHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (active) {
                    handleAsyncMessage(msg);
                }
            }
        };
    }

    /** Runs on the worker thread. */
    protected abstract void handleAsyncMessage(Message msg);

    protected void sendAsyncMessage(Message msg) {
        if (active) {
            workerHandler.sendMessage(msg);
        }
    }

    protected void postToMainThread(final Runnable runnable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (active) {
                    runnable.run();
                }
            }
        });
    }

    public boolean isActive() {
        return active;
    }

    public void release() {
        active = false;
        workerHandler.removeCallbacksAndMessages(null);
        thread.quit();
    }
}
