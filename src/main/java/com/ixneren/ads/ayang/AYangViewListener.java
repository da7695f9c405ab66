package com.ixneren.ads.ayang;

/**
 * Told by AYangAdView / AYangSpreadView how their ad went.
 */
public interface AYangViewListener {
    void onAdShown(AyangInfoBean bean);

    void onAdFailed(String msg);

    void onAdClicked(AyangInfoBean bean);

    void onAdClose();
}
