package com.ixneren.reader.util;

import android.app.Activity;
import android.content.Intent;

import com.ixneren.reader.ui.util.ShelfBookManager;
import com.ixneren.readerapi.content.ChapterDownloadManager;
import com.ixneren.readerapi.content.DownloadTask;
import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.ShelfBook;

/**
 * The shelf's "download this book": a book not yet on the shelf is put there, then
 * ChapterDownloadManager fetches its whole catalogue. Progress reaches the shelf as MessageCenter
 * messages and through ChapterDownloadManager.getDownloadState.
 */
public class BookDownloadHelper {
    private Activity activity;
    private ShelfBookManager shelfBookManager;

    /** shelf is the screen that shows the progress; it hears it through MessageCenter. */
    public BookDownloadHelper(Activity activity, ShelfBookManager shelfBookManager, ShelfBookManager.ShelfBookCallback shelf) {
        this.activity = activity;
        this.shelfBookManager = shelfBookManager;
    }

    /**
     * False when nothing starts: a local TXT book (nothing to fetch), a book already being
     * downloaded, or a released helper.
     */
    public boolean download(ShelfBook book) {
        if (activity == null || book == null || book.getBookType() == IBook.BookType.Type_Txt.ordinal()
                || ChapterDownloadManager.getDownloadState(book.getBookId()) != null) {
            return false;
        }
        if (!shelfBookManager.isInShelf(book.getBookId())) {
            book.setLastReadTime(System.currentTimeMillis());
            shelfBookManager.addBook(book);
        }
        Intent intent = new Intent(activity, ChapterDownloadManager.class);
        intent.putExtra(ChapterDownloadManager.EXTRA_ACTION, ChapterDownloadManager.ACTION_DOWNLOAD);
        intent.putExtra(ChapterDownloadManager.EXTRA_TASK, new DownloadTask(book.getBookId(), book.getBookName()));
        activity.startService(intent);
        return true;
    }

    public void release() {
        activity = null;
    }
}
