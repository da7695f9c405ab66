// Stand-in for FBReader's org.geometerplus.fbreader.library.Bookmark (reading engine): a bookmark on
// a chapter of a book; its tag is the chapter id.
package org.geometerplus.fbreader.library;

import java.io.Serializable;

/**
 * This Bookmark holds a chapter id where FBReader's Bookmark, which extends ZLTextFixedPosition,
 * holds a paragraph, element and character position, so here a bookmark marks a whole chapter.
 */
public final class Bookmark implements Serializable {
    private static final long serialVersionUID = 1L;
    private long myId = -1;
    private final String myBookId;
    private final String myChapterId;
    private final String myChapterName;
    private final String myText;
    private final long myCreationTime;

    public Bookmark(String bookId, String chapterId, String chapterName, String text, long creationTime) {
        myBookId = bookId;
        myChapterId = chapterId;
        myChapterName = chapterName;
        myText = text;
        myCreationTime = creationTime;
    }

    public long getId() {
        return myId;
    }

    public void setId(long id) {
        myId = id;
    }

    public String getBookId() {
        return myBookId;
    }

    public String getTag() {
        return myChapterId;
    }

    public String getChapterName() {
        return myChapterName;
    }

    public String getText() {
        return myText;
    }

    public long getCreationTime() {
        return myCreationTime;
    }

    /** Stored bookmarks are equal when their ids are. */
    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof Bookmark && myId >= 0 && ((Bookmark) o).myId == myId;
    }

    @Override
    public int hashCode() {
        return (int) myId;
    }
}
