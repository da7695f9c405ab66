// Stand-in for the reading engine's BasicChapterReader: a book's chapter list and the text of the
// chapter being read. Subclasses load chapters and texts (on a worker thread; they may block).
package org.geometerplus.fbreader.formats;

import com.ixneren.readerapi.entity.Chapter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BasicChapterReader {
    private volatile List<Chapter> myChapters;
    private final Map<String, String> myTexts = Collections.synchronizedMap(new HashMap<String, String>());
    private Chapter myReadingChapter;

    protected abstract List<Chapter> loadChapters() throws IOException;

    protected abstract String loadText(Chapter chapter) throws IOException;

    public Chapter getReadingChapter() {
        return myReadingChapter;
    }

    public void setReadingChapter(Chapter chapter) {
        myReadingChapter = chapter;
    }

    /** The chapters in reading order, each linked to the next; empty until loaded. */
    public List<Chapter> getChapters() {
        final List<Chapter> chapters = myChapters;
        return chapters == null ? Collections.<Chapter>emptyList() : chapters;
    }

    /** Loads the chapter list if needed and returns the chapter with this id (the first one if none). */
    public Chapter findChapter(String chapterId) throws IOException {
        if (myChapters == null || myChapters.isEmpty()) {
            final List<Chapter> chapters = loadChapters();
            for (int i = 0; i + 1 < chapters.size(); ++i) {
                chapters.get(i).setNextChapter(chapters.get(i + 1));
            }
            myChapters = chapters;
        }
        if (myChapters.isEmpty()) {
            throw new IOException("no chapters");
        }
        for (Chapter chapter : myChapters) {
            if (chapter.getId() != null && chapter.getId().equals(chapterId)) {
                return chapter;
            }
        }
        return myChapters.get(0);
    }

    public Chapter getPreviousChapter(Chapter chapter) {
        final List<Chapter> chapters = getChapters();
        final int index = chapters.indexOf(chapter);
        return index > 0 ? chapters.get(index - 1) : null;
    }

    /** The chapter's text without its heading (shown as the title), loaded once and kept until clearTexts. */
    public String getText(Chapter chapter) throws IOException {
        String text = myTexts.get(chapter.getId());
        if (text == null) {
            text = loadText(chapter).trim();
            if (text.startsWith(chapter.getName())) {
                text = text.substring(chapter.getName().length()).trim();
            }
            myTexts.put(chapter.getId(), text);
        }
        return text;
    }

    public String getCachedText(Chapter chapter) {
        return chapter == null ? null : myTexts.get(chapter.getId());
    }

    public void clearTexts() {
        myTexts.clear();
    }

    protected static byte[] readBytes(File file) throws IOException {
        final byte[] bytes = new byte[(int) file.length()];
        final DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        return bytes;
    }
}
