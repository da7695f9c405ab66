/*
 * Keeps per-key click counters in CacheDatabase's T_AD_CLICK table. getClickCount reads one row,
 * and addClick creates the row at zero if the insert succeeds and then adds one. Both use the same
 * WHERE clause and argument builder, so they always address the same row.
 */
package com.ixneren.ads.db;

import android.database.Cursor;

import com.ixneren.readerapi.db.CacheDatabase;

/**
 * Ad clicks counted per user, slot (advId), SDK, device and ad; the counts are cleared each day
 * by CacheDatabase.clearAdRecords. A null id counts as "".
 */
public class AdClickedInfoDao {
    /**
     * Shared by the lookup and the update, so both match on exactly the same five columns.
     */
    private static final String KEY = "user_id=? AND adv_id=? AND sdk_id=? AND device_id=? AND ad_id=?";
    private final CacheDatabase helper;

    public AdClickedInfoDao(CacheDatabase helper) {
        this.helper = helper;
    }

    public int getClickCount(String userId, String advId, String sdkId, String deviceId, int adId) {
        Cursor c = helper.getReadableDatabase().query(CacheDatabase.T_AD_CLICK, new String[]{"click_count"}, KEY,
                args(userId, advId, sdkId, deviceId, adId), null, null, null);
        try {
            // No row means no click so far, which reads as 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public void addClick(String userId, String advId, String sdkId, String deviceId, int adId) {
        String[] a = args(userId, advId, sdkId, deviceId, adId);
        // INSERT OR IGNORE adds a row at 0 when the insert does not conflict, and the UPDATE below
        // then adds one. A first click therefore ends at 1 and the fifth at 5.
        helper.getWritableDatabase().execSQL("INSERT OR IGNORE INTO " + CacheDatabase.T_AD_CLICK
                + " (user_id, adv_id, sdk_id, device_id, ad_id, click_count) VALUES (?, ?, ?, ?, ?, 0)", a);
        helper.getWritableDatabase().execSQL("UPDATE " + CacheDatabase.T_AD_CLICK
                + " SET click_count = click_count + 1 WHERE " + KEY, a);
    }

    private static String[] args(String userId, String advId, String sdkId, String deviceId, int adId) {
        // adId is bound as text, and null strings become "", so a null user id and an empty one
        // share the same row.
        return new String[]{orEmpty(userId), orEmpty(advId), orEmpty(sdkId), orEmpty(deviceId), String.valueOf(adId)};
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
