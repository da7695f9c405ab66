/*
 * Carries a book id and name, plus the chapters to fetch, to ChapterDownloadManager as a
 * serialized Intent extra. The chapter list is serialized along with the task.
 */
package com.ixneren.readerapi.content;

import com.ixneren.readerapi.entity.Chapter;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A book whose chapters are to be downloaded (Intent extra of ChapterDownloadManager).
 */
public class DownloadTask implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String bookId;
    private final String bookName;
    private ArrayList<Chapter> needDownloadChapters = new ArrayList<>();

    public DownloadTask(String bookId, String bookName) {
        this.bookId = bookId;
        this.bookName = bookName;
    }

    public String getBookId() { return bookId; }
    public String getBookName() { return bookName; }
    public ArrayList<Chapter> getNeedDownloadChapters() { return needDownloadChapters; }

    public void setNeedDownloadChapters(ArrayList<Chapter> chapters) {
        // A null list becomes an empty one. An empty list is how download knows to take the whole
        // catalogue.
        this.needDownloadChapters = chapters == null ? new ArrayList<Chapter>() : chapters;
    }
}
