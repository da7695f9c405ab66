// Stand-in for FBReader's org.geometerplus.fbreader.bookmodel.BookModel (reading engine): the open
// book with its bookmarks.
package org.geometerplus.fbreader.bookmodel;

import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.fbreader.library.ReadBook;

import java.util.List;

public final class BookModel {
    public final ReadBook Book;
    private final List<Bookmark> myBookmarks;

    public BookModel(ReadBook book, List<Bookmark> bookmarks) {
        Book = book;
        myBookmarks = bookmarks;
    }

    public List<Bookmark> getAllBookmarks() {
        return myBookmarks;
    }
}
