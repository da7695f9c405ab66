package com.ixneren.ads.ttapi;

/**
 * TT广告API的常量
 */
public class TTApiConstants {
    /** Path of the ad API below UrlManager.getMainUrl(). */
    public static final String AD_PATH = "/ttapi/ads";
    /** Answer code of a successful ad request or report. */
    public static final int CODE_OK = 20000;

    public enum TTAdType {
        Banner, Insert, Book, Spread
    }
}
