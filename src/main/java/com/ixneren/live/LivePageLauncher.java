package com.ixneren.live;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.Logger;

import org.json.JSONObject;

/**
 * Opens live pages in LiveActivity. Input: a live page URL (http(s), path below /cx/live/), any
 * other web URL, or a live command {"fun":"live|video|userCenter|anchorCenter","data":...}: live
 * with a room id (or URL) opens the room, without one the live index; video the video page;
 * userCenter the user's own attention page; anchorCenter the anchor's.
 */
public class LivePageLauncher {
    public static final int REQUEST_LIVE = 4096;
    private static final String LIVE_PATH = "/cx/live/";

    public static boolean isLiveUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (url.trim().startsWith("{")) {
            return command(url) != null;
        }
        Uri uri = Uri.parse(url);
        return ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                && uri.getPath() != null && uri.getPath().startsWith(LIVE_PATH);
    }

    /** From a live page: opened for result (REQUEST_LIVE) so LiveHomeView can hear back. */
    public static void launch(Activity activity, String params) {
        Intent intent = createIntent(activity, params);
        if (intent != null) {
            activity.startActivityForResult(intent, REQUEST_LIVE);
        }
    }

    public static void open(Activity activity, String params, boolean newTask) {
        Intent intent = createIntent(activity, params);
        if (intent != null) {
            if (newTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            activity.startActivity(intent);
        }
    }

    /** Null when params name no page. */
    private static Intent createIntent(Activity activity, String params) {
        if (activity == null || TextUtils.isEmpty(params)) {
            return null;
        }
        Intent intent = new Intent(activity, LiveActivity.class);
        String p = params.trim();
        if (!p.startsWith("{")) {
            return p.startsWith("http") ? intent.putExtra(LiveActivity.EXTRA_URL, p) : null;
        }
        JSONObject json = command(p);
        if (json == null) {
            Logger.warn("LivePageLauncher", "not a live command: " + p);
            return null;
        }
        String fun = json.optString("fun");
        String data = json.optString("data");
        if ("userCenter".equals(fun)) {
            data = "" + GlobalApp.getInstance().getMyUserId();
        }
        if ("userCenter".equals(fun) || "anchorCenter".equals(fun)) {
            return intent.putExtra(LiveActivity.EXTRA_TYPE, LiveHomeView.TYPE_ATTENTION).putExtra(LiveActivity.EXTRA_USER_ID, data);
        }
        if (TextUtils.isEmpty(data)) {
            return "live".equals(fun) ? intent.putExtra(LiveActivity.EXTRA_TYPE, LiveHomeView.TYPE_INDEX) : null;
        }
        if (data.startsWith("http")) {
            return intent.putExtra(LiveActivity.EXTRA_URL, data);
        }
        String page = "live".equals(fun) ? "room?roomid=" : "video?videoid=";
        return intent.putExtra(LiveActivity.EXTRA_URL, UrlManager.getCommonUrl(LIVE_PATH + page + Uri.encode(data)
                + "&key=" + Uri.encode(LivePluginManager.getInstance().getLiveKey())));
    }

    private static JSONObject command(String text) {
        try {
            JSONObject json = new JSONObject(text);
            String fun = json.optString("fun");
            return "live".equals(fun) || "video".equals(fun) || "userCenter".equals(fun) || "anchorCenter".equals(fun) ? json : null;
        } catch (Exception e) {
            return null;
        }
    }
}
