/*
 * Base for screen-like views that keep a title and an optional Handler. Subclasses supply the
 * content view and lifecycle hooks through the abstract methods, and the helpers here route
 * messages and runnables to the Handler given to setHandler. Each Handler helper does nothing
 * until setHandler is called. setTitle updates the bound TextView only after setTextView has been
 * called.
 */
package com.ixneren.reader.ui.view;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

public abstract class BaseHandlerView {
    private String title;
    private Handler handler;
    private TextView titleView;

    public BaseHandlerView(String title) {
        super();
        this.title = title;
    }

    protected void setHandler(Handler h) {
        handler = h;
    }

    protected void setTextView(TextView titleView) {
        this.titleView = titleView;
    }

    /**
     * Returns null instead of throwing while the subclass has no content view yet.
     */
    protected View findView(int id) {
        return getContentView() != null ? getContentView().findViewById(id) : null;
    }

    protected String getTitle() {
        // Never returns null, so an unset title reads as empty.
        return this.title != null ? this.title : "";
    }

    protected void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    protected void sendToHandler(Message msg) {
        if (handler != null)
            handler.sendMessage(msg);
    }

    protected void postToHandler(Runnable runnable) {
        if (handler != null)
            handler.post(runnable);
    }

    protected void removeFromHandler(Runnable runnable) {
        if (handler != null)
            handler.removeCallbacks(runnable);
    }

    protected abstract void onCreate();

    protected abstract void handleMessage(Message msg);

    public abstract boolean isActive();

    protected abstract void onPause();

    /**
     * The show and hide hooks are optional no-ops; the other lifecycle methods must be
     * implemented.
     */
    public void onShow() {
    }

    public void onHide() {
    }

    public abstract void update();

    protected abstract View getContentView();

    protected abstract void onDestroy();
}
