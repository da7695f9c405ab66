package com.ixneren.readerapi.content;

/**
 * Progress of a book's download: progress chapters done out of max.
 */
public class DownloadState {
    private final String bookId;
    private int progress;
    private int max;

    public DownloadState(String bookId, int max) {
        this.bookId = bookId;
        this.max = max;
    }

    public String getBookId() { return bookId; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public int getMax() { return max; }
    public void setMax(int max) { this.max = max; }
}
