// Stand-in for the reading engine's MTxtNovelReader: an online book's chapters from the app's
// catalogue (VolumeManager) and chapter files (ChapterDownloadManager fetches a missing one from
// the server into its ContentPaths file). A MiGu book's chapter that the server does not give out
// is one to buy on the MiGu pay page (isToBuy).
package org.geometerplus.fbreader.formats.m17k;

import com.ixneren.reader.util.VolumeManager;
import com.ixneren.readerapi.content.ChapterDownloadManager;
import com.ixneren.readerapi.content.ContentPaths;
import com.ixneren.readerapi.entity.Chapter;
import com.ixneren.readerapi.entity.ShelfBook;
import com.ixneren.readerapi.entity.Volume;

import org.geometerplus.fbreader.formats.BasicChapterReader;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MTxtNovelReader extends BasicChapterReader {
    private final String myBookId;
    private final Set<String> myToBuy = Collections.synchronizedSet(new HashSet<String>());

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
                if (ShelfBook.isMiguBookId(myBookId)) {
                    myToBuy.add(chapter.getId());
                    return "本章需购买后阅读。";
                }
                return "本章为VIP章节，开通VIP后即可阅读。";
            }
            throw new IOException("no text for " + chapter);
        }
        return new String(readBytes(ContentPaths.getChapterFile(myBookId, chapter.getId())), "UTF-8");
    }

    public boolean isToBuy(Chapter chapter) {
        return myToBuy.contains(chapter.getId());
    }
}
