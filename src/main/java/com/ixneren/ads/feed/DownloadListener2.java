package com.ixneren.ads.feed;

public interface DownloadListener2 {


    public void onSuccess(String path);

    public void onProgress(String path, int p);

    public void onFailure(String path);
}
