/*
 * Runs a sign-in through UMShareAPI and reports the outcome to a LoginCallback as one of the
 * STATE_ codes. It first checks that the platform app is installed; if it isn't, the callback
 * fires at once. Otherwise getPlatformInfo's listener maps completion, error and cancel to
 * callback calls, and only completion carries a ThirdLoginResult.
 */
package com.ixneren.readerapi.utils;

import android.app.Activity;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * Sign-in through WeChat ("weixin") or QQ ("qq") by the share SDK. The host activity must pass its
 * onActivityResult to UMShareAPI. States: 0 signed in, 1 failed, 2 cancelled, 3 app not installed.
 */
public class ThirdLoginUtil {
    public static final int STATE_OK = 0;
    public static final int STATE_FAIL = 1;
    public static final int STATE_CANCEL = 2;
    public static final int STATE_NOT_INSTALLED = 3;

    public interface LoginCallback {
        void onResult(int state, ThirdLoginResult result);
    }

    public static void login(Activity activity, final String platform, final LoginCallback callback) {
        // Only "qq", in any case, selects SHARE_MEDIA.QQ. Any other text, null included, selects
        // SHARE_MEDIA.WEIXIN.
        SHARE_MEDIA media = "qq".equalsIgnoreCase(platform) ? SHARE_MEDIA.QQ : SHARE_MEDIA.WEIXIN;
        UMShareAPI api = UMShareAPI.get(activity);
        if (!api.isInstall(activity, media)) {
            // The callback runs on the caller's stack here, before any SDK call.
            callback.onResult(STATE_NOT_INSTALLED, null);
            return;
        }
        api.getPlatformInfo(activity, media, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA m) {
            }

            @Override
            public void onComplete(SHARE_MEDIA m, int action, Map<String, String> data) {
                // The result keeps the platform text as the caller passed it, not the media name,
                // with the SDK's data map.
                callback.onResult(STATE_OK, new ThirdLoginResult(platform, data));
            }

            @Override
            public void onError(SHARE_MEDIA m, int action, Throwable t) {
                Logger.warn("ThirdLoginUtil", platform + " sign-in failed: " + t);
                callback.onResult(STATE_FAIL, null);
            }

            @Override
            public void onCancel(SHARE_MEDIA m, int action) {
                callback.onResult(STATE_CANCEL, null);
            }
        });
    }
}
