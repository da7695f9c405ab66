// Stand-in for the Toutiao (Pangle) ad SDK: TTFeedAd, one made-up feed ad. Odd-numbered ads are download ads (interaction type 4, a click
// downloads the stand-in server's APK and reports through the download listener), even ones open
// their landing page (type 3). Every third ad is a three-image group (image mode 4), others large (3).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubsdk.AdSdkSupport;

public class TTFeedAd {
    final Activity activity;
    final String codeId;
    final int n;
    private TTAppDownloadListener downloadListener;

    TTFeedAd(Activity activity, String codeId, int n) {
        this.activity = activity;
        this.codeId = codeId;
        this.n = n;
    }

    public int getInteractionType() {
        return n % 2 == 1 ? 4 : 3;
    }

    public int getImageMode() {
        return n % 3 == 0 ? 4 : 3;
    }

    public String getTitle() {
        return "头条推广 " + n;
    }

    public String getDescription() {
        return "来自 " + codeId + " 的第 " + n + " 条广告";
    }

    public TTImage getIcon() {
        return new TTImage(AdSdkSupport.image(activity, "TT", codeId, n, "icon"));
    }

    public List<TTImage> getImageList() {
        List<TTImage> list = new ArrayList<>();
        for (int i = 0; i < (getImageMode() == 4 ? 3 : 1); i++) {
            list.add(new TTImage(AdSdkSupport.image(activity, "TT", codeId, n * 10 + i, "img")));
        }
        return list;
    }

    /**
     * Does nothing in this stub, unlike Pangle, which shows its download prompts over this
     * activity.
     */
    public void setActivityForDownloadApp(Activity activity) {
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        this.downloadListener = listener;
    }

    public void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews,
                                           final AdInteractionListener listener) {
        for (View v : clickViews) {
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    listener.onAdClicked(view, TTFeedAd.this);
                    act();
                }
            });
        }
        for (View v : creativeViews) {
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    listener.onAdCreativeClick(view, TTFeedAd.this);
                    act();
                }
            });
        }
        AdSdkSupport.post(new Runnable() {
            public void run() {
                AdSdkSupport.track(activity, "TT", "show", codeId);
                listener.onAdShow(TTFeedAd.this);
            }
        });
    }

    /** What a click does: download the app (type 4) or open the landing page. */
    void act() {
        AdSdkSupport.track(activity, "TT", "click", codeId);
        if (getInteractionType() != 4) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AdSdkSupport.landing(activity, "TT", codeId, n)))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        final String url = AdSdkSupport.apk(activity, "TT", codeId);
        final String app = getTitle();
        AdSdkSupport.download(url, new File(activity.getCacheDir(), "ttsdk"), new AdSdkSupport.DownloadCallback() {
            public void onProgress(long total, long done) {
                if (downloadListener != null) downloadListener.onDownloadActive(total, done, url, app);
            }

            public void onDone(File file, boolean ok) {
                if (downloadListener == null) return;
                if (ok) downloadListener.onDownloadFinished(file.length(), file.getPath(), app);
                else downloadListener.onDownloadFailed(0, 0, file.getPath(), app);
            }
        });
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, TTFeedAd ad);

        void onAdCreativeClick(View view, TTFeedAd ad);

        void onAdShow(TTFeedAd ad);
    }
}
