package com.ixneren.ads.ttapi;

/**
 * TT广告API的请求结果。ad is null on failure; code is the answer's code, or -1 when no answer came.
 */
public interface TtApiAdListener {
    void onAdResult(TtApiAd ad, int code);
}
