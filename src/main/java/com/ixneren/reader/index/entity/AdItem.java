package com.ixneren.reader.index.entity;

import com.ixneren.ads.bean.AdvertData;

/**
 * A feed ad row for one slot (advId). It is filled when the slot's config arrives (advertData)
 * and when the ad itself has loaded (adObject: the AdvertData, an SDK ad or a TT API ad).
 */
public class AdItem {
    private final String advId;
    private long timestamp;
    private int id;
    private int adId;
    private AdvertData advertData;
    private Object adObject;

    public AdItem(String advId) {
        this.advId = advId;
    }

    public String getAdvId() {
        return advId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAdId() {
        return adId;
    }

    public void setAdId(int adId) {
        this.adId = adId;
    }

    public AdvertData getAdvertData() {
        return advertData;
    }

    public void setAdvertData(AdvertData advertData) {
        this.advertData = advertData;
    }

    public Object getAdObject() {
        return adObject;
    }

    public void setAdObject(Object adObject) {
        this.adObject = adObject;
    }
}
