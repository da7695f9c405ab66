package com.ixneren.reader.util;

import android.text.TextUtils;

/**
 * Shelf group upkeep after its books change.
 */
public class BookGroupUtil {

    /** Drops the group's cached composite cover, so the next draw shows its current books. */
    public static void refreshGroup(String groupId) {
        if (!TextUtils.isEmpty(groupId)) {
            BitmapUtil.clearGroupCover(groupId);
        }
    }
}
