package com.ixneren.ads;

/**
 * Statistics event of an ad slot's loads (see AdvertShowEvents).
 */
public class AdvertLoadEvents {
    public static String[] getData(String advId) {
        return AdvertShowEvents.of(AdvertShowEvents.LOAD, advId);
    }
}
