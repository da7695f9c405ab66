/*
 * Opens ReadActivity on books served by StubServer and checks what the engine shows: the current
 * FBView's title and text, bookmarks, the menu and drawer, dialogs, toasts, the intents it starts,
 * and the logs it sends. open builds the reader intent through ReaderNavigator, runs setup and
 * taps away the guide mask; every check then polls with the waitFor and settle helpers from
 * BookDetailActivityTest. Each test starts with an empty shelf and, once the books database
 * exists, empty Bookmarks and BookState tables, so neither bookmarks nor saved positions carry
 * over. answersOf wraps a server route so its answers are recorded; it is also used by
 * BookDetailActivityTest, and tests that call it reset the routes in finally.
 */
package com.ixneren.reader.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixneren.live.LiveActivity;
import com.ixneren.reader.index.entity.EarnReadTimeData;
import com.ixneren.reader.monthly.MonthlyActivity;
import com.ixneren.reader.monthly.MonthlyUtil;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.view.BookmarkView;
import com.ixneren.reader.ui.view.ChapterContentView;
import com.ixneren.reader.ui.view.MiGuPayActivity;
import com.ixneren.reader.util.EarnMoneyUtil.EarnRecordHelper;
import com.ixneren.reader.util.VolumeManager;
import com.ixneren.readerapi.content.ContentPaths;
import com.ixneren.readerapi.db.CacheDatabase;
import com.ixneren.readerapi.entity.AccountData;
import com.ixneren.readerapi.entity.Chapter;
import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.ReadIntent;
import com.ixneren.readerapi.entity.SOURCE_TYPE;
import com.ixneren.readerapi.entity.ShelfBook;
import com.mianfeia.book.R;

import org.geometerplus.android.fbreader.SQLiteBooksDatabase;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.fbreader.FBView;
import org.geometerplus.fbreader.formats.IChapterReadBook;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

import static com.ixneren.reader.ui.BookDetailActivityTest.settle;
import static com.ixneren.reader.ui.BookDetailActivityTest.waitFor;
import static com.ixneren.reader.ui.BookDetailActivityTest.withText;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The reader (ReadActivity on the engine stand-in) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ReadActivityTest {
    /**
     * Refreshed in setUp. Used to build reader intents and to read the activities started through
     * the application.
     */
    private Application app;

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        CacheDatabase.getInstance().getWritableDatabase().execSQL("DELETE FROM shelf_book");
        // The books database may not exist yet, so its tables are cleared only when Instance() is
        // non-null. Clearing BookState drops saved reading positions, so a reopen can only return
        // to a place saved in the same test.
        if (SQLiteBooksDatabase.Instance() != null) {
            SQLiteBooksDatabase.Instance().getWritableDatabase().delete("Bookmarks", null, null);
            SQLiteBooksDatabase.Instance().getWritableDatabase().delete("BookState", null, null);
        }
    }

    /**
     * Every test book gets the author 作者 and stores its type as the enum ordinal.
     */
    private static ShelfBook book(String id, String name, IBook.BookType type) {
        ShelfBook book = new ShelfBook();
        book.setBookId(id);
        book.setBookName(name);
        book.setAuthorName("作者");
        book.setBookType(type.ordinal());
        return book;
    }

    private ActivityController<ReadActivity> open(ShelfBook book, String chapterId, SOURCE_TYPE type) {
        Intent intent = ReaderNavigator.buildReaderIntent(chapterId, book, type, false);
        // setClass makes the intent target ReadActivity whatever component buildReaderIntent put
        // in.
        intent.setClass(app, ReadActivity.class);
        ActivityController<ReadActivity> c = Robolectric.buildActivity(ReadActivity.class, intent).setup();
        View guide = c.get().findViewById(R.id.v_guid_mask);
        // The guide mask is tapped away when it shows, so later taps reach the page.
        if (guide.getVisibility() == View.VISIBLE) guide.performClick();
        return c;
    }

    private static FBView view() {
        // The page under test is the current view of the single ZLApplication instance, cast to
        // FBView.
        return (FBView) ZLApplication.Instance().getCurrentView();
    }

    private static void waitForTitle(final String title) throws Exception {
        waitFor("chapter " + title, () -> title.equals(view().getTitle()));
    }

    private static void tap(View v, float x) {
        // A down and an up at the same point (y 100), 50 ms apart, form a tap. The tests pass 0.9
        // of the width to go forward and 0.1 to go back.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 100, 0));
        settle();
    }

    /** Drags the page down by 300 px at the top and lets go. */
    private static void pull(ReadActivity a) {
        View scroll = a.findViewById(R.id.scroll_view);
        // The down is at y 100, moves follow at 130 and 400, and the up is at 400, 20 ms apart
        // each, which gives a 300 px downward drag.
        long t = SystemClock.uptimeMillis();
        float[] ys = {100, 130, 400, 400};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], 100, ys[i], 0));
        }
        settle();
    }

    private static AlertDialog dialogWith(final String text) throws Exception {
        // Ready when the latest AlertDialog is showing and its title or message contains the text.
        // String.valueOf turns a null title or message into "null" instead of throwing.
        waitFor("dialog " + text, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && (String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).contains(text)
                || String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text)));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Draws frames (the drawer slides open while drawn) until the drawer shows its two pages. */
    private static ListView page(final ReadActivity a, Class<? extends ListView> type) throws Exception {
        final ViewPager pager = (ViewPager) a.findViewById(R.id.left).findViewById(R.id.vPager);
        // Each poll draws the decor view into a 360×640 bitmap, matching the w360dp-h640dp
        // qualifier. The drawer is ready when its pager has an adapter and exactly two children.
        final Canvas frame = new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888));
        waitFor("drawer pages", () -> {
            a.getWindow().getDecorView().draw(frame);
            return pager.getAdapter() != null && pager.getChildCount() == 2;
        });
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Returns the child of the requested class; if neither page matches, an AssertionError
            // is thrown.
            if (type.isInstance(pager.getChildAt(i))) return (ListView) pager.getChildAt(i);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Hands the reader's next started intent back to it, as singleTop does. */
    private ReadIntent deliverNextIntent(ActivityController<ReadActivity> c) {
        // The reader starts itself again. The test takes that intent from the application and
        // passes it to newIntent, as a singleTop activity would receive it, and returns its
        // ReadIntent.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), next.getComponent().getClassName());
        c.newIntent(next);
        return (ReadIntent) next.getSerializableExtra("ChapterIntent");
    }

    @Test
    public void opensAtAChapter_turnsBothWays_andReopensWhereReadingStopped() throws Exception {
        ShelfBook book = book("10001", "青石巷的灯", IBook.BookType.Type_IxneRen);
        ActivityController<ReadActivity> c = open(book, "1000102", SOURCE_TYPE.ST_BOOKDIRECTORY);
        waitForTitle("第二章 来收房的年轻人");
        assertTrue(view().getText().length() > 50);
        assertFalse(view().getText().startsWith("第二章"));
        // The chapter text was fetched from the server and stored as that chapter's file under
        // ContentPaths.
        assertTrue("fetched into its chapter file", ContentPaths.getChapterFile("10001", "1000102").exists());

        View widget = c.get().getZLWidget();
        // A tap at 90 % of the width turns to the next chapter and one at 10 % to the previous
        // one; the route here is 2 → 3 → 2 → 3.
        tap(widget, widget.getWidth() * 0.9f);
        waitForTitle("第三章 灯下的名字");
        tap(widget, widget.getWidth() * 0.1f);
        waitForTitle("第二章 来收房的年轻人");
        tap(widget, widget.getWidth() * 0.9f);
        waitForTitle("第三章 灯下的名字");
        c.pause().stop().destroy();

        // Reopened with no chapter id and the introduction source, the reader must land on chapter
        // three, the last one shown, so the position saved on leaving is used.
        open(book, null, SOURCE_TYPE.ST_BOOKINTRODUCTION);
        waitForTitle("第三章 灯下的名字");
    }

    @Test
    public void pullingDownAddsTheBookmark_theListOpensIt_pullingAgainDeletesIt() throws Exception {
        ShelfBook book = book("10002", "星河尽头的信", IBook.BookType.Type_IxneRen);
        ActivityController<ReadActivity> c = open(book, "1000201", SOURCE_TYPE.ST_BOOKDIRECTORY);
        ReadActivity a = c.get();
        waitForTitle("第一章 第四十年");
        // Pulling on chapter one adds a bookmark, shown by a toast. The bookmark lies on the
        // current page and is stored with tag 1000201.
        pull(a);
        assertEquals("书签已添加", ShadowToast.getTextOfLatestToast());
        assertEquals(1, view().getBookmarksInCurPage().size());
        assertEquals("1000201", SQLiteBooksDatabase.Instance().loadBookmarks("10002").get(0).getTag());

        View widget = a.getZLWidget();
        tap(widget, widget.getWidth() * 0.9f);
        waitForTitle("第二章 笔迹");
        // After turning to chapter two the bookmark is not on the current page.
        assertTrue(view().getBookmarksInCurPage().isEmpty());

        a.openVolumeDrawer();
        ListView marks = page(a, BookmarkView.class);
        // The drawer's first child must have a background, so the page under the drawer does not
        // show through.
        assertNotNull("the drawer hides the page under it", ((ViewGroup) a.findViewById(R.id.left)).getChildAt(0).getBackground());
        assertEquals(1, marks.getAdapter().getCount());
        // Tapping the only bookmark restarts the reader, and the new ReadIntent's start position
        // carries tag 1000201.
        marks.performItemClick(null, 0, 0);
        ReadIntent opened = deliverNextIntent(c);
        assertEquals("1000201", opened.getStartPosition().getTag());
        waitForTitle("第一章 第四十年");

        // Pulling again on a bookmarked page deletes the bookmark, from the page and from the
        // database alike.
        pull(a);
        assertEquals("书签已删除", ShadowToast.getTextOfLatestToast());
        assertTrue(view().getBookmarksInCurPage().isEmpty());
        assertTrue(SQLiteBooksDatabase.Instance().loadBookmarks("10002").isEmpty());
    }

    @Test
    public void aBookFileWithoutAShelfEntry_pullAndBookInfoDoNotCrash() throws Exception {
        ReadActivity a = open(book("10004", "雨落长安", IBook.BookType.Type_IxneRen), "1000401", SOURCE_TYPE.ST_BOOKDIRECTORY).get();
        waitForTitle("第一章 西市茶铺");
        ((FBReaderApp) FBReaderApp.Instance()).Model.Book.File.setShelfBook(null);
        pull(a);
        assertEquals("添加书签失败", ShadowToast.getTextOfLatestToast());
        a.openBookInfo();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The minutes of the newest reading-time log (4-60) of the book at the stand-in, or null. */
    private static String loggedReadMinutes(String bookId) throws Exception {
        // All logs are scanned and a later match overwrites an earlier one, so the last 4-60 entry
        // for the book wins. null means none was found.
        JSONArray data = new JSONObject(VolumeManager.httpGet(StubServer.baseUrl() + "/cx/statistics/list")).getJSONArray("data");
        String minutes = null;
        for (int i = 0; i < data.length(); i++) {
            JSONObject log = data.getJSONObject(i).optJSONObject("log");
            if (log != null && "4-60".equals(log.optString("pfp")) && bookId.equals(log.optString("did"))) minutes = log.optString("msg");
        }
        return minutes;
    }

    @Test
    public void leavingABookNotOnTheShelfAsksToAddIt_yesAddsIt_andLogsTheReadingTime() throws Exception {
        // A type-2 read-time task with id 1 is saved before reading. It must still show progress 0
        // once the reading time has been logged.
        EarnReadTimeData readTask = new EarnReadTimeData();
        readTask.setType(2);
        readTask.setId(1);
        EarnRecordHelper.saveReadTimeData(readTask);
        ShelfBook book = book("10005", "月下小食堂", IBook.BookType.Type_IxneRen);
        ReadActivity a = open(book, "1000501", SOURCE_TYPE.ST_BOOKDIRECTORY).get();
        waitForTitle("第一章 深夜开门");
        // Back on a book that is not on the shelf asks to add it. The positive button adds it,
        // shows a toast naming the book and finishes the reader.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialogWith("喜欢就加入书架吧").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(CacheDatabase.getShelfBookDao().isInShelf("10005"));
        assertEquals("《月下小食堂》已加入书架", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        waitFor("reading time logged", () -> loggedReadMinutes("10005") != null);
        // Only a few seconds of reading passed, so the logged minutes must be "0".
        assertEquals("a few seconds of reading", "0", loggedReadMinutes("10005"));
        assertEquals(0, EarnRecordHelper.getTaskProgress(2));
    }

    @Test
    public void aBookOnTheShelfIsLeftWithoutAsking() throws Exception {
        ShelfBook book = book("10008", "晚风与你", IBook.BookType.Type_IxneRen);
        // save(book, true) puts the book on the shelf beforehand, so back must finish the reader
        // without a dialog.
        CacheDatabase.getShelfBookDao().save(book, true);
        ReadActivity a = open(book, "1000801", SOURCE_TYPE.ST_BOOKDIRECTORY).get();
        waitForTitle("第一章 没有署名的信");
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    /** From now on, the stand-in's answers on this GET path are also kept in the list returned. */
    @SuppressWarnings("unchecked")
    static List<JSONObject> answersOf(String path) throws Exception {
        // Reflection reads StubServer's private static routes map to get the current handler for
        // "GET " + path. The replacement calls that handler, records its JSONObject and returns it
        // unchanged. The list is a CopyOnWriteArrayList because answers are added on the server's
        // side while the test thread reads them.
        Field routes = StubServer.class.getDeclaredField("routes");
        routes.setAccessible(true);
        StubServer.Endpoint real = ((Map<String, StubServer.Endpoint>) routes.get(null)).get("GET " + path);
        List<JSONObject> answers = new CopyOnWriteArrayList<>();
        StubServer.get(path, req -> {
            JSONObject answer = (JSONObject) real.answer(req);
            answers.add(answer);
            return answer;
        });
        return answers;
    }

    @Test
    public void aVipChapterAsksTheServer_andShowsTheVipDialogToAnUnpaidUser() throws Exception {
        // A signed-in user with id 7 is set before opening. Chapter three of 10006 then shows the
        // VIP notice as its text, and the dialog quotes 15元（原价30元）.
        AccountData user = new AccountData();
        user.setId(7);
        user.setName("reader7");
        GlobalApp.getInstance().setUser(user);
        settle();
        ActivityController<ReadActivity> c = open(book("10006", "第七个房间", IBook.BookType.Type_IxneRen), "1000603", SOURCE_TYPE.ST_BOOKDIRECTORY);
        waitForTitle("第三章 旧报纸");
        assertEquals("本章为VIP章节，开通VIP后即可阅读。", view().getText());
        AlertDialog vip = dialogWith("VIP章节");
        assertTrue(String.valueOf(shadowOf(vip).getMessage()).contains("15元（原价30元）"));

        // Recording starts only after the dialog shows, so checks holds only requests made when
        // the user comes back.
        List<JSONObject> checks = answersOf("/cx/monthly/check");
        try {
            vip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            assertEquals(MonthlyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            // pause, stop, restart and resume stand for returning from MonthlyActivity. The reader
            // must then ask /cx/monthly/check, whose first answer names book 10006 with monthly 0.
            c.pause().stop().restart().resume();
            waitFor("monthly check on return", () -> !checks.isEmpty());
            assertEquals("10006", checks.get(0).getString("bookId"));
            assertEquals("unpaid", 0, checks.get(0).getInt("monthly"));
        } finally {
            StubServer.resetRoutes();
        }
    }

    @Test
    public void turningToAMiguChapterToBuyOpensItsMiguPayPage() throws Exception {
        // A Migu-type book opened at chapter two starts nothing. Turning forward to chapter three
        // must start MiGuPayActivity with that chapter as the Serializable "chapter" extra.
        ActivityController<ReadActivity> c = open(book("600000001", "雾港来信", IBook.BookType.Type_Migu), "60000000102", SOURCE_TYPE.ST_BOOKDIRECTORY);
        waitForTitle("第二章 船长的笔迹");
        assertNull(shadowOf(app).peekNextStartedActivity());
        View widget = c.get().getZLWidget();
        tap(widget, widget.getWidth() * 0.9f);
        waitForTitle("第三章 雾散之前");
        Intent pay = shadowOf(app).getNextStartedActivity();
        assertEquals(MiGuPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("60000000103", ((Chapter) pay.getSerializableExtra("chapter")).getId());
    }

    @Test
    public void aTxtBookIsSplitAtItsChapterHeadings() throws Exception {
        // A three-chapter UTF-8 file in the app's files folder. The book id is its path and the
        // chapter id is empty, so reading starts at the first chapter.
        File file = new File(app.getFilesDir(), "小城.txt");
        OutputStream out = new FileOutputStream(file);
        out.write(("第一章 开始\n清晨的小城还没有醒来，街角的早点铺先亮了灯。\n"
                + "第二章 中途\n午后下起了雨，行人都躲进了屋檐下面。\n"
                + "第三章 结束\n夜里雨停了，城里的灯一盏一盏地熄灭。\n").getBytes("UTF-8"));
        out.close();
        ActivityController<ReadActivity> c = open(book(file.getPath(), "小城", IBook.BookType.Type_Txt), "", SOURCE_TYPE.ST_BOOKINTRODUCTION);
        waitForTitle("第一章 开始");
        List<String> names = new ArrayList<>();
        FBReaderApp reader = (FBReaderApp) FBReaderApp.Instance();
        for (Chapter chapter : ((IChapterReadBook) reader.Model.Book).getReader().getChapters()) names.add(chapter.getName());
        assertEquals("[第一章 开始, 第二章 中途, 第三章 结束]", names.toString());
        View widget = c.get().getZLWidget();
        tap(widget, widget.getWidth() * 0.9f);
        waitForTitle("第二章 中途");
        // The page text must be only the body line: the heading 第二章 中途 is split off as the title.
        assertEquals("午后下起了雨，行人都躲进了屋檐下面。", view().getText());
    }

    @Test
    public void theMenuSetsTheBackground_andItsCatalogueOpensAChapter() throws Exception {
        ActivityController<ReadActivity> c = open(book("10004", "雨落长安", IBook.BookType.Type_IxneRen), "1000401", SOURCE_TYPE.ST_BOOKDIRECTORY);
        ReadActivity a = c.get();
        waitForTitle("第一章 西市茶铺");
        // The menu key shows the main menu. 夜间 turns night mode on, and the main layout's
        // background becomes 0xFF1F1F1F.
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        View menu = a.findViewById(R.id.read_main_menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        withText(menu, "夜间").performClick();
        assertTrue(ReaderDisplayConfig.isNightMode());
        assertEquals(0xFF1F1F1F, ((ColorDrawable) a.findViewById(R.id.read_main_layout).getBackground()).getColor());

        // 目录 hides the menu and opens the drawer. Its chapter page lists three chapters, and
        // tapping position 2 restarts the reader at 1000403.
        withText(menu, "目录").performClick();
        assertEquals(View.GONE, menu.getVisibility());
        ListView chapters = page(a, ChapterContentView.class);
        assertEquals(3, chapters.getAdapter().getCount());
        chapters.performItemClick(null, 2, 2);
        ReadIntent opened = deliverNextIntent(c);
        assertEquals("1000403", opened.getChapterId());
        waitForTitle("第三章 账簿上的空白");
    }

    @Test
    public void aListenableBookOffersListening_andTheChapterCommentsShow() throws Exception {
        // Posts a comment form for chapter 1000701 before the reader opens, so the chapter's
        // comments include it. The content is encoded with URLEncoder, and the user name is
        // already percent-encoded in the literal.
        HttpURLConnection post = (HttpURLConnection) new URL(StubServer.baseUrl() + "/cx/comments/add").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("bookid=10007&chapterid=1000701&userName=%E4%B9%A6%E5%8F%8B&content="
                + URLEncoder.encode("老人的糖画真好看", "UTF-8")).getBytes("UTF-8"));
        assertEquals(200, post.getResponseCode());

        ReadActivity a = open(book("10007", "山海旧事", IBook.BookType.Type_IxneRen), "1000701", SOURCE_TYPE.ST_BOOKDIRECTORY).get();
        waitForTitle("第一章 卖糖人的老人");
        // A listenable book shows the 可以听啦 dialog and a visible listen entry in the menu. The
        // chapter's comments text shows the posted comment as name：content.
        dialogWith("可以听啦");
        assertEquals(View.VISIBLE, a.findViewById(R.id.read_menu_listen).getVisibility());
        waitFor("comments", () -> view().getCommentsText().contains("书友：老人的糖画真好看"));

        // Listening starts LiveActivity. The page at its EXTRA_URL, fetched from the server, must
        // name the current chapter.
        a.findViewById(R.id.read_menu_listen).performClick();
        waitFor("listen page", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent listen = shadowOf(app).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), listen.getComponent().getClassName());
        assertTrue(VolumeManager.httpGet(listen.getStringExtra(LiveActivity.EXTRA_URL)).contains("正在收听：第一章 卖糖人的老人"));
    }

    @Test
    public void everyThirdChapterEnteredForwardShowsTheInsertAd() throws Exception {
        AccountData user = new AccountData();
        user.setId(8);
        GlobalApp.getInstance().setUser(user);
        settle();
        ActivityController<ReadActivity> c = open(book("10002", "星河尽头的信", IBook.BookType.Type_IxneRen), "1000201", SOURCE_TYPE.ST_BOOKDIRECTORY);
        View widget = c.get().getZLWidget();
        waitForTitle("第一章 第四十年");
        // Forward, forward, back, forward: the third tap (i == 2, at 0.1 of the width) goes back.
        // Forward entries come on taps 1, 2 and 4, so no dialog may exist before any tap, and the
        // insert ad appears only after tap 4. That shows a backward step does not count, while
        // re-entering chapter three forward does.
        String[] route = {"第二章 笔迹", "第三章 延时发送", "第二章 笔迹", "第三章 延时发送"};
        for (int i = 0; i < route.length; i++) {
            assertNull("no ad before the third forward entry", ShadowDialog.getLatestDialog());
            tap(widget, widget.getWidth() * (i == 2 ? 0.1f : 0.9f));
            waitForTitle(route[i]);
        }
        waitFor("insert ad", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View page = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The dialog must show the GG-31 advert text and a label with book name, author and the
        // chapter just entered.
        waitFor("GG-31 ad in it", () -> withText(page, "读书送好礼") != null);
        assertNotNull(withText(page, "《星河尽头的信》 作者\n第三章 延时发送"));
        // 继续阅读 must dismiss the insert ad.
        withText(page, "继续阅读").performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theMonthlyCheckAnswersNotYetPaid() throws Exception {
        // The callback writes into a one-element array, because a lambda cannot assign a local
        // variable. For book 10001 and an unpaid state the answer must be NO_RESULT.
        final MonthlyUtil.MonthlyResult[] result = new MonthlyUtil.MonthlyResult[1];
        MonthlyUtil.checkMonthly("10001", r -> result[0] = r);
        waitFor("monthly answer", () -> result[0] != null);
        assertEquals(MonthlyUtil.MonthlyResult.NO_RESULT, result[0]);
    }
}
