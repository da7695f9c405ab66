package com.ixneren.readerapi.entity;

import org.geometerplus.fbreader.library.Bookmark;

import java.io.Serializable;

/**
 * What the reader is asked to open (Intent extra "ChapterIntent"): the shelf book, the chapter
 * and where the request came from. The book id and name come from the shelf book.
 */
public class ReadIntent implements Serializable {
    private static final long serialVersionUID = 1L;

    public SOURCE_TYPE sourceType = SOURCE_TYPE.ST_BOOKINTRODUCTION;
    private ShelfBook shelfBook;
    private String chapterId;
    private String chapterName;
    private boolean mDumpToMiGuPay;
    private Bookmark startPosition;

    public SOURCE_TYPE getSourceType() { return sourceType; }
    public void setSourceType(SOURCE_TYPE sourceType) { this.sourceType = sourceType; }
    public ShelfBook getShelfBook() { return shelfBook; }
    public void setShelfBook(ShelfBook shelfBook) { this.shelfBook = shelfBook; }
    public String getChapterId() { return chapterId; }
    public void setChapterId(String chapterId) { this.chapterId = chapterId; }
    public String getChapterName() { return chapterName; }
    public void setChapterName(String chapterName) { this.chapterName = chapterName; }
    /** true when the reader should show the Migu pay page for the chapter. */
    public boolean ismDumpToMiGuPay() { return mDumpToMiGuPay; }
    public void setmDumpToMiGuPay(boolean dump) { this.mDumpToMiGuPay = dump; }
    /** A bookmark to open at instead of the stored position; null for none. */
    public Bookmark getStartPosition() { return startPosition; }
    public void setStartPosition(Bookmark startPosition) { this.startPosition = startPosition; }

    public String getBookId() {
        return shelfBook == null ? null : shelfBook.getBookId();
    }

    public String getBookName() {
        return shelfBook == null ? null : shelfBook.getBookName();
    }

    @Override
    public String toString() {
        return "ReadIntent{" + sourceType + ", " + shelfBook + ", chapter=" + chapterId + "}";
    }
}
