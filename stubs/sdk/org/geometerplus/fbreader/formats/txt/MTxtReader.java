// Stand-in for the reading engine's MTxtReader: a local TXT file split into chapters at the
// headings the app's FileCache finds; a chapter's id is its character offset in the text.
package org.geometerplus.fbreader.formats.txt;

import com.ixneren.reader.ui.view.FileCache;
import com.ixneren.readerapi.entity.Chapter;

import org.geometerplus.fbreader.formats.BasicChapterReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MTxtReader extends BasicChapterReader {
    private final String myPath;
    private String myCharset;
    private String myContent;

    /** The book's id is its path. */
    public MTxtReader(String path) {
        myPath = path;
    }

    private synchronized String content() throws IOException {
        if (myContent == null) {
            myCharset = FileCache.normalizeCharset(FileCache.detectCharset(myPath));
            myContent = new String(readBytes(new File(myPath)), myCharset);
        }
        return myContent;
    }

    @Override
    protected List<Chapter> loadChapters() throws IOException {
        final String content = content();
        final List<Chapter> chapters = new ArrayList<Chapter>();
        for (String entry : FileCache.findChapters(myPath, myCharset)) {
            final int comma = entry.lastIndexOf(',');
            final int offset = Integer.parseInt(entry.substring(comma + 1));
            // Text before the first heading becomes a preface chapter.
            if (chapters.isEmpty() && content.substring(0, Math.min(offset, content.length())).trim().length() > 0) {
                chapters.add(new Chapter(myPath, "0", "序"));
            }
            chapters.add(new Chapter(myPath, String.valueOf(offset), entry.substring(0, comma).trim().split("\\s*\n")[0]));
        }
        if (chapters.isEmpty()) {
            chapters.add(new Chapter(myPath, "0", new File(myPath).getName().replaceFirst("\\.[^.]*$", "")));
        }
        return chapters;
    }

    @Override
    protected String loadText(Chapter chapter) throws IOException {
        final String content = content();
        final int start = Math.min(Integer.parseInt(chapter.getId()), content.length());
        final Chapter next = chapter.getNextChapter();
        final int end = next == null ? content.length() : Math.min(Integer.parseInt(next.getId()), content.length());
        return content.substring(start, Math.max(start, end));
    }
}
