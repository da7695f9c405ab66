// Stand-in for the reading engine's ZL17KPlainTxtFile: an online book read chapter by chapter from
// the server's plain-text chapters.
package org.geometerplus.zlibrary.core.filesystem;

public class ZL17KPlainTxtFile extends ZLTxtFile {
    public ZL17KPlainTxtFile(String bookId, String bookName, String chapterId) {
        super(bookId, bookName, chapterId);
    }
}
