/*
 * Holds one AYang ad as plain fields with getters and setters, and no method checks or derives a
 * value. The two notice-URL setters store their own ArrayList copy of the list they are given, so
 * later changes to the caller's list do not reach the bean. The getters, however, return that
 * internal list itself. creativeType, materialwidth, materialheight and appSize can be set but are
 * never read through this class.
 */
package com.ixneren.ads.ayang;

import java.io.Serializable;
import java.util.List;

/**
 * One AYang API ad (AYangAdLoader). expirationTime is in epoch seconds; interactionType is
 * "DOWNLOAD", "SURFING" or "OPTIONAL".
 */
public class AyangInfoBean implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized beans readable as long as the field set stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String advId;
    /**
     * Seconds, not milliseconds: multiply by 1000 before comparing with
     * System.currentTimeMillis().
     */
    private long expirationTime;
    /**
     * URLs to be notified when the ad is clicked; winNoticeUrlList is the matching list for win
     * notices.
     */
    private List<String> clickNoticeUrlList;
    private List<String> winNoticeUrlList;
    private String imageSrc;
    private String iconSrc;
    private String clickUrl;
    private String creativeType;
    private String interactionType;
    private int materialwidth;
    private int materialheight;
    private String title;
    private String description;
    private String appPackage;
    private String appSize;

    public String getAdvId() { return advId; }
    public void setAdvId(String advId) { this.advId = advId; }
    public long getExpirationTime() { return expirationTime; }
    public void setExpirationTime(long expirationTime) { this.expirationTime = expirationTime; }
    public List<String> getClickNoticeUrlList() { return clickNoticeUrlList; }
    /**
     * A null list stays null, and a non-null one is copied so the caller keeps ownership of its
     * own list.
     */
    public void setClickNoticeUrlList(List<String> list) { this.clickNoticeUrlList = list == null ? null : new java.util.ArrayList<>(list); }
    public List<String> getWinNoticeUrlList() { return winNoticeUrlList; }
    public void setWinNoticeUrlList(List<String> list) { this.winNoticeUrlList = list == null ? null : new java.util.ArrayList<>(list); }
    public String getImageSrc() { return imageSrc; }
    public void setImageSrc(String imageSrc) { this.imageSrc = imageSrc; }
    public String getIconSrc() { return iconSrc; }
    public void setIconSrc(String iconSrc) { this.iconSrc = iconSrc; }
    public String getClickUrl() { return clickUrl; }
    public void setClickUrl(String clickUrl) { this.clickUrl = clickUrl; }
    public void setCreativeType(String creativeType) { this.creativeType = creativeType; }
    public String getInteractionType() { return interactionType; }
    public void setInteractionType(String interactionType) { this.interactionType = interactionType; }
    public void setMaterialwidth(int materialwidth) { this.materialwidth = materialwidth; }
    public void setMaterialheight(int materialheight) { this.materialheight = materialheight; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getAppPackage() { return appPackage; }
    public void setAppPackage(String appPackage) { this.appPackage = appPackage; }
    public void setAppSize(String appSize) { this.appSize = appSize; }
}
