package com.ixneren.readerapi.entity;

import java.io.Serializable;

/**
 * One chapter of a book. The link to the next chapter is not serialized, so a chapter list
 * can travel in an Intent without carrying the whole chain.
 */
public class Chapter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String bookId;
    private boolean vipChapter;
    private transient Chapter nextChapter;

    public Chapter() {
    }

    public Chapter(String bookId, String id, String name) {
        this.bookId = bookId;
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getBookId() { return bookId; }
    public void setBookId(String bookId) { this.bookId = bookId; }
    public boolean isVipChapter() { return vipChapter; }
    public void setVipChapter(boolean vipChapter) { this.vipChapter = vipChapter; }
    /** null for the book's last chapter. */
    public Chapter getNextChapter() { return nextChapter; }
    public void setNextChapter(Chapter nextChapter) { this.nextChapter = nextChapter; }

    @Override
    public String toString() {
        return "Chapter{" + bookId + "/" + id + " " + name + "}";
    }
}
