// Stand-in for FBReader's org.geometerplus.fbreader.fbreader.FBReaderApp (reading engine): opens a
// book file into a BookModel, keeps its bookmarks and tells the reading screen of chapter changes.
package org.geometerplus.fbreader.fbreader;

import com.ixneren.reader.ui.ReadActivity;
import com.ixneren.readerapi.entity.Chapter;

import org.geometerplus.android.fbreader.SQLiteBooksDatabase;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.formats.IChapterReadBook;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.fbreader.library.M17kPlainTxtBook;
import org.geometerplus.fbreader.library.MTxtBook;
import org.geometerplus.fbreader.library.ReadBook;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.filesystem.ZL17KPlainTxtFile;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.filesystem.ZLTxtFile;
import org.geometerplus.zlibrary.core.options.ZLStringOption;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;

import java.util.ArrayList;
import java.util.List;

public final class FBReaderApp extends ZLApplication {
    public final ZLStringOption TextSearchPatternOption = new ZLStringOption("TextSearch", "Pattern", "");
    public final FBView BookTextView;
    public volatile BookModel Model;
    private final ReadActivity myActivity;

    public FBReaderApp(ReadActivity activity) {
        myActivity = activity;
        BookTextView = new FBView(this);
        setView(BookTextView);
    }

    public ReadActivity getAppContext() {
        return myActivity;
    }

    public ZLAndroidWidget getViewWidget() {
        return myActivity.getZLWidget();
    }

    /** A bookmark, an explicit chapter or the stored place picks where the book opens. */
    @Override
    public void openFile(ZLFile file, Runnable postAction) {
        if (!(file instanceof ZLTxtFile)) {
            return;
        }
        final ZLTxtFile txtFile = (ZLTxtFile) file;
        final ReadBook book = file instanceof ZL17KPlainTxtFile
                ? new M17kPlainTxtBook((ZL17KPlainTxtFile) file) : new MTxtBook(txtFile);
        final SQLiteBooksDatabase db = SQLiteBooksDatabase.Instance();
        final String bookId = txtFile.getBookId();
        Model = new BookModel(book, db != null ? db.loadBookmarks(bookId) : new ArrayList<Bookmark>());
        String chapterId = txtFile.getChapterId();
        if (txtFile.getBookMark() != null) {
            chapterId = txtFile.getBookMark().getTag();
        } else if (txtFile.isUsingStoredPosition() && db != null && db.loadReadingChapter(bookId) != null) {
            chapterId = db.loadReadingChapter(bookId);
        }
        BookTextView.gotoChapter(bookId, chapterId, null);
        if (postAction != null) {
            postAction.run();
        }
    }

    public void clearTextCaches() {
        if (Model != null) {
            ((IChapterReadBook) Model.Book).getReader().clearTexts();
        }
    }

    public void reloadBook() {
        if (Model != null) {
            openFile(Model.Book.File, null);
        }
    }

    /** 0 goes back to where reading was before the last jump; any other choice closes the book. */
    public void runCancelAction(int index) {
        if (index == 0) {
            BookTextView.gotoPreviousPlace();
        } else {
            closeWindow();
        }
    }

    /** Stores a bookmark on the chapter, with the start of its text; null when no book is open. */
    public Bookmark addBookmark(String chapterId, String chapterName) {
        final SQLiteBooksDatabase db = SQLiteBooksDatabase.Instance();
        if (Model == null || db == null) {
            return null;
        }
        final String text = BookTextView.getText();
        final Bookmark bookmark = new Bookmark(((ZLTxtFile) Model.Book.File).getBookId(), chapterId, chapterName,
                text.substring(0, Math.min(40, text.length())), System.currentTimeMillis());
        db.saveBookmark(bookmark);
        return bookmark;
    }

    List<Bookmark> bookmarks() {
        return Model == null ? new ArrayList<Bookmark>() : Model.getAllBookmarks();
    }

    void onChapterChanged(Chapter chapter, boolean toEnd) {
        myActivity.onChapterChanged(chapter, toEnd);
    }

    void showMenu() {
        myActivity.toggleMenu();
    }

    @Override
    public void closeWindow() {
        myActivity.finish();
    }
}
