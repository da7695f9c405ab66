/*
 * Provides one SQLite helper for the app through a lazily created singleton built on the
 * application context. It hands out one DAO of each kind, each bound to that helper. onCreate lays
 * out the four tables the first time the database is created. Page-cache entries are removed by
 * key and ad clicks are removed all at once.
 */
package com.ixneren.readerapi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixneren.ads.db.AdClickedInfoDao;
import com.ixneren.reader.ui.util.GlobalApp;

/**
 * The app's database SKDB.db: shelf books (with an on-shelf flag), shelf groups, a key/value
 * page cache and the ad clicks of the day.
 */
public class CacheDatabase extends SQLiteOpenHelper {
    public static final String DB_NAME = "SKDB.db";
    /**
     * onCreate runs only for a new database file, so a schema change for existing installs needs
     * this version raised and onUpgrade filled in.
     */
    private static final int DB_VERSION = 1;

    static final String T_BOOK = "shelf_book";
    static final String T_GROUP = "shelf_group";
    static final String T_PAGE = "page_cache";
    public static final String T_AD_CLICK = "ad_clicked";

    private static CacheDatabase instance;
    private static ShelfBookDao shelfBookDao;
    private static ShelfBookGroupDao groupDao;
    private static AdClickedInfoDao adClickedInfoDao;

    private CacheDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized CacheDatabase getInstance() {
        if (instance == null) {
            // The application context is used, so the helper never holds an Activity.
            instance = new CacheDatabase(GlobalApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    /**
     * These getters lock the class, the same lock getInstance takes, so exactly one DAO of each
     * kind exists.
     */
    public static synchronized ShelfBookDao getShelfBookDao() {
        if (shelfBookDao == null) {
            shelfBookDao = new ShelfBookDao(getInstance());
        }
        return shelfBookDao;
    }

    public static synchronized ShelfBookGroupDao getShelfBookGroupDao() {
        if (groupDao == null) {
            groupDao = new ShelfBookGroupDao(getInstance());
        }
        return groupDao;
    }

    public static synchronized AdClickedInfoDao getAdClickedInfoDao() {
        if (adClickedInfoDao == null) {
            adClickedInfoDao = new AdClickedInfoDao(getInstance());
        }
        return adClickedInfoDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A row stored without on_shelf counts as on the shelf. An empty group_id is the no-group
        // value that ShelfBookDao's group queries test.
        db.execSQL("CREATE TABLE " + T_BOOK + " (book_id TEXT PRIMARY KEY, book_name TEXT, author_name TEXT,"
                + " book_img TEXT, book_type INTEGER NOT NULL DEFAULT 0, last_read_time INTEGER NOT NULL DEFAULT 0,"
                + " group_id TEXT NOT NULL DEFAULT '', first_chapter TEXT, last_chapter TEXT,"
                + " mark_charge INTEGER NOT NULL DEFAULT 0, buyout INTEGER NOT NULL DEFAULT 0,"
                + " update_count INTEGER NOT NULL DEFAULT 0, on_shelf INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE " + T_GROUP + " (group_id TEXT PRIMARY KEY, group_name TEXT,"
                + " create_time INTEGER NOT NULL DEFAULT 0, last_read_time INTEGER NOT NULL DEFAULT 0)");
        // cache_key is the primary key, so each key holds one value.
        db.execSQL("CREATE TABLE " + T_PAGE + " (cache_key TEXT PRIMARY KEY, value TEXT, save_time INTEGER)");
        // The composite key gives one click_count row for each combination of user, advertiser,
        // SDK, device and ad id.
        db.execSQL("CREATE TABLE " + T_AD_CLICK + " (user_id TEXT NOT NULL, adv_id TEXT NOT NULL, sdk_id TEXT NOT NULL,"
                + " device_id TEXT NOT NULL, ad_id INTEGER NOT NULL, click_count INTEGER NOT NULL DEFAULT 0,"
                + " PRIMARY KEY (user_id, adv_id, sdk_id, device_id, ad_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void remove(String key) {
        // An unknown key deletes nothing.
        getWritableDatabase().delete(T_PAGE, "cache_key=?", new String[]{key});
    }

    /** Forgets the day's ad clicks, so the per-day click limits start again. */
    public void clearAdRecords() {
        // A null where clause deletes every row in the table.
        getWritableDatabase().delete(T_AD_CLICK, null, null);
    }
}
