// Stand-in for the Umeng social SDK's entry (com.umeng.socialize.UMShareAPI): passes the results
// of the platform apps that ShareAction and getPlatformInfo started to their listeners. Nothing is
// shared or signed in here: a sign-in completes only with the data the platform app returned.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    static final int REQUEST_SHARE = 0x5eed;
    static final int REQUEST_AUTH = 0x5eee;
    public static final String ACTION_AUTH = "com.umeng.socialize.action.AUTH";
    private static final int ACTION_GET_INFO = 2;
    private static UMShareAPI instance;

    private SHARE_MEDIA sharePlatform;
    private UMShareListener shareListener;
    private SHARE_MEDIA authPlatform;
    private UMAuthListener authListener;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    void expectShare(SHARE_MEDIA platform, UMShareListener listener) {
        sharePlatform = platform;
        shareListener = listener;
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        try {
            activity.getPackageManager().getPackageInfo(platform.getAppPackage(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Asks the platform app to sign the user in (ACTION_AUTH for result). */
    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        authPlatform = platform;
        authListener = listener;
        try {
            activity.startActivityForResult(new Intent(ACTION_AUTH).setPackage(platform.getAppPackage()), REQUEST_AUTH);
        } catch (ActivityNotFoundException e) {
            authListener = null;
            listener.onError(platform, ACTION_GET_INFO, e);
        }
    }

    /** Restores a sign-in under way when the activity was recreated; none survives here. */
    public void fetchAuthResultWithBundle(Activity activity, Bundle savedInstanceState, UMAuthListener listener) {
    }

    /**
     * Saves nothing in this stub, so fetchAuthResultWithBundle has nothing to restore; Umeng's
     * version keeps a sign-in under way in the bundle so it can resume after the activity is
     * recreated.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SHARE && shareListener != null) {
            UMShareListener l = shareListener;
            shareListener = null;
            if (resultCode == Activity.RESULT_OK) {
                l.onResult(sharePlatform);
            } else {
                l.onCancel(sharePlatform);
            }
        } else if (requestCode == REQUEST_AUTH && authListener != null) {
            UMAuthListener l = authListener;
            authListener = null;
            Bundle extras = data == null ? null : data.getExtras();
            if (resultCode != Activity.RESULT_OK || extras == null || extras.isEmpty()) {
                l.onCancel(authPlatform, ACTION_GET_INFO);
                return;
            }
            Map<String, String> info = new HashMap<>();
            for (String key : extras.keySet()) {
                info.put(key, String.valueOf(extras.get(key)));
            }
            l.onComplete(authPlatform, ACTION_GET_INFO, info);
        }
    }

    public void release() {
        shareListener = null;
        authListener = null;
    }
}
