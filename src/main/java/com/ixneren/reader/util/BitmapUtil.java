package com.ixneren.reader.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.entity.ShelfBook;
import com.ixneren.readerapi.entity.ShelfBookGroup;
import com.ixneren.readerapi.utils.AppUtils;
import com.mianfeia.book.R;

import java.util.List;

/**
 * Book cover bitmaps: loaded covers scaled to the cover size with rounded corners and kept in a
 * memory cache by URL, the default cover, and shelf groups' composite covers (kept by group id).
 */
public class BitmapUtil {
    private static final LruCache<String, Bitmap> covers = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private static final LruCache<String, Bitmap> groupCovers = new LruCache<String, Bitmap>(24);
    private static Bitmap defaultCover;

    static int coverWidth() {
        return AppUtils.dip2px(84);
    }

    static int coverHeight() {
        return AppUtils.dip2px(112);
    }

    /** The default cover (drawable default_book_bg_small at cover size). */
    public static synchronized Bitmap getDefaultCover() {
        if (defaultCover == null || defaultCover.isRecycled()) {
            Drawable drawable = ContextCompat.getDrawable(GlobalApp.getInstance(), R.drawable.default_book_bg_small);
            defaultCover = Bitmap.createBitmap(coverWidth(), coverHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(defaultCover);
            if (drawable != null) {
                drawable.setBounds(0, 0, coverWidth(), coverHeight());
                drawable.draw(canvas);
            } else {
                canvas.drawColor(Color.LTGRAY);
            }
        }
        return defaultCover;
    }

    /** The cover cached for url, or null. */
    public static Bitmap getCachedBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Bitmap bitmap = covers.get(url);
        return bitmap == null || bitmap.isRecycled() ? null : bitmap;
    }

    /** Scales a loaded cover to the cover size with rounded corners, caches it by url and returns it. */
    public static Bitmap cacheBitmap(String url, Bitmap loaded) {
        if (loaded == null || loaded.isRecycled()) {
            return loaded;
        }
        Bitmap cover = rounded(loaded, coverWidth(), coverHeight(), AppUtils.dip2px(3));
        if (!TextUtils.isEmpty(url)) {
            covers.put(url, cover);
        }
        return cover;
    }

    private static Bitmap rounded(Bitmap src, int width, int height, float radius) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return out;
    }

    /** The composite cover of a group: up to four of its books' covers in a 2x2 grid. */
    public static Bitmap createGroupCover(ShelfBookGroup group) {
        String key = group == null ? null : group.getGroupId();
        Bitmap cached = key == null ? null : groupCovers.get(key);
        if (cached != null && !cached.isRecycled()) {
            return cached;
        }
        int width = coverWidth();
        int height = coverHeight();
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(0xFFE8E4DC);
        canvas.drawRoundRect(new RectF(0, 0, width, height), AppUtils.dip2px(3), AppUtils.dip2px(3), paint);
        int gap = AppUtils.dip2px(4);
        int cellW = (width - 3 * gap) / 2;
        int cellH = (height - 3 * gap) / 2;
        List<ShelfBook> books = group == null ? null : group.getBooks();
        int count = books == null ? 0 : Math.min(4, books.size());
        for (int i = 0; i < count; i++) {
            ShelfBook book = books.get(i);
            Bitmap cover = book == null ? null : getCachedBitmap(book.getBookImg());
            if (cover == null) {
                cover = getDefaultCover();
            }
            int left = gap + (i % 2) * (cellW + gap);
            int top = gap + (i / 2) * (cellH + gap);
            canvas.drawBitmap(cover, null, new Rect(left, top, left + cellW, top + cellH), paint);
        }
        if (key != null) {
            groupCovers.put(key, out);
        }
        return out;
    }

    /** Drops the group's composite cover so the next draw shows its current books. */
    public static void clearGroupCover(String groupId) {
        if (groupId != null) {
            groupCovers.remove(groupId);
        }
    }

    /** Right margin that puts the update badge on the cover's top-right corner of a shelf cell. */
    public static int getTipMargin() {
        int cell = AppUtils.getScreenSize().first / 3;
        return Math.max(0, (cell - coverWidth()) / 2 - AppUtils.dip2px(6));
    }

    public static int getRankingLeftMargin() {
        return AppUtils.dip2px(4);
    }

    public static int getRankingTopMargin() {
        return AppUtils.dip2px(-2);
    }

    public static synchronized void clearCache() {
        covers.evictAll();
        groupCovers.evictAll();
        defaultCover = null;
    }
}
