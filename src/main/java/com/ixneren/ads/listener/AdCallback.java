/*
 * Tells a caller when an ad appears on screen and when it goes away.
 */
package com.ixneren.ads.listener;

public interface AdCallback {
    void onAdShown();

    void onAdDismissed();
}
