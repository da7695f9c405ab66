// Stand-in for the reading engine's MTxtNovelReader: an online book's chapters from the app's
// catalogue (VolumeManager) and chapter files (ChapterDownloadManager fetches a missing one from
// the server into its ContentPaths file).
package org.geometerplus.fbreader.formats.m17k;

import com.ixneren.reader.util.VolumeManager;
import com.ixneren.readerapi.content.ChapterDownloadManager;
import com.ixneren.readerapi.content.ContentPaths;
import com.ixneren.readerapi.entity.Chapter;
import com.ixneren.readerapi.entity.Volume;

import org.geometerplus.fbreader.formats.BasicChapterReader;

import java.io.IOException;
import java.util.List;

public class MTxtNovelReader extends BasicChapterReader {
    private final String myBookId;

    public MTxtNovelReader(String bookId) {
        myBookId = bookId;
    }

    @Override
    protected List<Chapter> loadChapters() throws IOException {
        final List<Volume> volumes = VolumeManager.getInstance().getVolumes(myBookId);
        if (volumes == null) {
            throw new IOException("no catalogue for " + myBookId);
        }
        return VolumeManager.allChapters(volumes);
    }

    /** A VIP chapter the server does not give out shows its notice instead of its text. */
    @Override
    protected String loadText(Chapter chapter) throws IOException {
        if (!ChapterDownloadManager.downloadChapter(myBookId, chapter.getId())) {
            if (chapter.isVipChapter()) {
                return "本章为VIP章节，开通VIP后即可阅读。";
            }
            throw new IOException("no text for " + chapter);
        }
        return new String(readBytes(ContentPaths.getChapterFile(myBookId, chapter.getId())), "UTF-8");
    }
}
