package com.ixneren.readerapi.content;

import android.app.Activity;

import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.readerapi.entity.ShelfBook;

/**
 * Opens a book in the reader, at the given chapter (null or empty: where the reader resumes it).
 */
public final class BookOpener {

    private BookOpener() {
    }

    public static void open(Activity activity, ShelfBook book, String chapterId) {
        if (activity == null || book == null) {
            return;
        }
        ReaderNavigator.startReader(activity, book, chapterId);
    }
}
