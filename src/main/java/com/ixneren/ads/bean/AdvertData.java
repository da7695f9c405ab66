/*
 * Plain mutable holder: every field has a getter and setter, and nothing here checks or derives a
 * value. Until a caller sets them, fields keep Java's defaults: 0, null or false. A new instance
 * therefore has visible false and counts as a slot answer that shows nothing.
 */
package com.ixneren.ads.bean;

import com.ixneren.readerapi.entity.IBook;

/**
 * One ad slot's configuration as the server gives it (AdvertManager), or a slot answer that shows
 * nothing (visible false). It may sit in the shelf grid as the ad tile, hence IBook.
 * adType 4 means the ad comes from the SDK named by sdkId; other types are the app's own ads.
 */
public class AdvertData implements IBook {
    /**
     * The slot key. AdvtisementFloatView takes an answer only when this equals its own adId, and
     * AdvertShowEvents builds an event label only for the form "GG-" plus digits.
     */
    private String advId;
    /**
     * Names the SDK that supplies the ad when adType is 4.
     */
    private String sdkId;
    private int adId;
    private int id;
    private String adName;
    private String adText;
    /**
     * Tells AdClickHandler how to read quoteUrl: 1 web page, 2 book id, 3 APK, 4 outside browser,
     * anything else a book-detail URL with a web page as fallback.
     */
    private int adUrlType;
    private int adType;
    private String iconUrl;
    /**
     * AdvtisementFloatView hides itself when this is empty, even if visible is true.
     */
    private String imageUrl;
    private int maxClick;
    /**
     * The click target. When it is empty, AdClickHandler still counts and reports the click but
     * opens nothing.
     */
    private String quoteUrl;
    private int showChapterCount;
    private int showTime;
    private int carouselTime;
    private long requestTime;
    /**
     * Untyped extra payload; a caller must know what it put here in order to cast it back.
     */
    private Object extra;
    /**
     * When false, views that receive this answer hide their ad instead of showing one.
     */
    private boolean visible;
    private boolean error;
    private boolean limitClick;
    private boolean limitShow;

    public String getAdvId() { return advId; }
    public void setAdvId(String advId) { this.advId = advId; }
    public String getSdkId() { return sdkId; }
    public void setSdkId(String sdkId) { this.sdkId = sdkId; }
    public int getAdId() { return adId; }
    public void setAdId(int adId) { this.adId = adId; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getAdName() { return adName; }
    public void setAdName(String adName) { this.adName = adName; }
    public String getAdText() { return adText; }
    public void setAdText(String adText) { this.adText = adText; }
    public int getAdUrlType() { return adUrlType; }
    public void setAdUrlType(int adUrlType) { this.adUrlType = adUrlType; }
    public int getAdType() { return adType; }
    public void setAdType(int adType) { this.adType = adType; }
    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public int getMaxClick() { return maxClick; }
    public void setMaxClick(int maxClick) { this.maxClick = maxClick; }
    public String getQuoteUrl() { return quoteUrl; }
    public void setQuoteUrl(String quoteUrl) { this.quoteUrl = quoteUrl; }
    public int getShowChapterCount() { return showChapterCount; }
    public void setShowChapterCount(int showChapterCount) { this.showChapterCount = showChapterCount; }
    public int getShowTime() { return showTime; }
    public void setShowTime(int showTime) { this.showTime = showTime; }
    public int getCarouselTime() { return carouselTime; }
    public void setCarouselTime(int carouselTime) { this.carouselTime = carouselTime; }
    public long getRequestTime() { return requestTime; }
    public void setRequestTime(long requestTime) { this.requestTime = requestTime; }
    public Object getExtra() { return extra; }
    public void setExtra(Object extra) { this.extra = extra; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isError() { return error; }
    public void setError(boolean error) { this.error = error; }
    public boolean isLimitClick() { return limitClick; }
    public void setLimitClick(boolean limitClick) { this.limitClick = limitClick; }
    public boolean isLimitShow() { return limitShow; }
    public void setLimitShow(boolean limitShow) { this.limitShow = limitShow; }
}
