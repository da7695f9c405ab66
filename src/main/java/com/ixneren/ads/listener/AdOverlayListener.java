package com.ixneren.ads.listener;

/**
 * Told when the reader acts on a plaque ad (a click), and through AdCloseCallback when its close
 * button is pressed.
 */
public interface AdOverlayListener extends AdCloseCallback {
    void onAdAction();
}
