/*
 * Imports TXT files from external storage through the two pager pages of ImportLocalBookActivity,
 * then checks the shelf and how the text was split into chapters. The files are written in GBK or
 * UTF-8 under the Robolectric external storage directory. The scan page finds them by itself,
 * while the folder page is walked row by row with clickRow. Each tab reports work in progress
 * through isActive, which waitFor polls while idling the main looper. The results are read back
 * through ShelfBookManager, the ShelfBookDao and an MTxtReader opened on the imported file.
 */
package com.ixneren.reader.ui;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.ixneren.reader.ui.util.ShelfBookManager;
import com.ixneren.reader.ui.view.TabIndicateViewPage;
import com.ixneren.readerapi.db.CacheDatabase;
import com.ixneren.readerapi.entity.Chapter;
import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.ShelfBook;
import com.mianfeia.book.R;

import org.geometerplus.fbreader.formats.txt.MTxtReader;
import org.geometerplus.fbreader.library.MTxtBook;
import org.geometerplus.zlibrary.core.filesystem.ZLTxtFile;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Local TXT import from the two pages of ImportLocalBookActivity. */
@RunWith(RobolectricTestRunner.class)
public class ImportLocalBookActivityTest {
    /**
     * One paragraph ending in a newline, with no chapter heading in it, so only the headings a
     * test inserts split chapters. It is repeated to make the files longer.
     */
    private static final String BODY = "夜色渐深，小镇上的灯火一盏盏熄灭，只有河边的旧书店还亮着。店主把最后一摞书搬进屋里，"
            + "又回头看了看空荡荡的街道，仿佛在等一位迟到的客人。\n";
    private File root;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CacheDatabase.getInstance().getWritableDatabase().execSQL("DELETE FROM shelf_book");
        // Robolectric's external storage directory; both test files are written below it.
        root = Environment.getExternalStorageDirectory();
    }

    /**
     * mkdirs creates any missing parent folders. getBytes writes the text in the given charset
     * with no byte-order mark, so reading GBK and UTF-8 files back correctly depends on the
     * importer recognising the encoding.
     */
    private File write(File dir, String name, String text, String charset) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(charset));
        }
        return f;
    }

    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(s);
        return sb.toString();
    }

    /**
     * Unlike BookDetailActivityTest.waitFor, this only runs tasks already due with idle() and
     * never moves the looper clock. It makes up to 300 checks with 20 ms sleeps between them.
     */
    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(20);
        }
        fail("timed out: " + what);
    }

    private static ListView list(LocalBookTab tab) {
        return (ListView) tab.getContentView().findViewById(R.id.local_book_tab_list);
    }

    @Test
    public void scanPage_importsGbkAndUtf8Files_withTheirNames() throws Exception {
        // Two files in different folders and different charsets, each 6 × BODY long, so the scan
        // has to search below more than one folder.
        final File gbk = write(new File(root, "Download"), "江湖夜雨.txt", repeat(BODY, 6), "GBK");
        final File utf8 = write(new File(root, "books/novel"), "海边来信.txt", repeat(BODY, 6), "UTF-8");
        ImportLocalBookActivity activity = Robolectric.buildActivity(ImportLocalBookActivity.class).setup().get();
        TabIndicateViewPage pager = (TabIndicateViewPage) activity.findViewById(R.id.rv3_import_local_book_viewpage);
        final LocalFileTab scan = (LocalFileTab) pager.getCurrView();
        waitFor("scan", new Callable<Boolean>() {
            public Boolean call() {
                // The scan is done when the tab is no longer active and exactly the two files are
                // listed.
                return !scan.isActive() && list(scan).getAdapter().getCount() == 2;
            }
        });
        scan.getContentView().findViewById(R.id.local_book_tab_select_all).performClick();
        scan.getContentView().findViewById(R.id.local_book_tab_import).performClick();
        // The import click must set the tab active at once; completion is then awaited in the
        // background.
        assertTrue(scan.isActive());
        waitFor("import", new Callable<Boolean>() {
            public Boolean call() {
                return !scan.isActive();
            }
        });

        // Only Type_Txt shelf entries are collected. Their names must be the file names without
        // the .txt ending.
        List<String> names = new ArrayList<>();
        for (IBook item : ShelfBookManager.getInstance().getBooks()) {
            if (item instanceof ShelfBook && ((ShelfBook) item).getBookType() == IBook.BookType.Type_Txt.ordinal()) {
                names.add(((ShelfBook) item).getBookName());
            }
        }
        assertTrue(names.toString(), names.contains("江湖夜雨") && names.contains("海边来信") && names.size() == 2);
        // Imported local books are looked up in the DAO by absolute file path.
        assertTrue(CacheDatabase.getShelfBookDao().isInShelf(gbk.getAbsolutePath()));
        assertTrue(CacheDatabase.getShelfBookDao().isInShelf(utf8.getAbsolutePath()));
        // Rows already on the shelf can't be ticked again.
        assertEquals(View.VISIBLE, list(scan).getAdapter().getView(0, null, list(scan)).findViewById(R.id.local_book_item_state).getVisibility());
    }

    @Test
    public void folderPage_importedBookOpensSplitIntoItsChapters() throws Exception {
        // A 楔子 section with one BODY, then three headings, each followed by 3 × BODY. The expected
        // titles list that leading section as 序.
        String text = "楔子\n" + BODY + "第一章 旧书店\n" + repeat(BODY, 3) + "第二章 迟到的客人\n" + repeat(BODY, 3)
                + "第三章 河边的灯\n" + repeat(BODY, 3);
        File file = write(new File(root, "Novels"), "河边书店.txt", text, "GBK");
        ImportLocalBookActivity activity = Robolectric.buildActivity(ImportLocalBookActivity.class).setup().get();
        TabIndicateViewPage pager = (TabIndicateViewPage) activity.findViewById(R.id.rv3_import_local_book_viewpage);
        pager.findViewById(R.id.tab_indicate_pager);
        ((android.support.v4.view.ViewPager) pager.findViewById(R.id.tab_indicate_pager)).setCurrentItem(1);
        final LocalDirectoryTab folders = (LocalDirectoryTab) pager.getCurrView();
        ListView list = list(folders);
        // The first click opens the Novels folder and the second ticks the file inside it.
        clickRow(list, "Novels");
        clickRow(list, "河边书店.txt");
        folders.getContentView().findViewById(R.id.local_book_tab_import).performClick();
        waitFor("import", new Callable<Boolean>() {
            public Boolean call() {
                return !folders.isActive();
            }
        });

        ShelfBook book = CacheDatabase.getShelfBookDao().getBook(file.getAbsolutePath());
        assertEquals("河边书店", book.getBookName());
        // Reopens the imported file through MTxtBook, using the shelf book's id (the file path)
        // and name. findChapter("") is called before getChapters is read.
        MTxtReader reader = new MTxtBook(new ZLTxtFile(book.getBookId(), book.getBookName(), "")).getReader();
        reader.findChapter("");
        List<String> titles = new ArrayList<>();
        for (Chapter c : reader.getChapters()) titles.add(c.getName());
        assertEquals("[序, 第一章 旧书店, 第二章 迟到的客人, 第三章 河边的灯]", titles.toString());
        // The shelf's first chapter is the first numbered chapter (index 1), not the 序 section,
        // and its last chapter is index 3.
        assertEquals(book.getFirstChapter(), reader.getChapters().get(1).getId());
        assertEquals(book.getLastChapter(), reader.getChapters().get(3).getId());
        // Chapter two's text starts with BODY, so the heading line is not part of the chapter
        // text.
        assertTrue(reader.getText(reader.getChapters().get(2)).startsWith("夜色渐深"));
    }

    private static void clickRow(ListView list, String name) {
        // Rows are matched by File name. performItemClick gets the position as both position and
        // id, and the test fails when no row has that name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no row " + name);
    }
}
