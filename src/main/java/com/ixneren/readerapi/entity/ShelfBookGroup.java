/*
 * A Serializable shelf-grid item naming a group. Both the initial value and setBooks keep the
 * books list non-null, so getBooks can be iterated without a null check.
 */
package com.ixneren.readerapi.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named group of shelf books, shown as one tile with a composite cover.
 */
public class ShelfBookGroup implements IBook, Serializable {
    private static final long serialVersionUID = 1L;

    private String groupId;
    private String groupName;
    private long groupCreateTime;
    private long lastReadTime;
    /**
     * Starts empty and is handed out by reference, so adding to getBooks() changes this group's
     * own list.
     */
    private List<ShelfBook> books = new ArrayList<>();

    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    public long getGroupCreateTime() { return groupCreateTime; }
    public void setGroupCreateTime(long groupCreateTime) { this.groupCreateTime = groupCreateTime; }
    public long getLastReadTime() { return lastReadTime; }
    public void setLastReadTime(long lastReadTime) { this.lastReadTime = lastReadTime; }
    /** The group's books, most recently read first. */
    public List<ShelfBook> getBooks() { return books; }
    /**
     * null is replaced by a fresh empty list; any other list is kept as given, not copied.
     */
    public void setBooks(List<ShelfBook> books) { this.books = books == null ? new ArrayList<ShelfBook>() : books; }
}
