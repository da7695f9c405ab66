// Stand-in for the reading engine's M17kPlainTxtBook: an online book read chapter by chapter.
package org.geometerplus.fbreader.library;

import com.ixneren.readerapi.entity.ShelfBook;

import org.geometerplus.fbreader.formats.IChapterReadBook;
import org.geometerplus.fbreader.formats.m17k.MTxtNovelReader;
import org.geometerplus.zlibrary.core.filesystem.ZL17KPlainTxtFile;

public final class M17kPlainTxtBook extends ReadBook implements IChapterReadBook {
    private final MTxtNovelReader myReader;

    public M17kPlainTxtBook(ZL17KPlainTxtFile file) {
        super(file);
        myReader = new MTxtNovelReader(file.getBookId());
    }

    @Override
    public MTxtNovelReader getReader() {
        return myReader;
    }

    public ShelfBook getShelfBook() {
        return File.getShelfBook();
    }
}
