// Stand-in for the Umeng social SDK's share builder (com.umeng.socialize.ShareAction): share()
// hands the text and page to the platform's app as an ACTION_SEND for result; the platform app's
// answer (RESULT_OK = shared, else cancelled) reaches the listener through
// UMShareAPI.onActivityResult. Without the app the listener gets onError.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private final Activity activity;
    private String text;
    private UMWeb web;
    private SHARE_MEDIA platform;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        if (listener != null) {
            listener.onStart(platform);
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(platform.getAppPackage());
        intent.putExtra(Intent.EXTRA_SUBJECT, web != null ? web.getTitle() : text);
        intent.putExtra(Intent.EXTRA_TEXT, web == null ? text : web.getDescription() + " " + web.toUrl());
        if (web != null && web.getThumbImage() != null) {
            intent.putExtra("thumb_url", web.getThumbImage().toUrl());
        }
        try {
            UMShareAPI.get(activity).expectShare(platform, listener);
            activity.startActivityForResult(intent, UMShareAPI.REQUEST_SHARE);
        } catch (ActivityNotFoundException e) {
            UMShareAPI.get(activity).expectShare(null, null);
            if (listener != null) {
                listener.onError(platform, e);
            }
        }
    }
}
