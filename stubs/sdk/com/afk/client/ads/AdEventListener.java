// Stand-in for the AYang reward-video SDK (com.afk.client.ads): its event listener.
package com.afk.client.ads;

public interface AdEventListener {
    void onAdExist(boolean exist, long videoSize);

    void onVideoCached(boolean cached);

    void onVideoStart();

    void onVideoCompletion(boolean replay);

    void onVideoClose(int current);

    void onVideoError(String msg);

    void onLandingPageClose(boolean isVideo);

    void onDownloadStart();

    void onNetRequestError(String msg);
}
