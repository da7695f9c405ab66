package com.ixneren.reader.ui.util;

import android.content.Context;

import com.ixneren.readerapi.entity.RecommendBookBean;
import com.ixneren.readerapi.utils.DataCache;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Owns the cached "today's recommended books" answer (DataCache key RecommendBookBean's class
 * name). Its updatetime is what the shelf sends next; dropping it makes the next request fetch the
 * whole list again. A new day drops it at start.
 */
public class RecommendManager {
    private static final String KEY_DAY = "recommend_book_day";
    private static RecommendManager instance;

    public static synchronized RecommendManager getInstance() {
        if (instance == null) {
            instance = new RecommendManager();
        }
        return instance;
    }

    /**
     * Called once at start (on a worker thread): the cache of another day is dropped.
     */
    public void init() {
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        DataCache cache = DataCache.get(context());
        if (!today.equals(cache.getAsString(KEY_DAY))) {
            clearCache();
            cache.put(KEY_DAY, today);
        }
    }

    public void clearCache() {
        DataCache.get(context()).remove(RecommendBookBean.class.getName());
    }

    private static Context context() {
        return GlobalApp.getInstance();
    }
}
