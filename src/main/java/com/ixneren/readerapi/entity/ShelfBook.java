package com.ixneren.readerapi.entity;

import java.io.Serializable;

/**
 * A book as the shelf stores it. Two shelf books are equal when their ids are.
 */
public class ShelfBook implements IBook, Serializable {
    private static final long serialVersionUID = 1L;

    private String bookId;
    private String bookName;
    private String authorName;
    private String bookImg;
    private int bookType;
    private long lastReadTime;
    private String groupId = "";
    private String firstChapter;
    private String lastChapter;
    private int markCharge;
    private int buyout;
    private int updateCount;

    public ShelfBook() {
    }

    public ShelfBook(long bookId) {
        this.bookId = String.valueOf(bookId);
    }

    /** Migu (咪咕) books carry the long numeric ids, nine digits or more; the app's own are shorter. */
    public static boolean isMiguBookId(String bookId) {
        return bookId != null && bookId.length() >= 9 && bookId.matches("\\d+");
    }

    public String getBookId() { return bookId; }
    public void setBookId(String bookId) { this.bookId = bookId; }
    public String getBookName() { return bookName; }
    public void setBookName(String bookName) { this.bookName = bookName; }
    public String getAuthorName() { return authorName; }
    public void setAuthorName(String authorName) { this.authorName = authorName; }
    /** The cover image URL. */
    public String getBookImg() { return bookImg; }
    public void setBookImgUrl(String bookImg) { this.bookImg = bookImg; }
    /** A {@link IBook.BookType} ordinal. */
    public int getBookType() { return bookType; }
    public void setBookType(int bookType) { this.bookType = bookType; }
    public void setCustomBookType(BookType type) { this.bookType = type.ordinal(); }
    public long getLastReadTime() { return lastReadTime; }
    public void setLastReadTime(long lastReadTime) { this.lastReadTime = lastReadTime; }
    /** "" when the book is in no group. */
    public String getGroupId() { return groupId == null ? "" : groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId == null ? "" : groupId; }
    public String getFirstChapter() { return firstChapter; }
    public void setFirstChapter(String firstChapter) { this.firstChapter = firstChapter; }
    public String getLastChapter() { return lastChapter; }
    public void setLastChapter(String lastChapter) { this.lastChapter = lastChapter; }
    /** 1 once the book is known to have charged (VIP) chapters. */
    public int getMarkCharge() { return markCharge; }
    public void setMarkCharge(int markCharge) { this.markCharge = markCharge; }
    /** 1 when the book is bought out. */
    public int getBuyout() { return buyout; }
    public void setBuyout(int buyout) { this.buyout = buyout; }
    /** Chapters added since the book was last read. */
    public int getUpdateCount() { return updateCount; }
    public void setUpdateCount(int updateCount) { this.updateCount = updateCount; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShelfBook)) return false;
        String other = ((ShelfBook) o).bookId;
        return bookId == null ? other == null : bookId.equals(other);
    }

    @Override
    public int hashCode() {
        return bookId == null ? 0 : bookId.hashCode();
    }

    @Override
    public String toString() {
        return "ShelfBook{" + bookId + ", " + bookName + ", group=" + groupId + "}";
    }
}
