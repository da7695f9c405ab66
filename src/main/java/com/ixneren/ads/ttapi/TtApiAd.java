/*
 * Turns one JSON ad of the TT ad API into fields that can only be read. fromJson uses the opt
 * getters, so a missing key gives "" for strings, 0 for ints and an empty list for arrays instead
 * of an exception. The getters return the internal lists themselves, which is what lets
 * TtApiAds.reportUrls empty the tracker lists in place.
 */
package com.ixneren.ads.ttapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条TT广告API返回的广告
 */
public class TtApiAd {
    private String adId;
    private String title;
    private String description;
    private String iconUrl;
    private List<String> imageUrls;
    /**
     * A numeric code from the answer, 0 when the key is absent; interactionType works the same
     * way.
     */
    private int imageMode;
    private int interactionType;
    private String clickUrl;
    private String downloadUrl;
    private List<String> impressionUrls;
    private List<String> reportUrls;

    /** One entry of the answer's "ads" array. */
    public static TtApiAd fromJson(JSONObject json) {
        TtApiAd ad = new TtApiAd();
        ad.adId = json.optString("ad_id");
        ad.title = json.optString("title");
        ad.description = json.optString("description");
        ad.iconUrl = json.optString("icon_url");
        // Always a list: a missing "image_urls" array gives an empty one.
        ad.imageUrls = strings(json.optJSONArray("image_urls"));
        ad.imageMode = json.optInt("image_mode");
        ad.interactionType = json.optInt("interaction_type");
        ad.clickUrl = json.optString("click_url");
        ad.downloadUrl = json.optString("download_url");
        // The JSON keys differ from the field names: "show_urls" fills impressionUrls and
        // "click_urls" fills reportUrls.
        ad.impressionUrls = strings(json.optJSONArray("show_urls"));
        ad.reportUrls = strings(json.optJSONArray("click_urls"));
        return ad;
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        // A null array makes the loop end at once, so the result is empty rather than null.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public String getAdId() { return adId; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getIconUrl() { return iconUrl; }
    public List<String> getImageUrls() { return imageUrls; }
    /**
     * Only the first image is used; with no images this returns null.
     */
    public String getImageUrl() { return imageUrls.isEmpty() ? null : imageUrls.get(0); }
    public int getImageMode() { return imageMode; }
    public int getInteractionType() { return interactionType; }
    public String getClickUrl() { return clickUrl; }
    public String getDownloadUrl() { return downloadUrl; }
    /** Show trackers; TtApiAds.reportUrls empties the list as it sends them. */
    public List<String> getImpressionUrls() { return impressionUrls; }
    /** Click trackers; TtApiAds.reportUrls empties the list as it sends them. */
    public List<String> getReportUrls() { return reportUrls; }
}
