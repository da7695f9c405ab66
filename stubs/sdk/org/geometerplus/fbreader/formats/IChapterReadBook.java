// Stand-in for the reading engine's IChapterReadBook: a book read chapter by chapter.
package org.geometerplus.fbreader.formats;

public interface IChapterReadBook {
    BasicChapterReader getReader();
}
