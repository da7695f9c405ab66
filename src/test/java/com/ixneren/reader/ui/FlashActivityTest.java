/*
 * Starts FlashActivity as the launcher would and checks where the app goes next. With storage
 * mounted it reaches the FrameActivity main screen with the first tab selected; with storage
 * removed it stops at a dialog. It also checks the one-time copy of the bundled books onto the
 * shelf, a deep link forwarded to the reader, and crash reports from CrashHandler written to a
 * file and to the server. runSplash advances the main looper's clock until the splash starts
 * another activity, so the storage state must be set before the splash is built. Every test starts
 * with an empty shelf_book table, and StubServer answers the network calls.
 */
package com.ixneren.reader.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.ixneren.reader.index.fragment.CompetitiveFragment;
import com.ixneren.reader.index.fragment.FragmentTabIndex;
import com.ixneren.reader.ui.util.CrashHandler;
import com.ixneren.reader.util.VolumeManager;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.db.CacheDatabase;
import com.ixneren.readerapi.db.ShelfBookDao;
import com.ixneren.readerapi.entity.ReadIntent;
import com.ixneren.readerapi.entity.ShelfBook;
import com.mianfeia.book.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start: splash, storage check, first-run copy of the bundled books, main screen. */
@RunWith(RobolectricTestRunner.class)
public class FlashActivityTest {

    @BeforeClass
    public static void server() {
        // Starts StubServer once before the first test of the class.
        StubServer.start();
    }

    @Before
    public void setUp() {
        // Clearing the shelf before each test makes the shelf counts in firstRun reflect only what
        // that test's splash runs did.
        CacheDatabase.getInstance().getWritableDatabase().execSQL("DELETE FROM shelf_book");
    }

    /** Runs the splash until it opens the next screen (at most 15 s of its clock). */
    static Intent runSplash(FlashActivity flash) throws Exception {
        // 150 rounds of 100 ms give the splash at most 15 s of looper clock, with 10 ms real
        // sleeps for background threads. It returns, and thereby removes, the first intent the
        // splash starts.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(flash).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(10);
        }
        fail("the splash never left");
        // Unreachable after fail, but needed because fail is declared void and the method must
        // return a value.
        return null;
    }

    private FlashActivity startSplash() {
        // The MAIN action with the LAUNCHER category matches what the home screen sends.
        ActivityController<FlashActivity> c = Robolectric.buildActivity(FlashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return c.setup().get();
    }

    @Test
    public void start_reachesMainScreenWithBoardTab() throws Exception {
        // Must be set before setup(), since the storage check happens while the splash is being
        // built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FlashActivity flash = startSplash();
        Intent next = runSplash(flash);
        assertEquals(FrameActivity.class.getName(), next.getComponent().getClassName());
        // The splash must finish itself after forwarding, so back from the main screen does not
        // return to it.
        assertTrue(flash.isFinishing());

        FrameActivity frame = Robolectric.buildActivity(FrameActivity.class, next).setup().get();
        // idle() runs the pending main-thread work, including the fragment transaction, before the
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The board fragment is tagged with the name of FragmentTabIndex.COMPETITIVE. It must be a
        // visible CompetitiveFragment, and the first tab-bar child must be the selected one.
        Fragment board = frame.getSupportFragmentManager().findFragmentByTag(FragmentTabIndex.COMPETITIVE.name());
        assertTrue(board instanceof CompetitiveFragment);
        assertTrue(board.isVisible());
        assertTrue(frame.findViewById(R.id.frame_tab_bar).isShown());
        assertTrue(((android.view.ViewGroup) frame.findViewById(R.id.frame_tab_bar)).getChildAt(0).isSelected());
    }

    @Test
    public void unwritableStorage_stopsAtDialog() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ActivityController<FlashActivity> c = Robolectric.buildActivity(FlashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        FlashActivity flash = c.get();
        // With storage removed, setup() alone must already show the AlertDialog with the
        // txt_not_get_SDCard_permission message.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.txt_not_get_SDCard_permission), message.getText().toString());
        c.pause().resume(); // leaving and coming back does not get past the dialog
        // Even after pause/resume and 8 s of looper time, no activity is started and bundled book
        // 10001 is not copied, so nothing gets past the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNull(shadowOf(flash).getNextStartedActivity());
        assertFalse(CacheDatabase.getShelfBookDao().hasBook("10001"));

        // The negative button is the way out: it must finish the splash.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(flash.isFinishing());
    }

    @Test
    public void firstRun_putsBundledBooksOnShelfOnce() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShelfBookDao dao = CacheDatabase.getShelfBookDao();
        // The first run copies both bundled books, 10001 and 10005, and writes chapter 1000101 of
        // 10001 as a file under BOOK_PATH with BOOK_FILE_EXT.
        runSplash(startSplash());
        assertTrue(dao.isInShelf("10001"));
        assertTrue(dao.isInShelf("10005"));
        assertEquals("青石巷的灯", dao.getBook("10001").getBookName());
        assertEquals(2, dao.getShelfBooks().size());
        assertTrue(new File(GlobalConstants.BOOK_PATH + "/10001/1000101" + GlobalConstants.BOOK_FILE_EXT).isFile());

        // The user removes one; the next start (same version) does not bring it back.
        dao.delete("10005");
        // The second run must leave exactly one shelf book, and no row at all for 10005, so the
        // copy is not repeated.
        runSplash(startSplash());
        assertTrue(dao.isInShelf("10001"));
        assertFalse(dao.hasBook("10005"));
        assertEquals(1, dao.getShelfBooks().size());
    }

    @Test
    public void deepLinkBook_isForwardedToFrameWhichOpensItInTheReader() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The deep link carries bookid, bookname and authorname as query parameters. The splash
        // must pass the book to FrameActivity as the Serializable "h5_post_activity" ShelfBook.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("androidfreebookh5://h5?bookid=10003&bookname=剑鸣九州&authorname=作者"));
        Intent next = runSplash(Robolectric.buildActivity(FlashActivity.class, link).setup().get());
        assertEquals(FrameActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("剑鸣九州", ((ShelfBook) next.getSerializableExtra("h5_post_activity")).getBookName());

        FrameActivity frame = Robolectric.buildActivity(FrameActivity.class, next).setup().get();
        // FrameActivity must start the reader during setup(), so the intent is there without
        // further idling, and its ReadIntent must name book 10003.
        Intent read = shadowOf(frame).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("10003", ((ReadIntent) read.getSerializableExtra("ChapterIntent")).getBookId());
    }

    @Test
    public void crash_writesLogFileAndRecordsItOnTheServer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // CrashHandler has to be the default handler already when the test starts, i.e. it was
        // installed during application start-up.
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertSame(CrashHandler.getInstance(), handler);
        // nanoTime makes the marker unique to this run, so older log files or server records
        // cannot satisfy the search.
        final String marker = "crash-test-" + System.nanoTime();
        final Throwable[] failed = new Throwable[1];
        // The handler is called directly on a worker thread. Anything that escapes it is caught
        // into failed[0], which must stay null.
        Thread worker = new Thread(() -> handler.uncaughtException(Thread.currentThread(), new IllegalStateException(marker)));
        worker.setUncaughtExceptionHandler((t, e) -> failed[0] = e);
        worker.start();
        File dir = new File(GlobalConstants.ROOT_PATH, "CRASH");
        boolean filed = false, recorded = false;
        // Polls about 250 × 20 ms = 5 s until both hold: some file in ROOT_PATH/CRASH contains the
        // marker, and StubServer's /cx/statistics/list contains it too.
        for (int i = 0; i < 250 && !(filed && recorded); i++) {
            Thread.sleep(20);
            File[] logs = dir.listFiles();
            for (int j = 0; logs != null && j < logs.length && !filed; j++)
                filed = new String(java.nio.file.Files.readAllBytes(logs[j].toPath()), "UTF-8").contains(marker);
            recorded = recorded || VolumeManager.httpGet(StubServer.baseUrl() + "/cx/statistics/list").contains(marker);
        }
        // Interrupting and joining for at most 5 s keeps a handler that does not return from
        // holding up the test.
        worker.interrupt();
        worker.join(5000);
        assertTrue("crash log file", filed);
        assertTrue("crash log recorded", recorded);
        assertNull(failed[0]);
    }
}
