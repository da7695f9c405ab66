package com.ixneren.readerapi.content;

/**
 * Progress of a book's download: process chapters done out of max.
 */
public class DownloadState {
    private final String bookId;
    private int process;
    private int max;

    public DownloadState(String bookId, int max) {
        this.bookId = bookId;
        this.max = max;
    }

    public String getBookId() { return bookId; }
    public int getProcess() { return process; }
    public void setProcess(int process) { this.process = process; }
    public int getMax() { return max; }
    public void setMax(int max) { this.max = max; }
}
