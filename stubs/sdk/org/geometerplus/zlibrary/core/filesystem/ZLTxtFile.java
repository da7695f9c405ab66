// Stand-in for the reading engine's ZLTxtFile: a local TXT book to open at a chapter, a bookmark or
// its stored reading place.
package org.geometerplus.zlibrary.core.filesystem;

import org.geometerplus.fbreader.library.Bookmark;

public class ZLTxtFile extends ZLFile {
    private final String myBookId;
    private final String myBookName;
    private String myChapterId;
    private String myChapterName;
    private boolean myUsingStoredPosition;
    private Bookmark myBookMark;

    public ZLTxtFile(String bookId, String bookName, String chapterId) {
        myBookId = bookId;
        myBookName = bookName;
        myChapterId = chapterId;
    }

    public String getBookId() {
        return myBookId;
    }

    public String getBookName() {
        return myBookName;
    }

    public String getChapterId() {
        return myChapterId;
    }

    public void setChapterId(String chapterId) {
        myChapterId = chapterId;
    }

    public String getChapterName() {
        return myChapterName;
    }

    public void setChapterName(String chapterName) {
        myChapterName = chapterName;
    }

    public boolean isUsingStoredPosition() {
        return myUsingStoredPosition;
    }

    public void setUsingStoredPosition(boolean usingStoredPosition) {
        myUsingStoredPosition = usingStoredPosition;
    }

    public Bookmark getBookMark() {
        return myBookMark;
    }

    public void setBookMark(Bookmark bookMark) {
        myBookMark = bookMark;
    }
}
