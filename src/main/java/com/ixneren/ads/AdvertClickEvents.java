package com.ixneren.ads;

/**
 * Statistics event of an ad slot's clicks (see AdvertShowEvents).
 */
public class AdvertClickEvents {
    public static String[] getData(String advId) {
        return AdvertShowEvents.of(AdvertShowEvents.CLICK, advId);
    }
}
