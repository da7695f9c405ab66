// Stand-in for the reading engine's ReadBook: a book opened from a file, with its title and
// language.
package org.geometerplus.fbreader.library;

import com.ixneren.readerapi.db.CacheDatabase;
import com.ixneren.readerapi.entity.ShelfBook;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;

public abstract class ReadBook {
    public final ZLFile File;

    protected ReadBook(ZLFile file) {
        File = file;
    }

    /** Takes the shelf's stored copy of the book's data, when the book is on the shelf. */
    public void reloadInfoFromDatabase() {
        final ShelfBook book = File.getShelfBook();
        if (book != null) {
            final ShelfBook stored = CacheDatabase.getShelfBookDao().getBook(book.getBookId());
            if (stored != null) {
                File.setShelfBook(stored);
            }
        }
    }

    /** The books here are Chinese. */
    public String getLanguage() {
        return "zh";
    }
}
