/*
 * A started service that downloads APKs on one background thread and keeps all bookkeeping on the
 * main thread. onStartCommand records the URL in pending and queues the download on worker. Each
 * outcome, whether a listener callback or a thrown exception, goes through finish. finish posts to
 * the main-thread handler before touching pending, so the set is only read and changed on the main
 * thread. There it removes the URL, toasts the result and, on success, passes the file to install.
 * stopIfIdle then stops the service through the latest start id once pending is empty.
 */
package com.ixneren.ads;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.ixneren.ads.feed.ApkDownloadListener;
import com.ixneren.ads.feed.ApkDownloader;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the APK named by the extra "Down_App_Action" (one at a time; a URL already queued is
 * not queued again) through ApkDownloader, toasts start / failure / finish and hands the file to
 * the package installer. Stops itself when nothing is left.
 */
public class AdvertisementService extends Service {
    public static final String EXTRA_URL = "Down_App_Action";
    private static final String TAG = "AdvertisementService";

    /**
     * A single thread runs the downloads one after another, in the order their start commands
     * arrived.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the URLs that are queued or downloading; only main-thread code (onStartCommand and the
     * posted finish runnable) touches it.
     */
    private final Set<String> pending = new HashSet<>();
    /**
     * Passed to stopSelf(int), which stops the service only when it equals the most recent start
     * id, so a start delivered after it keeps the service alive.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        // Null means the service cannot be bound; it is only driven through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // The intent can be null, so the URL is read defensively and a null intent is treated like
        // a missing extra.
        final String url = intent == null ? null : intent.getStringExtra(EXTRA_URL);
        // add returns false for a URL that is already pending. A repeated or empty URL therefore
        // queues nothing and only checks whether the service may stop.
        if (TextUtils.isEmpty(url) || !pending.add(url)) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        // The name is worked out once on the main thread and reused in the start, fail and finish
        // toasts.
        final String appName = appName(url);
        ToastUtil.show(getString(R.string.ad_download_start, appName));
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // The result of mkdirs is ignored; it only makes sure the download folder exists
                // and does nothing if it already does.
                new File(GlobalConstants.APK_PATH_PREFIX).mkdirs();
                try {
                    ApkDownloader.download(new ApkDownloadListener() {
                        @Override
                        public void onSuccess(String path) {
                            finish(url, appName, path);
                        }

                        @Override
                        public void onProgress(String path, int percent) {
                            Logger.debug(TAG, appName + " " + percent + "%");
                        }

                        @Override
                        public void onFailure(String path) {
                            finish(url, appName, null);
                        }
                    }, url);
                } catch (Exception e) {
                    // An exception thrown by download itself counts as a failure, so the URL still
                    // leaves pending and the service can stop.
                    Logger.error(TAG, "download " + url + ": " + e);
                    finish(url, appName, null);
                }
            }
        });
        // Not sticky: if the process is killed, the service is not restarted and the downloads
        // still pending are dropped.
        return START_NOT_STICKY;
    }

    private void finish(final String url, final String appName, final String path) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A URL that is no longer pending has already been reported, so a second report
                // for it (such as onFailure and an exception together) is ignored.
                if (!pending.remove(url)) {
                    return;
                }
                if (path == null) {
                    ToastUtil.show(getString(R.string.ad_download_fail, appName));
                } else {
                    ToastUtil.show(getString(R.string.ad_download_finish, appName));
                    install(new File(path));
                }
                stopIfIdle();
            }
        });
    }

    private void install(File apk) {
        try {
            // The authority is the package name plus ".fileprovider". getUriForFile throws if no
            // provider or path covers the file, and the catch below logs that instead of crashing.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK is needed to start an activity from a Service context, and the read grant
            // lets the installer open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            Logger.error(TAG, "install " + apk + ": " + e);
        }
    }

    private void stopIfIdle() {
        if (pending.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private static String appName(String url) {
        String name = Uri.parse(url.trim()).getLastPathSegment();
        return TextUtils.isEmpty(name) ? url : name;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the running download and discards the queued ones.
        worker.shutdownNow();
        super.onDestroy();
    }
}
