/*
 * Reads and writes rows of CacheDatabase's group table. The private query maps each matching row,
 * ordered by create_time, into a ShelfBookGroup whose books list is left empty. getGroups returns
 * all of those, while getGroup fills in the books afterwards through the shelf-book DAO.
 * insertGroup writes the four columns with replace-on-conflict. Every cursor is closed in a
 * finally block, so a failed column lookup does not leave it open.
 */
package com.ixneren.readerapi.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixneren.readerapi.entity.ShelfBookGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The shelf groups. A group's books are the shelf books whose group_id names it.
 */
public class ShelfBookGroupDao {
    private final CacheDatabase helper;

    ShelfBookGroupDao(CacheDatabase helper) {
        this.helper = helper;
    }

    /**
     * Fetches only the group_id column; moveToFirst is true as soon as one matching row exists.
     */
    public boolean hasGroup(String groupId) {
        Cursor c = helper.getReadableDatabase().query(CacheDatabase.T_GROUP, new String[]{"group_id"}, "group_id=?",
                new String[]{groupId}, null, null, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** The group with its books filled in; null when unknown. */
    public ShelfBookGroup getGroup(String groupId) {
        List<ShelfBookGroup> list = query("group_id=?", new String[]{groupId});
        if (list.isEmpty()) {
            return null;
        }
        // If several rows matched, the first in create_time order is used.
        ShelfBookGroup group = list.get(0);
        // The books come from a second query through the static shelf-book DAO, not a join, so the
        // group row and its books are read separately.
        group.setBooks(CacheDatabase.getShelfBookDao().getGroupBooks(groupId));
        return group;
    }

    /** Every group, without its books. */
    public List<ShelfBookGroup> getGroups() {
        return query(null, null);
    }

    /** Adds the group, or replaces the one with the same id. */
    public void insertGroup(ShelfBookGroup group) {
        ContentValues cv = new ContentValues();
        cv.put("group_id", group.getGroupId());
        cv.put("group_name", group.getGroupName());
        cv.put("create_time", group.getGroupCreateTime());
        cv.put("last_read_time", group.getLastReadTime());
        // CONFLICT_REPLACE deletes a row that breaks one of the table's uniqueness constraints and
        // inserts this one, so any column not put here is not carried over from the old row.
        helper.getWritableDatabase().insertWithOnConflict(CacheDatabase.T_GROUP, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * With where and args both null every row is selected; rows are sorted ascending by
     * create_time, and getColumnIndexOrThrow throws if a column is missing.
     */
    private List<ShelfBookGroup> query(String where, String[] args) {
        List<ShelfBookGroup> list = new ArrayList<>();
        Cursor c = helper.getReadableDatabase().query(CacheDatabase.T_GROUP, null, where, args, null, null, "create_time");
        try {
            while (c.moveToNext()) {
                ShelfBookGroup g = new ShelfBookGroup();
                g.setGroupId(c.getString(c.getColumnIndexOrThrow("group_id")));
                g.setGroupName(c.getString(c.getColumnIndexOrThrow("group_name")));
                g.setGroupCreateTime(c.getLong(c.getColumnIndexOrThrow("create_time")));
                g.setLastReadTime(c.getLong(c.getColumnIndexOrThrow("last_read_time")));
                list.add(g);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
