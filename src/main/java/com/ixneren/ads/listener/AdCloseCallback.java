/*
 * A single callback, fired when the ad's close button is pressed.
 */
package com.ixneren.ads.listener;

public interface AdCloseCallback {
    void onClose();
}
