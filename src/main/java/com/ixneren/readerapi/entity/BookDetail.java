/*
 * A Parcelable value carrying the fields a book is displayed with. The Parcel constructor reads
 * the twelve values in exactly the order writeToParcel writes them, and CREATOR rebuilds instances
 * through that constructor. isFinished derives the finished flag from the stored status text,
 * which has no getter of its own.
 */
package com.ixneren.readerapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A book as the detail page, search and the boards show it. Subclasses that add fields override
 * writeToParcel and read them in their own Parcel constructor.
 */
public class BookDetail implements Parcelable {
    /** The status text the server gives a finished book. */
    public static final String STATUS_FINISHED = "完结";

    private String bookId;
    private String bookName;
    private String authorName;
    private String coverUrl;
    private String bookStatus;
    private String categoryName;
    private int categoryColor;
    private String introduction;
    private String updateDate;
    private String wordCount;
    private int viewType;
    private int position;

    public BookDetail() {
    }

    /**
     * Reads must match writeToParcel value for value: strings and ints are interleaved, so a field
     * added in one place but not at the same spot in the other shifts every later value into the
     * wrong field. The constructor is protected so a subclass can call super(in) before reading
     * its own values.
     */
    protected BookDetail(Parcel in) {
        bookId = in.readString();
        bookName = in.readString();
        authorName = in.readString();
        coverUrl = in.readString();
        bookStatus = in.readString();
        categoryName = in.readString();
        categoryColor = in.readInt();
        introduction = in.readString();
        updateDate = in.readString();
        wordCount = in.readString();
        viewType = in.readInt();
        position = in.readInt();
    }

    /**
     * This order is the parcel layout the Parcel constructor reads back; changing it without
     * changing the constructor corrupts every unparcelled copy.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bookId);
        dest.writeString(bookName);
        dest.writeString(authorName);
        dest.writeString(coverUrl);
        dest.writeString(bookStatus);
        dest.writeString(categoryName);
        dest.writeInt(categoryColor);
        dest.writeString(introduction);
        dest.writeString(updateDate);
        dest.writeString(wordCount);
        dest.writeInt(viewType);
        dest.writeInt(position);
    }

    /**
     * Zero because none of the written values is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * createFromParcel always constructs a plain BookDetail, so a subclass needs a CREATOR of its
     * own to come back from a parcel as itself.
     */
    public static final Creator<BookDetail> CREATOR = new Creator<BookDetail>() {
        @Override
        public BookDetail createFromParcel(Parcel in) {
            return new BookDetail(in);
        }

        @Override
        public BookDetail[] newArray(int size) {
            return new BookDetail[size];
        }
    };

    public String getBookId() { return bookId; }
    public void setBookId(String bookId) { this.bookId = bookId; }
    public String getBookName() { return bookName; }
    public void setBookName(String bookName) { this.bookName = bookName; }
    public String getAuthorName() { return authorName; }
    public void setAuthorName(String authorName) { this.authorName = authorName; }
    public String getCoverUrl() { return coverUrl; }
    public void setCoverUrl(String coverUrl) { this.coverUrl = coverUrl; }
    public void setBookStatus(String bookStatus) { this.bookStatus = bookStatus; }
    /**
     * The status is trimmed before the comparison, so STATUS_FINISHED with surrounding spaces or a
     * trailing newline still counts as finished; null or any other text counts as not finished.
     */
    public boolean isFinished() { return bookStatus != null && bookStatus.trim().equals(STATUS_FINISHED); }
    public String getCategoryName() { return categoryName; }
    public void setCategoryName(String categoryName) { this.categoryName = categoryName; }
    public int getCategoryColor() { return categoryColor; }
    public void setCategoryColor(int categoryColor) { this.categoryColor = categoryColor; }
    public String getIntroduction() { return introduction; }
    public void setIntroduction(String introduction) { this.introduction = introduction; }
    public String getUpdateDate() { return updateDate; }
    public void setUpdateDate(String updateDate) { this.updateDate = updateDate; }
    public String getWordCount() { return wordCount; }
    public void setWordCount(String wordCount) { this.wordCount = wordCount; }
    /** The list row type a detail or search list shows this book with. */
    public int getViewType() { return viewType; }
    public void setViewType(int viewType) { this.viewType = viewType; }
    /** The book's place in its list or row. */
    public int getPosition() { return position; }
    public void setPosition(int position) { this.position = position; }
}
