package com.ixneren.ads;

/**
 * Statistics event of an ad slot's shows: {event id, label} for a "GG-n" slot, null for anything
 * else. The click, load and fail events follow the same rule with their own event ids.
 */
public class AdvertShowEvents {
    static final String SHOW = "2040", CLICK = "2041", LOAD = "2042", FAIL = "2043";

    public static String[] getData(String advId) {
        return of(SHOW, advId);
    }

    static String[] of(String eventId, String advId) {
        return advId != null && advId.matches("GG-\\d+") ? new String[]{eventId, "1-" + advId.substring(3)} : null;
    }
}
