/*
 * A web view for the live home page. It loads an index URL or an attention URL built from the
 * plugin manager's live key, and it turns JSON requests from the page into native launches through
 * LivePageLauncher. When a live page returns with result code 0 and extra params, the view listens
 * to LivePluginManager. On the next plugin change it launches those params again: at once if the
 * activity is visible, otherwise at the next onActivityResume(). The fields visible, pendingLoad
 * and pendingParams carry this state across resume and pause. launchPage, reset and detaching from
 * the window each remove the plugin listener.
 */
package com.ixneren.live;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.ixneren.reader.ui.util.StatisticsManager;
import com.ixneren.reader.ui.view.WebViewCallbackAdapter;
import com.ixneren.reader.ui.view.WebViewController;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.utils.Logger;
import com.ixneren.readerapi.network.UrlManager;

import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveHomeView extends WebViewController implements LivePluginManager.LivePluginListener {
    private static final String TAG = "LiveHomeView";
    public static final int TYPE_INDEX = 10;
    public static final int TYPE_ATTENTION = 11;

    private LivePluginManager pluginManager;

    private LiveHomeHandler messageHandler;
    private String liveKey;
    private int currentType;
    private String attentionUserId;
    private boolean visible;
    private boolean pendingLoad;
    private String pendingParams;

    public LiveHomeView(Context context) {
        this(context, null);
    }

    public LiveHomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        // The url is parsed as a JSON object. If fun is live, video, userCenter or anchorCenter,
        // the method returns true even when nothing is launched. For example,
        // {"fun":"video","data":""} returns true but starts no page. Text that is not JSON throws
        // JSONException, which is printed, and the method returns false.
        setWebViewCallback(new WebViewCallbackAdapter() {
            @Override
            public boolean onUrlLoading(String url) {
                boolean handled = false;
                try {
                    if (!TextUtils.isEmpty(url)) {
                        JSONObject json = new JSONObject(url);
                        String fun = json.optString("fun");
                        if ("live".equals(fun) || "video".equals(fun) || "userCenter".equals(fun) || "anchorCenter".equals(fun)) {
                            if ("userCenter".equals(fun)) {
                                // userCenter needs no data field. openUserCenter() relies on this
                                // when it sends its JSON with no data.
                                launchPage(url);
                            } else {
                                String data = json.optString("data");
                                if (!TextUtils.isEmpty(data)) {
                                    //其他跳转
                                    launchPage(url);
                                }
                            }
                            handled = true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return handled;
            }
        });
    }

    private void init(Context context) {
        pluginManager = LivePluginManager.getInstance();
        messageHandler = new LiveHomeHandler(this);
        MessageCenter.addHandler(messageHandler);
        StatisticsManager.getInstance().logEvent("2005", "1-1");
    }

    /**
     * The live key is read again on each call, and the type and userId are kept so that
     * refreshUrl() can rebuild the same page. A type other than the two constants still updates
     * liveKey but loads nothing and leaves currentType as it was.
     */
    public void loadLiveUrl(int type, String userId) {
        liveKey = pluginManager.getLiveKey();
        if (type == TYPE_INDEX) {
            currentType = TYPE_INDEX;
            Logger.debug(TAG, UrlManager.getLiveIndexUrl(liveKey));
            loadUrl(UrlManager.getLiveIndexUrl(liveKey));
        } else if (type == TYPE_ATTENTION) {
            currentType = TYPE_ATTENTION;
            attentionUserId = userId;
            Logger.debug(TAG, UrlManager.getLiveAttentionUrl(liveKey, userId));
            loadUrl(UrlManager.getLiveAttentionUrl(liveKey, userId));
        }
    }

    /**
     * This runs a launch that onPluginChanged() put off while the view was hidden. launchPage
     * clears pendingParams, so the same params launch only once.
     */
    public void onActivityResume() {
        visible = true;
        if (pendingLoad && !TextUtils.isEmpty(pendingParams)) {
            launchPage(pendingParams);
            pendingLoad = false;
        }
    }

    public void onActivityPause() {
        visible = false;
    }

    /**
     * Drops any launch that is waiting and stops listening for plugin changes.
     */
    public void reset() {
        visible = false;
        pendingLoad = false;
        pendingParams = null;
        pluginManager.setListener(null);
    }

    /**
     * The page reloads only when the key differs from the one last used. A null key, or the same
     * key, leaves the page unchanged.
     */
    private void refreshUrl() {
        String newKey = pluginManager.getLiveKey();
        if (newKey == null || newKey.equals(liveKey)) {
            return;
        } else {
            liveKey = newKey;
        }

        if (currentType == TYPE_INDEX) {
            loadUrl(UrlManager.getLiveIndexUrl(liveKey));
        } else if (currentType == TYPE_ATTENTION) {
            loadUrl(UrlManager.getLiveAttentionUrl(liveKey, attentionUserId));
        }
    }

    public void openUserCenter() {
        dispatchUrl("{\"fun\":\"userCenter\"}");
    }

    /**
     * The handler is removed from MessageCenter and its queue is emptied before it is dropped, so
     * no queued message reaches a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        pendingParams = null;
        pluginManager.setListener(null);
        if (messageHandler != null) {
            MessageCenter.removeHandler(messageHandler);
            messageHandler.removeCallbacksAndMessages(null);
            messageHandler = null;
        }
    }

    /**
     * Clearing pendingParams and the listener first means a launch uses up any waiting launch, so
     * a later plugin change launches nothing. getContext() has to be an Activity, or the cast
     * throws ClassCastException.
     */
    private void launchPage(String url) {
        pendingParams = null;
        pluginManager.setListener(null);
        LivePageLauncher.launch((Activity) getContext(), url);
    }

    /**
     * Only a REQUEST_LIVE result with code 0 (RESULT_CANCELED) and non-null data keeps
     * extra_params and starts listening for plugin changes. Any other result throws away the
     * pending params and does not touch the listener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LivePageLauncher.REQUEST_LIVE && resultCode == 0 && data != null) {
            pendingParams = data.getStringExtra("extra_params");
            pluginManager.setListener(this);
        } else {
            pendingParams = null;
        }
    }

    @Override
    public void onPluginChanged() {
        if (!TextUtils.isEmpty(pendingParams)) {
            // Launch now if the view is visible, else keep pendingLoad set until onActivityResume().
            if (visible) {
                pendingLoad = false;
                launchPage(pendingParams);
            } else {
                pendingLoad = true;
            }
        } else {
            pendingLoad = false;
        }
    }

    /**
     * The handler runs on the main looper and holds the view only through a SoftReference. Once
     * the reference is cleared, messages do nothing.
     */
    static class LiveHomeHandler extends Handler {
        private SoftReference<LiveHomeView> ref;

        public LiveHomeHandler(LiveHomeView view) {
            super(Looper.getMainLooper());
            ref = new SoftReference<LiveHomeView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            LiveHomeView view = ref == null ? null : ref.get();
            if (view != null) {

                int what = msg.what;
            }
        }
    }
}
