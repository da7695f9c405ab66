package com.ixneren.ads;

/**
 * Statistics event of an ad slot's fails (see AdvertShowEvents).
 */
public class AdvertFailEvents {
    public static String[] getData(String advId) {
        return AdvertShowEvents.of(AdvertShowEvents.FAIL, advId);
    }
}
