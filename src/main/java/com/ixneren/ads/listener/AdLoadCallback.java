package com.ixneren.ads.listener;

/**
 * Told by a slot view when its ad shows or goes away; asked whether the slot may show an ad now.
 */
public interface AdLoadCallback {
    void onAdShow();

    void onAdClose();

    boolean canShow();
}
