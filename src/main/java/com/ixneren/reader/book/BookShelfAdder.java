package com.ixneren.reader.book;

import android.app.Activity;

import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.util.ShelfBookManager;
import com.ixneren.reader.ui.util.ShelfBookSyncManager;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.ShelfBook;
import com.ixneren.readerapi.utils.AppUtils;
import com.mianfeia.book.R;

/**
 * "Download" of an online book from the detail page or a web page: the book goes onto the shelf
 * and ShelfBookSyncManager saves it and starts the chapter download. open shows a book's detail
 * page (the reader's book info).
 */
public class BookShelfAdder {

    public static void add(Activity activity, ShelfBook book) {
        if (!AppUtils.isSdCardWritable()) {
            ToastUtil.show(R.string.txt_not_get_SDCard);
            return;
        }
        ShelfBookManager manager = ShelfBookManager.getInstance();
        if (!manager.isInShelf(book.getBookId())) {
            book.setLastReadTime(System.currentTimeMillis());
            manager.addBook(book);
        }
        ShelfBookSyncManager.getInstance().syncBook(book);
        ToastUtil.show(activity.getString(R.string.txt_added_bookshelf, book.getBookName()));
    }

    public static void open(Activity activity, ShelfBook book) {
        if (book != null && book.getBookType() != IBook.BookType.Type_Txt.ordinal()) {
            ReaderNavigator.openBookDetailById(activity, book.getBookId());
        }
    }
}
