/*
 * Drives BookDetailActivity and ChapterContentActivity under Robolectric against StubServer and
 * asserts on what their views show once the server's answers have been handled. Every test starts
 * with mounted external storage and an emptied shelf_book table. Loads finish asynchronously, so
 * tests poll with waitFor, which settles the main looper between checks. They then find views
 * anywhere in the tree by id with texts or by exact text with withText. The static settle, waitFor
 * and withText helpers are package-visible, and ReadActivityTest imports them.
 */
package com.ixneren.reader.ui;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.ads.bean.AdvertData;
import com.ixneren.reader.ui.util.ShelfBookManager;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.reader.ui.view.ExpandableTextView;
import com.ixneren.readerapi.content.ChapterDownloadManager;
import com.ixneren.readerapi.EventBus.EventBusHub;
import com.ixneren.readerapi.db.CacheDatabase;
import com.ixneren.readerapi.entity.Chapter;
import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.ReadIntent;
import com.ixneren.readerapi.entity.SOURCE_TYPE;
import com.ixneren.readerapi.entity.ShelfBook;
import com.mianfeia.book.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Book detail and chapter catalogue against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class BookDetailActivityTest {
    /**
     * Refreshed from RuntimeEnvironment in setUp. Used to build intents and to read started
     * services from its shadow.
     */
    private Application app;

    /**
     * Starts StubServer once before the first test of the class. The load-failure test stops it
     * and starts it again itself.
     */
    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void setUp() {
        // Set before each test, because FlashActivityTest shows that a removed storage state stops
        // the app at a dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // Clearing the shelf keeps books added by an earlier test (e.g. by the download click)
        // from already counting as on the shelf.
        CacheDatabase.getInstance().getWritableDatabase().execSQL("DELETE FROM shelf_book");
    }

    /** Runs the main looper (and its clock) a little. */
    static void settle() {
        // idleFor moves the paused looper's clock forward 50 ms and runs every task due by then,
        // so postDelayed work inside that window fires; a plain idle() would not advance the
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    /**
     * Up to 300 rounds of settle, check, then a 20 ms real sleep so network threads can progress.
     * In the worst case that is 300 × 50 ms = 15 s of looper clock and at least 6 s of wall time
     * before the test fails with the given description.
     */
    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300; i++) {
            settle();
            if (done.call()) return;
            Thread.sleep(20);
        }
        fail("timed out: " + what);
    }

    /** Texts of all views with this id under root, in layout order. */
    static List<String> texts(View root, int id) {
        // Depth-first: a matching TextView is added before anything after it, and a ViewGroup's
        // children are visited in index order, so the list follows layout order. The list is empty
        // when nothing matches.
        List<String> out = new ArrayList<>();
        if (root.getId() == id && root instanceof TextView) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i), id));
        }
        return out;
    }

    /**
     * Returns the first TextView (Buttons included) in depth-first order whose text equals the
     * string exactly, or null if none does.
     */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    private BookDetailActivity openDetail(String id) throws Exception {
        // setup() takes the activity through create, start and resume, so callers only need to
        // wait for the loaded data.
        final BookDetailActivity a = Robolectric.buildActivity(BookDetailActivity.class,
                BookDetailActivity.createIntentById(app, id)).setup().get();
        return a;
    }

    private void waitForName(final BookDetailActivity a, final String name) throws Exception {
        waitFor("detail of " + name, new Callable<Boolean>() {
            public Boolean call() {
                // The name view sits inside the RecyclerView's rows. The detail counts as loaded
                // once any bound name view shows the expected name.
                return texts(a.findViewById(R.id.book_detail_list_view), R.id.book_detail_name_view).contains(name);
            }
        });
    }

    @Test
    public void detailShowsFields_otherBooks_andChangeDrawsAnotherThree() throws Exception {
        BookDetailActivity a = openDetail("10001");
        waitForName(a, "青石巷的灯");
        // The w360dp-h3000dp qualifier gives a very tall screen, so the RecyclerView lays out all
        // rows at once and texts() can reach every bound row.
        RecyclerView list = (RecyclerView) a.findViewById(R.id.book_detail_list_view);
        assertEquals("林晚舟", texts(list, R.id.book_detail_author_view).get(0));
        assertTrue(texts(list, R.id.book_detail_upd_view).get(0).startsWith("更新："));
        assertTrue(texts(list, R.id.book_detail_words_view).get(0).endsWith("字"));
        // getCreatedFromResId tells which drawable resource the status icon was built from; for
        // book 10001 it must be the serial icon.
        assertEquals(R.drawable.icon_book_serial, shadowOf(((android.widget.ImageView) list.findViewById(R.id.book_detail_status_view)).getDrawable()).getCreatedFromResId());
        ExpandableTextView brief = null;
        // Only the existence of an ExpandableTextView among the direct children is checked; if
        // there are several, the last one is kept.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof ExpandableTextView) brief = (ExpandableTextView) list.getChildAt(i);
        assertNotNull(brief);
        assertNotNull(withText(list, "作者其他作品"));
        assertTrue(texts(list, R.id.search_result_title_view).contains("山海旧事"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.book_detail_bottom).getVisibility());

        // The recommendation block must hold exactly three titles, and none of them may be the
        // book being shown.
        List<String> three = texts(list, R.id.item_search_recommend_tv);
        assertEquals(3, three.size());
        assertFalse(three.contains("青石巷的灯"));
        boolean changed = false;
        // At most 10 clicks. Each draw must still give three distinct titles. The loop stops at
        // the first set that differs from the original, so a random draw that repeats the same
        // three a few times does not fail the test.
        for (int i = 0; i < 10 && !changed; i++) {
            withText(list, "换一换").performClick();
            settle();
            List<String> now = texts(list, R.id.item_search_recommend_tv);
            assertEquals(3, new java.util.HashSet<>(now).size());
            changed = !now.equals(three);
        }
        assertTrue(changed);
    }

    /**
     * optString gives "" when an answer has no advId, so such answers never match a non-empty id.
     */
    private static int answered(List<JSONObject> answers, String advId) {
        int n = 0;
        for (JSONObject answer : answers) if (advId.equals(answer.optString("advId"))) n++;
        return n;
    }

    @Test
    public void adEvents_noticeText_pauseBeforeTheRecommendAnswer_destroyWithoutFinishing() throws Exception {
        // Wraps the /cx/advert route so its answers are recorded. The finally block resets the
        // routes so later tests see the plain route.
        List<JSONObject> ads = ReadActivityTest.answersOf("/cx/advert");
        try {
            ActivityController<BookDetailActivity> c = Robolectric.buildActivity(BookDetailActivity.class,
                    BookDetailActivity.createIntentById(app, "10001")).setup();
            BookDetailActivity a = c.get();
            View list = a.findViewById(R.id.book_detail_list_view);
            // Exactly one GG-65 answer plus the default notice text shows that the first notice
            // request was served and rendered.
            waitFor("notice", () -> answered(ads, "GG-65") == 1 && texts(list, R.id.adv_notice_content).contains("公告：本书已完结，全本免费读"));
            // An AdvertData with the same advId posted on the event bus must replace the notice.
            // Comparing the whole list string requires exactly one notice view, showing the new
            // text.
            AdvertData notice = new AdvertData();
            notice.setAdvId("GG-65");
            notice.setVisible(true);
            notice.setAdType(2);
            notice.setAdText("本周新书免费读");
            EventBusHub.getDefault().post(notice);
            waitFor("notice text", () -> texts(list, R.id.adv_notice_content).toString().equals("[本周新书免费读]"));

            waitFor("recommend ad", () -> answered(ads, "GG-37") == 1);
            // Ten more settle rounds with 20 ms sleeps let any work left over from the first GG-37
            // answer finish before the lifecycle changes.
            for (int i = 0; i < 10; i++, Thread.sleep(20)) settle();
            c.pause().resume(); // asks for the recommend ad again; its answer comes while paused
            // The pause is posted rather than called, so it runs on the next settle after the
            // resume's request has gone out. The activity is therefore paused again when the
            // second GG-37 answer is handled.
            new Handler(Looper.getMainLooper()).post(c::pause);
            waitFor("recommend answer", () -> answered(ads, "GG-37") == 2);
            for (int i = 0; i < 10; i++, Thread.sleep(20)) settle();
            // Resuming after an answer arrived while paused must send a third request rather than
            // use that answer.
            c.resume();
            waitFor("recommend asked once more", () -> answered(ads, "GG-37") == 3);

            // Destroying without finish() mirrors a configuration change; afterwards the activity
            // must no longer be registered on the event bus.
            c.pause().stop().destroy(); // e.g. a rotation
            assertFalse(EventBusHub.getDefault().isRegistered(a));
        } finally {
            StubServer.resetRoutes();
        }
    }

    @Test
    public void bottomBar_downloadAddsToShelfAndStartsDownload_readAndCatalogueOpen() throws Exception {
        BookDetailActivity a = openDetail("10004");
        waitForName(a, "雨落长安");
        // The shelf check runs right after the click without waiting, so adding to the shelf
        // happens synchronously. peekNextStartedService leaves the intent queued, so every poll
        // sees it.
        a.findViewById(R.id.book_detail_to_download_view).performClick();
        assertTrue(ShelfBookManager.getInstance().isInShelf("10004"));
        waitFor("download service", new Callable<Boolean>() {
            public Boolean call() {
                Intent i = shadowOf(app).peekNextStartedService();
                return i != null && ChapterDownloadManager.class.getName().equals(i.getComponent().getClassName());
            }
        });

        a.findViewById(R.id.book_detail_to_read_view).performClick();
        // getNextStartedActivity removes the intent from the queue, so the volume click below is
        // checked against its own intent.
        Intent read = shadowOf(a).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("10004", ((ReadIntent) read.getSerializableExtra("ChapterIntent")).getShelfBook().getBookId());

        a.findViewById(R.id.book_detail_to_volume_view).performClick();
        Intent volume = shadowOf(a).getNextStartedActivity();
        assertEquals(ChapterContentActivity.class.getName(), volume.getComponent().getClassName());
        assertEquals("10004", ((ShelfBook) volume.getSerializableExtra("book_data")).getBookId());
    }

    @Test
    public void catalogueListsChapters_tapOpensReaderAtThatChapter_sortReverses() throws Exception {
        // Builds the catalogue's input by hand: a ShelfBook with id, name and book type under
        // "book_data", the same extra the detail page's volume button sends.
        ShelfBook book = new ShelfBook();
        book.setBookId("10002");
        book.setBookName("星河尽头的信");
        book.setCustomBookType(IBook.BookType.Type_IxneRen);
        Intent intent = new Intent(app, ChapterContentActivity.class).putExtra("book_data", book);
        final ChapterContentActivity a = Robolectric.buildActivity(ChapterContentActivity.class, intent).setup().get();
        final ListView list = (ListView) a.findViewById(R.id.chapter_content_list_view);
        waitFor("catalogue", new Callable<Boolean>() {
            public Boolean call() {
                // The adapter can hold rows that are not Chapter objects, so "more than one item"
                // only means the list was filled; the scan below finds the chapter rows.
                return list.getAdapter().getCount() > 1;
            }
        });
        // first is the adapter position of the first Chapter row and count is the number of
        // Chapter rows. The info view must read 共N章 with that N.
        int first = -1, count = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Chapter) {
                if (first < 0) first = i;
                count++;
            }
        }
        assertEquals("共" + count + "章", ((TextView) a.findViewById(R.id.chapter_content_info_view)).getText().toString());
        // Waits until the GG-70 advert image has a drawable, so the catalogue's advert has
        // finished loading before positions are used.
        waitFor("GG-70 ad", () -> a.findViewById(R.id.adimg) != null && ((ImageView) a.findViewById(R.id.adimg)).getDrawable() != null);
        Chapter second = (Chapter) list.getAdapter().getItem(first + 1);
        // Taps the second chapter row. The reader intent must carry that chapter's id and the
        // book-directory source type.
        list.performItemClick(null, first + 1, 0);
        Intent read = shadowOf(a).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        ReadIntent readIntent = (ReadIntent) read.getSerializableExtra("ChapterIntent");
        assertEquals(second.getId(), readIntent.getChapterId());
        assertEquals(SOURCE_TYPE.ST_BOOKDIRECTORY, readIntent.getSourceType());

        // Read before sorting: the last item of the list. After the sort click it must sit at
        // position first, so the chapter order is reversed behind the non-chapter rows.
        Chapter last = (Chapter) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        a.findViewById(R.id.chapter_content_sort_view).performClick();
        Object top = list.getAdapter().getItem(first);
        assertEquals(last.getId(), ((Chapter) top).getId());
    }

    @Test
    public void detailLoadFailureShowsErrorView_tapRetries() throws Exception {
        // With the server stopped the detail request fails. The restart in finally makes sure a
        // failed assertion does not leave later tests without a server.
        StubServer.stop();
        final BookDetailActivity a;
        try {
            a = openDetail("10005");
            final EmptyView empty = (EmptyView) a.findViewById(R.id.empty_view);
            waitFor("error view", new Callable<Boolean>() {
                public Boolean call() {
                    return empty.getVisibility() == View.VISIBLE;
                }
            });
            // While the error view shows, both the list and the bottom bar must be gone.
            assertEquals(View.GONE, a.findViewById(R.id.book_detail_list_view).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.book_detail_bottom).getVisibility());
        } finally {
            StubServer.start();
        }
        // Tapping the error view retries against the restarted server. On success the error view
        // hides and the list shows again.
        a.findViewById(R.id.empty_view).performClick();
        waitForName(a, "月下小食堂");
        assertEquals(View.GONE, a.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.book_detail_list_view).getVisibility());
    }

    @Test
    public void aBookDetailUrlOpensThatBooksDetail() throws Exception {
        // A plain Activity hosts openBookDetailFromUrl, so the intents it starts are read from
        // that activity's shadow.
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // A /cx/special URL returns false and starts nothing, while a /cx/bookDetail URL with
        // bookid=10007 returns true and starts BookDetailActivity, whose intent must load that
        // very book.
        assertFalse(ReaderNavigator.openBookDetailFromUrl(host, StubServer.baseUrl() + "/cx/special?id=1"));
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(ReaderNavigator.openBookDetailFromUrl(host, StubServer.baseUrl() + "/cx/bookDetail?bookid=10007"));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), intent.getComponent().getClassName());
        BookDetailActivity a = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
        waitForName(a, "山海旧事");
    }
}
