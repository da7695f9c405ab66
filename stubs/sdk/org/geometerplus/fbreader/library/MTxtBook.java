// Stand-in for the reading engine's MTxtBook: a local TXT book; its id is the file's path.
package org.geometerplus.fbreader.library;

import org.geometerplus.fbreader.formats.IChapterReadBook;
import org.geometerplus.fbreader.formats.txt.MTxtReader;
import org.geometerplus.zlibrary.core.filesystem.ZLTxtFile;

public final class MTxtBook extends ReadBook implements IChapterReadBook {
    private final MTxtReader myReader;

    public MTxtBook(ZLTxtFile file) {
        super(file);
        myReader = new MTxtReader(file.getBookId());
    }

    @Override
    public MTxtReader getReader() {
        return myReader;
    }
}
