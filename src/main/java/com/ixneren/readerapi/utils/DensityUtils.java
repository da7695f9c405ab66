package com.ixneren.readerapi.utils;

import android.content.Context;

/**
 * Density conversions against a given context.
 */
public class DensityUtils {
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
