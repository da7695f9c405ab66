// Stand-in for the JUXIAO (AK) native ad SDK: loader callbacks.
package com.ak.android.engine.nav;

import java.util.ArrayList;

public interface NativeAdLoaderListener {
    void onAdLoadSuccess(ArrayList<NativeAd> ads);

    void onAdLoadFailed(int code, String msg);
}
