/*
 * Draws the "add books" tile once and keeps it in a static field, so later calls reuse the same
 * bitmap until clearCache drops it or it is recycled. The getter and clearCache are both static
 * synchronized, so they share the class lock and a clear cannot land while the tile is being
 * drawn. The tile's size comes from BitmapUtil's cover size, so it lines up with real covers on
 * the shelf.
 */
package com.ixneren.reader.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.ixneren.readerapi.utils.AppUtils;

/**
 * Drawn covers of the shelf's special tiles.
 */
public class CoverUtil {
    private static Bitmap addShelfCover;

    /** The "add books" tile: a plus sign in a framed box, at cover size. */
    public static synchronized Bitmap getAddShelfCover() {
        if (addShelfCover == null || addShelfCover.isRecycled()) {
            int width = BitmapUtil.coverWidth();
            int height = BitmapUtil.coverHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xFFF4F1EA);
            float radius = AppUtils.dip2px(3);
            canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(AppUtils.dip2px(1));
            paint.setColor(0xFFCCC5B8);
            // The frame is inset by 1 px on each side so the stroke stays inside the bitmap
            // instead of being clipped at its edges.
            canvas.drawRoundRect(new RectF(1, 1, width - 1, height - 1), radius, radius, paint);
            paint.setStrokeWidth(AppUtils.dip2px(3));
            paint.setColor(0xFFB0A898);
            // Each arm of the plus reaches one sixth of the shorter side from the centre: for a
            // 252x336 px cover, half is 42, so each line is 84 px long.
            float half = Math.min(width, height) / 6f;
            canvas.drawLine(width / 2f - half, height / 2f, width / 2f + half, height / 2f, paint);
            canvas.drawLine(width / 2f, height / 2f - half, width / 2f, height / 2f + half, paint);
            addShelfCover = bitmap;
        }
        return addShelfCover;
    }

    public static synchronized void clearCache() {
        addShelfCover = null;
    }
}
