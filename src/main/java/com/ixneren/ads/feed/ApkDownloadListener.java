/*
 * Callbacks for one APK download: progress in percent, the file path on success, or a failure.
 */
package com.ixneren.ads.feed;

public interface ApkDownloadListener {


    public void onSuccess(String path);

    public void onProgress(String path, int percent);

    public void onFailure(String path);
}
