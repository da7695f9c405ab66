package com.ixneren.reader.index.entity;

import java.io.Serializable;

/**
 * One earn entry: an own page or app (earnType 1 open a page, 2 install, 3 an ad page, 4 post a
 * comment, 5 install then open) or an ad-SDK slot (advId, e.g. "AYANG"). Points: integral, or
 * azIntegral for the install. Its key in the earn caches is the download URL (getUnique).
 */
public class EarnIntegralDataInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private int idx;
    private String advId = "";
    private int earnType;
    private String logoUrl;
    private String appName;
    private String bak;
    private String packageName;
    private String downUrl;
    private int integral;
    private int azIntegral;

    public int getId() { return id; }
    public int getIdx() { return idx; }
    public String getAdvId() { return advId == null ? "" : advId; }
    public int getEarnType() { return earnType; }
    public String getLogoUrl() { return logoUrl; }
    public String getAppName() { return appName; }
    public String getBak() { return bak; }
    public String getPackageName() { return packageName; }
    public String getDownUrl() { return downUrl; }
    public int getIntegral() { return integral; }
    public int getAzIntegral() { return azIntegral; }

    public String getUnique() {
        return downUrl;
    }

    public static boolean isSkip(int earnType) { return earnType == 1; }
    public static boolean isDownLoad(int earnType) { return earnType == 2; }
    public static boolean isSkipAd(int earnType) { return earnType == 3; }
    public static boolean isPostComment(int earnType) { return earnType == 4; }
    public static boolean isDownLoadOpen(int earnType) { return earnType == 5; }

    @Override
    public String toString() {
        return "{id=" + id + ", earnType=" + earnType + ", appName=" + appName + ", advId=" + advId + ", downUrl=" + downUrl + "}";
    }
}
