package com.ixneren.readerapi.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.entity.ShelfBook;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored books. A stored book is either on the shelf or kept off it (on_shelf 0) with its
 * data, e.g. a book being read that was never added.
 */
public class ShelfBookDao {
    private final CacheDatabase helper;

    ShelfBookDao(CacheDatabase helper) {
        this.helper = helper;
    }

    /** The book is stored, on the shelf or not. */
    public boolean hasBook(String bookId) {
        return count("book_id=?", bookId) > 0;
    }

    public boolean isInShelf(String bookId) {
        return count("book_id=? AND on_shelf=1", bookId) > 0;
    }

    /** The book is on the shelf in the recommend group. */
    public boolean isRecommendBook(String bookId) {
        return count("book_id=? AND on_shelf=1 AND group_id=?", bookId, GlobalConstants.RECOMMEND_GROUP_ID) > 0;
    }

    /** The stored book is in a group. */
    public boolean hasGroup(String bookId) {
        return count("book_id=? AND group_id<>''", bookId) > 0;
    }

    /** The stored book, on the shelf or not; null when unknown. */
    public ShelfBook getBook(String bookId) {
        List<ShelfBook> list = query("book_id=?", new String[]{bookId});
        return list.isEmpty() ? null : list.get(0);
    }

    /** The books on the shelf, most recently read first. */
    public List<ShelfBook> getShelfBooks() {
        return query("on_shelf=1", null);
    }

    /** The books on the shelf in a group, most recently read first. */
    public List<ShelfBook> getGroupBooks(String groupId) {
        return query("on_shelf=1 AND group_id=?", new String[]{groupId == null ? "" : groupId});
    }

    /** Puts the book on the shelf, replacing what was stored of it. */
    public void insert(ShelfBook book) {
        save(book, true);
    }

    /** Stores the book with all its fields, on the shelf or kept off it. */
    public void save(ShelfBook book, boolean onShelf) {
        ContentValues cv = values(book);
        cv.put("on_shelf", onShelf ? 1 : 0);
        helper.getWritableDatabase().insertWithOnConflict(CacheDatabase.T_BOOK, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Writes the fields of a stored book; its on-shelf flag stays. */
    public void updateBook(ShelfBook book) {
        helper.getWritableDatabase().update(CacheDatabase.T_BOOK, values(book), "book_id=?", new String[]{book.getBookId()});
    }

    /** Stamps when the book was last read, leaving its other fields as stored. */
    public void setLastReadTime(String bookId, long time) {
        ContentValues cv = new ContentValues();
        cv.put("last_read_time", time);
        helper.getWritableDatabase().update(CacheDatabase.T_BOOK, cv, "book_id=?", new String[]{bookId});
    }

    public void delete(String bookId) {
        helper.getWritableDatabase().delete(CacheDatabase.T_BOOK, "book_id=?", new String[]{bookId});
    }

    private ContentValues values(ShelfBook b) {
        ContentValues cv = new ContentValues();
        cv.put("book_id", b.getBookId());
        cv.put("book_name", b.getBookName());
        cv.put("author_name", b.getAuthorName());
        cv.put("book_img", b.getBookImg());
        cv.put("book_type", b.getBookType());
        cv.put("last_read_time", b.getLastReadTime());
        cv.put("group_id", b.getGroupId());
        cv.put("first_chapter", b.getFirstChapter());
        cv.put("last_chapter", b.getLastChapter());
        cv.put("mark_charge", b.getMarkCharge());
        cv.put("buyout", b.getBuyout());
        cv.put("update_count", b.getUpdateCount());
        return cv;
    }

    private List<ShelfBook> query(String where, String[] args) {
        List<ShelfBook> list = new ArrayList<>();
        Cursor c = helper.getReadableDatabase().query(CacheDatabase.T_BOOK, null, where, args, null, null, "last_read_time DESC");
        try {
            while (c.moveToNext()) {
                ShelfBook b = new ShelfBook();
                b.setBookId(c.getString(c.getColumnIndexOrThrow("book_id")));
                b.setBookName(c.getString(c.getColumnIndexOrThrow("book_name")));
                b.setAuthorName(c.getString(c.getColumnIndexOrThrow("author_name")));
                b.setBookImgUrl(c.getString(c.getColumnIndexOrThrow("book_img")));
                b.setBookType(c.getInt(c.getColumnIndexOrThrow("book_type")));
                b.setLastReadTime(c.getLong(c.getColumnIndexOrThrow("last_read_time")));
                b.setGroupId(c.getString(c.getColumnIndexOrThrow("group_id")));
                b.setFirstChapter(c.getString(c.getColumnIndexOrThrow("first_chapter")));
                b.setLastChapter(c.getString(c.getColumnIndexOrThrow("last_chapter")));
                b.setMarkCharge(c.getInt(c.getColumnIndexOrThrow("mark_charge")));
                b.setBuyout(c.getInt(c.getColumnIndexOrThrow("buyout")));
                b.setUpdateCount(c.getInt(c.getColumnIndexOrThrow("update_count")));
                list.add(b);
            }
        } finally {
            c.close();
        }
        return list;
    }

    private int count(String where, String... args) {
        Cursor c = helper.getReadableDatabase().query(CacheDatabase.T_BOOK, new String[]{"COUNT(*)"}, where, args, null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
