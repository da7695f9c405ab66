// Stand-in for FBReader's org.geometerplus.fbreader.fbreader.FBView (reading engine): the reading
// place. A page here is a whole chapter; chapters load on a worker thread and each change is told
// to the reading screen (toEnd: the chapter was entered backwards, from its end); reaching a MiGu
// chapter to buy opens its pay page through the screen.
package org.geometerplus.fbreader.fbreader;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixneren.readerapi.comment.CommentManager;
import com.ixneren.readerapi.comment.bean.CommentItem;
import com.ixneren.readerapi.entity.Chapter;

import org.geometerplus.android.fbreader.SQLiteBooksDatabase;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.formats.BasicChapterReader;
import org.geometerplus.fbreader.formats.IChapterReadBook;
import org.geometerplus.fbreader.formats.m17k.MTxtNovelReader;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.fbreader.library.M17kPlainTxtBook;
import org.geometerplus.zlibrary.core.filesystem.ZLTxtFile;
import org.geometerplus.zlibrary.core.view.ZLView;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class FBView extends ZLView {
    private static final ExecutorService ourLoader = Executors.newSingleThreadExecutor();
    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private final FBReaderApp myApp;
    private boolean myForceHideBookMark;
    private boolean myLoading;
    private boolean myFailed;
    private int myRequest;
    private Future<?> myPrefetch;
    private String myPreviousChapterId;

    FBView(FBReaderApp app) {
        myApp = app;
    }

    private BasicChapterReader reader() {
        final BookModel model = myApp.Model;
        return model == null ? null : ((IChapterReadBook) model.Book).getReader();
    }

    private Chapter readingChapter() {
        final BasicChapterReader reader = reader();
        return reader == null ? null : reader.getReadingChapter();
    }

    public void setForceHideBookMark(boolean hide) {
        myForceHideBookMark = hide;
    }

    /** Whether the page shows its bookmark corner. */
    public boolean isBookMarkShown() {
        return !myForceHideBookMark && !getBookmarksInCurPage().isEmpty();
    }

    public String getTitle() {
        final Chapter chapter = readingChapter();
        return myLoading ? "正在加载…" : myFailed ? "章节加载失败" : chapter == null ? "" : chapter.getName();
    }

    public String getText() {
        final BasicChapterReader reader = reader();
        final String text = reader == null || myLoading || myFailed ? null : reader.getCachedText(reader.getReadingChapter());
        return text == null ? "" : text;
    }

    /** The readers' comments on an online book's chapter, shown after its text. */
    public String getCommentsText() {
        final Chapter chapter = readingChapter();
        if (chapter == null || myLoading || myFailed || !(myApp.Model.Book instanceof M17kPlainTxtBook)) {
            return "";
        }
        final List<CommentItem> comments = CommentManager.getInstance().getComments(chapter.getId());
        final StringBuilder text = new StringBuilder("—— 本章评论（" + comments.size() + "）——");
        for (CommentItem comment : comments) {
            text.append('\n').append(comment.getUserName()).append("：").append(comment.getContent());
        }
        return text.toString();
    }

    @Override
    public List<Bookmark> getBookmarksInCurPage() {
        final List<Bookmark> result = new ArrayList<Bookmark>();
        final Chapter chapter = readingChapter();
        if (chapter != null && !myLoading) {
            for (Bookmark bookmark : myApp.bookmarks()) {
                if (chapter.getId().equals(bookmark.getTag())) {
                    result.add(bookmark);
                }
            }
        }
        return result;
    }

    /** Cancels the background loading of the next chapter, if it has not started yet. */
    @Override
    public void stopPendingLoadPageData() {
        if (myPrefetch != null) {
            myPrefetch.cancel(false);
            myPrefetch = null;
        }
    }

    public void gotoChapter(String bookId, String chapterId, Bookmark bookmark) {
        final Chapter current = readingChapter();
        if (current != null) {
            myPreviousChapterId = current.getId();
        }
        openChapter(bookmark != null ? bookmark.getTag() : chapterId, false);
    }

    void gotoPreviousPlace() {
        if (myPreviousChapterId != null) {
            gotoChapter(null, myPreviousChapterId, null);
        }
    }

    public void turnChapter(boolean forward) {
        final BasicChapterReader reader = reader();
        final Chapter current = readingChapter();
        if (myLoading || current == null) {
            return;
        }
        final Chapter target = forward ? current.getNextChapter() : reader.getPreviousChapter(current);
        if (target == null) {
            Toast.makeText(myApp.getAppContext(), forward ? "已是最后一章" : "已是第一章", Toast.LENGTH_SHORT).show();
        } else {
            openChapter(target.getId(), !forward);
        }
    }

    /** Side thirds turn the chapter, the middle opens the menu. */
    public void onFingerSingleTap(int x, int width) {
        // Taps are split into thirds by x and the width alone, while FBReader's own FBView takes
        // both tap coordinates and looks the action up in its tap-zone map.
        if (x < width / 3) {
            turnChapter(false);
        } else if (x > width * 2 / 3) {
            turnChapter(true);
        } else {
            myApp.showMenu();
        }
    }

    private void openChapter(final String chapterId, final boolean toEnd) {
        final BookModel model = myApp.Model;
        final BasicChapterReader reader = reader();
        if (reader == null) {
            return;
        }
        final int request = ++myRequest;
        myLoading = true;
        myFailed = false;
        repaint();
        ourLoader.execute(new Runnable() {
            public void run() {
                Chapter found = null;
                try {
                    found = reader.findChapter(chapterId);
                    reader.getText(found);
                } catch (IOException e) {
                    found = null;
                }
                final Chapter chapter = found;
                myHandler.post(new Runnable() {
                    public void run() {
                        if (request == myRequest && myApp.Model == model) {
                            onChapterLoaded(model, reader, chapter, chapterId, toEnd);
                        }
                    }
                });
            }
        });
    }

    private void onChapterLoaded(BookModel model, final BasicChapterReader reader, Chapter chapter, final String chapterId, final boolean toEnd) {
        myLoading = false;
        final ZLAndroidWidget widget = myApp.getViewWidget();
        if (chapter == null) {
            myFailed = true;
            repaint();
            if (widget != null) {
                widget.showLoadError(new Runnable() {
                    public void run() {
                        openChapter(chapterId, toEnd);
                    }
                });
            }
            return;
        }
        reader.setReadingChapter(chapter);
        final SQLiteBooksDatabase db = SQLiteBooksDatabase.Instance();
        if (db != null) {
            db.storeReadingChapter(((ZLTxtFile) model.Book.File).getBookId(), chapter.getId());
        }
        if (widget != null) {
            widget.onChapterShown(toEnd);
        }
        if (model.Book instanceof M17kPlainTxtBook) {
            CommentManager.getInstance().loadComments(((ZLTxtFile) model.Book.File).getBookId(), chapter.getId(), chapter.getName());
        }
        final Chapter next = chapter.getNextChapter();
        if (next != null) {
            myPrefetch = ourLoader.submit(new Runnable() {
                public void run() {
                    try {
                        reader.getText(next);
                    } catch (IOException e) {
                        // loaded again when turned to
                    }
                }
            });
        }
        if (reader instanceof MTxtNovelReader && ((MTxtNovelReader) reader).isToBuy(chapter)) {
            myApp.getAppContext().openChapterPage(chapter);
        }
        myApp.onChapterChanged(chapter, toEnd);
    }

    private void repaint() {
        final ZLAndroidWidget widget = myApp.getViewWidget();
        if (widget != null) {
            widget.repaint();
        }
    }
}
