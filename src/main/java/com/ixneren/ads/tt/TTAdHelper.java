/*
 * Holds one lazily created TTAdManager for the app and builds per-ad download listeners that log
 * every download event and show toasts. getAdManager configures the manager once from application
 * resources, and the flags in each listener limit every toast type to one per listener.
 */
package com.ixneren.ads.tt;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdManagerFactory;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;

public class TTAdHelper {

    private static final String TAG = "TTSDK";

    private static TTAdManager adManager;

    /**
     * Synchronized so concurrent first calls create and configure only one manager; later calls
     * return it unchanged.
     */
    public static synchronized TTAdManager getAdManager() {
        if (adManager == null) {
            adManager = TTAdManagerFactory.getInstance(GlobalApp.getInstance());
            adManager.setAppId(GlobalApp.getInstance().getString(R.string.ttsdk_app_id));
            adManager.setName(GlobalApp.getInstance().getString(R.string.app_name));
            adManager.setTitleBarTheme(-1);
        }
        return adManager;
    }

    public static TTAppDownloadListener createDownloadListener(final String name, final Activity activity) {
        return new TTAppDownloadListener() {
            // The flags belong to one listener, so a new listener shows its toasts again.
            private boolean downloadStarted = false;
            private boolean downloadFailed = false;
            private boolean downloadFinished = false;

            @Override
            public void onIdle() {
                // name prefixes every log line, so the events of different ads can be told apart.
                Logger.info(TAG, name + " " + TAG + " Download onIdle");
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                // The start toast fires on the first active callback only, however many progress
                // updates follow.
                if (!downloadStarted && activity != null) {
                    downloadStarted = true;
                    ToastUtil.show(activity.getString(R.string.ad_download_start, appName));
                }
                Logger.info(TAG, name + " " + TAG + " Download active:" + fileName + ", " + appName);
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                Logger.info(TAG, name + " " + TAG + " Download paused:" + fileName + ", " + appName);
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                Logger.info(TAG, name + " " + TAG + " Download failed:" + fileName + ", " + appName);
                // With a null activity no toast is shown, but every event is still logged.
                if (activity != null && !downloadFailed) {
                    downloadFailed = true;
                    ToastUtil.show(activity.getString(R.string.ad_download_fail, appName));
                }
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                Logger.info(TAG, name + " " + TAG + " Download finished:" + fileName + ", " + appName);
                // A second finished callback only logs.
                if (activity != null && !downloadFinished) {
                    downloadFinished = true;
                    ToastUtil.show(activity.getString(R.string.ad_download_finish, appName));
                }
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                Logger.info(TAG, name + " " + TAG + " Download installed:" + fileName + ", " + appName);
            }
        };
    }
}
