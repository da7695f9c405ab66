// Stand-in for FBReader's org.geometerplus.zlibrary.core.filesystem.ZLFile (reading engine): a book
// file the engine opens, here with the app's shelf entry attached.
package org.geometerplus.zlibrary.core.filesystem;

import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.ShelfBook;

import java.io.File;

public abstract class ZLFile {
    private ShelfBook myShelfBook;

    /** A TXT file on storage, opened as a local book whose id is its path; null if it is missing. */
    public static ZLFile createFileByPath(String path) {
        final File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        final ShelfBook book = new ShelfBook();
        book.setBookId(path);
        book.setBookName(file.getName().replaceFirst("\\.[^.]*$", ""));
        book.setBookType(IBook.BookType.Type_Txt.ordinal());
        final ZLTxtFile txtFile = new ZLTxtFile(path, book.getBookName(), "");
        txtFile.setShelfBook(book);
        txtFile.setUsingStoredPosition(true);
        return txtFile;
    }

    public ShelfBook getShelfBook() {
        return myShelfBook;
    }

    public void setShelfBook(ShelfBook shelfBook) {
        myShelfBook = shelfBook;
    }
}
