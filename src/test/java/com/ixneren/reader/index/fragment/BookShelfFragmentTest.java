/*
 * Exercises the shelf tab of FrameActivity through Robolectric against StubServer. Books and
 * groups are written straight into CacheDatabase's DAOs before the activity starts. The server
 * starts once per class. setUp empties the shelf tables, the recommend cache and the selection,
 * and tearDown finishes the activity. Tests seed rows with book and group, call startShelf, then
 * find grid children with tile, click or long-press them, and check the DAO, started intents,
 * dialogs, toasts and chapter files. settle, waitFor, pull and find are static, and pull is also
 * called from CompetitiveFragmentTest.
 */
package com.ixneren.reader.index.fragment;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.ImportLocalBookActivity;
import com.ixneren.reader.ui.ReadActivity;
import com.ixneren.reader.search.SearchActivity;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.RecommendManager;
import com.ixneren.reader.ui.util.ShelfBookManager;
import com.ixneren.reader.ui.util.ShelfBookSyncManager;
import com.ixneren.reader.ui.util.ShelfHelper;
import com.ixneren.reader.util.VolumeManager;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.content.ChapterDownloadManager;
import com.ixneren.readerapi.content.ContentPaths;
import com.ixneren.readerapi.content.DownloadTask;
import com.ixneren.readerapi.db.CacheDatabase;
import com.ixneren.readerapi.db.ShelfBookDao;
import com.ixneren.readerapi.entity.AccountData;
import com.ixneren.readerapi.entity.Chapter;
import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.ShelfBook;
import com.ixneren.readerapi.entity.ShelfBookGroup;
import com.mianfeia.book.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import stubserver.AdApi;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The shelf tab of FrameActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class BookShelfFragmentTest {
    /**
     * Both are set afresh in setUp. dao is the DAO the tests seed and check directly, without
     * going through the UI.
     */
    private Application app;
    private ShelfBookDao dao;

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void setUp() {
        // Makes the external storage state read as mounted for any code that checks it, before
        // anything touches chapter files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // Both tables are emptied so books and groups left by an earlier test do not show up in
        // this test's grid or DAO checks.
        CacheDatabase.getInstance().getWritableDatabase().execSQL("DELETE FROM shelf_book");
        CacheDatabase.getInstance().getWritableDatabase().execSQL("DELETE FROM shelf_group");
        // The recommend cache and the shelf selection live outside these tables, so they are
        // cleared separately. A leftover selection would change the select-mode labels and counts
        // the tests read.
        RecommendManager.getInstance().clearCache();
        ShelfHelper.clearSelection();
        dao = CacheDatabase.getShelfBookDao();
    }

    /** An ad image still loading must not open its popup on this test's screen during the next. */
    @After
    public void tearDown() {
        // frame stays null in tests that never call startShelf, such as the syncBook test, so the
        // check avoids a NullPointerException there.
        if (frame != null) frame.finish();
    }

    /** Runs the main looper (and its clock) a little. */
    static void settle() {
        // idleFor advances the looper's clock by 50 ms and runs whatever falls due, so tasks
        // posted with a delay up to that long also run, unlike idle().
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    /**
     * Runs up to 300 rounds, each advancing the looper 50 ms and then sleeping 20 ms of real time
     * so work on other threads can finish. That is about 15 s of looper time and at least 6 s of
     * wall time before the test fails naming what.
     */
    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300; i++) {
            settle();
            if (done.call()) return;
            Thread.sleep(20);
        }
        fail("timed out: " + what);
    }

    /** What the layout does when the user pulls the list down and lets go. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // The listener is private, so it is read by reflection from the support library's
        // mListener field. Refreshing is turned on first, as the gesture does, so waits on
        // isRefreshing see it go on and then off when the page finishes.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * Every book gets a fixed author, the Type_IxneRen type and the current time as its last read
     * time. An empty group puts the book straight on the shelf, while a group id hides it inside
     * that group's tile, as the first test checks.
     */
    static ShelfBook book(String id, String name, String group) {
        ShelfBook b = new ShelfBook();
        b.setBookId(id);
        b.setBookName(name);
        b.setAuthorName("作者");
        b.setCustomBookType(IBook.BookType.Type_IxneRen);
        b.setGroupId(group);
        b.setLastReadTime(System.currentTimeMillis());
        return b;
    }

    static void group(String id, String name) {
        ShelfBookGroup g = new ShelfBookGroup();
        g.setGroupId(id);
        g.setGroupName(name);
        g.setGroupCreateTime(System.currentTimeMillis());
        // The group row is inserted through the group DAO directly, so it exists before startShelf
        // runs.
        CacheDatabase.getShelfBookGroupDao().insertGroup(g);
    }

    private FrameActivity frame;
    private BookShelfFragment shelf;

    private RecyclerView grid() {
        // Valid only after startShelf has found the fragment with a view.
        return (RecyclerView) shelf.getView().findViewById(R.id.content_grid_view);
    }

    private void startShelf() throws Exception {
        // ShelfBookManager.loadBooks(false) runs after the test has seeded the DAO and before the
        // activity is built. The wait ends when a BookShelfFragment with a view is attached.
        ShelfBookManager.getInstance().loadBooks(false);
        frame = Robolectric.buildActivity(FrameActivity.class, FrameActivity.instance(app, 1)).setup().get();
        waitFor("shelf fragment", new Callable<Boolean>() {
            public Boolean call() {
                for (Fragment f : frame.getSupportFragmentManager().getFragments()) {
                    if (f instanceof BookShelfFragment && f.getView() != null) shelf = (BookShelfFragment) f;
                }
                return shelf != null;
            }
        });
    }

    /** The grid tile whose name reads text, or null. */
    private View tile(String text) {
        // Only laid-out children are scanned, so a book scrolled away or stored inside a group
        // gives null. The name must be VISIBLE, which skips the add tile, whose name view is
        // INVISIBLE.
        settle();
        RecyclerView rv = grid();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView name = (TextView) rv.getChildAt(i).findViewById(R.id.txt_book_name);
            if (name.getVisibility() == View.VISIBLE && text.equals(name.getText().toString())) return rv.getChildAt(i);
        }
        return null;
    }

    private String titleRightText() {
        // Returns the text of the first visible TextView in the title bar's right area, or null
        // when none is visible.
        ViewGroup right = (ViewGroup) shelf.getView().findViewById(R.id.title_bar_right);
        for (int i = 0; i < right.getChildCount(); i++) {
            if (right.getChildAt(i) instanceof TextView && right.getChildAt(i).getVisibility() == View.VISIBLE)
                return ((TextView) right.getChildAt(i)).getText().toString();
        }
        return null;
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Searches depth-first: root itself is checked before its children, and the first match in
        // child order wins.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static File chapterFile(String bookId) throws Exception {
        // Creates an empty file for chapter c1 in the book's chapter folder, making the folders
        // first. The delete test checks whether the file survives.
        File f = ContentPaths.getChapterFile(bookId, "c1");
        f.getParentFile().mkdirs();
        new FileOutputStream(f).close();
        return f;
    }

    @Test
    public void showsBooksGroupsBadgesAndAddTile_tapOpensReaderOrGroup() throws Exception {
        ShelfBook a = book("10001", "青石巷的灯", "");
        a.setUpdateCount(5);
        dao.insert(a);
        group("g1", "我的分组");
        dao.insert(book("10002", "星河尽头的信", "g1"));
        dao.insert(book("10003", "剑鸣九州", "g1"));
        startShelf();

        View bookTile = tile("青石巷的灯");
        assertNotNull(bookTile);
        TextView badge = (TextView) bookTile.findViewById(R.id.shelf_book_chapter_update_tip);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("更新5章", badge.getText().toString());
        assertNotNull(tile("我的分组"));
        assertNull(tile("星河尽头的信"));
        RecyclerView rv = grid();
        View last = rv.getChildAt(rv.getChildCount() - 1);
        assertEquals(View.INVISIBLE, last.findViewById(R.id.txt_book_name).getVisibility());

        bookTile.performClick();
        Intent started = shadowOf(frame).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), started.getComponent().getClassName());
        tile("我的分组").performClick();
        settle();
        assertTrue(frame.isGroupShow());
    }

    private static List<String> recommendedIds() throws Exception {
        // Fetches the recommend list straight from the server with updatetime=-1, so the test
        // knows which ids the shelf should receive.
        JSONArray data = new JSONObject(VolumeManager.httpGet(StubServer.baseUrl() + "/cx/recommendBooks?updatetime=-1")).getJSONArray("data");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) ids.add(data.getJSONObject(i).getString("bookId"));
        return ids;
    }

    private List<String> recommendGroupIds() {
        List<String> ids = new ArrayList<>();
        // Reads the ids stored under GlobalConstants.RECOMMEND_GROUP_ID from the DAO rather than
        // from the grid.
        for (ShelfBook b : dao.getGroupBooks(GlobalConstants.RECOMMEND_GROUP_ID)) ids.add(b.getBookId());
        return ids;
    }

    @Test
    public void recommendedBooksFillTheGroup_skipStoredBooks_refreshReplacesNotDuplicates() throws Exception {
        List<String> server = recommendedIds();
        assertTrue(server.size() >= 2);
        dao.insert(book(server.get(0), "已在书架", ""));
        startShelf();
        waitFor("recommend group", new Callable<Boolean>() {
            public Boolean call() {
                return !recommendGroupIds().isEmpty();
            }
        });
        // expected holds every recommended id except the first, which is already on the shelf.
        List<String> expected = new ArrayList<>(server.subList(1, server.size()));
        assertEquals(new HashSet<>(expected), new HashSet<>(recommendGroupIds()));
        assertEquals("", dao.getBook(server.get(0)).getGroupId());
        assertNotNull(tile("今日推荐"));

        ShelfBook old = dao.getBook(server.get(1));
        old.setBookName("旧名字");
        dao.updateBook(old);
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) shelf.getView().findViewById(R.id.content_grid_view_layout);
        pull(swipe);
        waitFor("refresh", new Callable<Boolean>() {
            public Boolean call() {
                return !swipe.isRefreshing();
            }
        });
        List<String> after = recommendGroupIds();
        assertEquals(expected.size(), after.size());
        assertEquals(new HashSet<>(expected), new HashSet<>(after));
        assertNotEquals("旧名字", dao.getBook(server.get(1)).getBookName());
        // Counting group rows with the recommend id catches a refresh that inserts the group a
        // second time.
        int groups = 0;
        for (ShelfBookGroup g : CacheDatabase.getShelfBookGroupDao().getGroups())
            if (GlobalConstants.RECOMMEND_GROUP_ID.equals(g.getGroupId())) groups++;
        assertEquals(1, groups);
    }

    private AlertDialog latestDialog() {
        // Settles first, so a dialog shown by a posted task is registered before the latest one is
        // read.
        settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void selectMode_selectAll_deleteWithAndWithoutFiles_moveToGroup() throws Exception {
        ShelfBook x = book("10004", "雨落长安", ""), y = book("10005", "月下小食堂", ""), z = book("10006", "第七个房间", "");
        dao.insert(x);
        dao.insert(y);
        dao.insert(z);
        group("g1", "我的分组");
        dao.insert(book("10007", "山海旧事", "g1"));
        File xFile = chapterFile("10004"), yFile = chapterFile("10005");
        startShelf();

        frame.onItemLongClick(x);
        settle();
        assertEquals("全选", titleRightText());
        shelf.getView().findViewById(R.id.title_bar_right).performClick();
        settle();
        Set<String> selected = new HashSet<>();
        for (ShelfBook b : ShelfHelper.getSelectedBooks()) selected.add(b.getBookId());
        assertTrue(selected.containsAll(java.util.Arrays.asList("10004", "10005", "10006", "10007")));
        assertEquals("取消全选", titleRightText());
        shelf.getView().findViewById(R.id.title_bar_right).performClick();
        settle();
        assertTrue(ShelfHelper.getSelectedBooks().isEmpty());

        // Marking x selected directly makes the delete dialog act on x alone.
        ShelfHelper.setBookSelected(x, true);
        shelf.showDeleteDialog();
        AlertDialog dialog = latestDialog();
        assertTrue(find(dialog.getWindow().getDecorView(), CheckBox.class).isChecked());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(dao.isInShelf("10004"));
        assertFalse(xFile.exists());

        // Each later action begins with a long-click on its own book before that book is marked
        // selected.
        frame.onItemLongClick(y);
        ShelfHelper.setBookSelected(y, true);
        shelf.showDeleteDialog();
        dialog = latestDialog();
        find(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(dao.isInShelf("10005"));
        assertTrue("only-remote keeps the downloaded chapters", yFile.exists());

        frame.onItemLongClick(z);
        ShelfHelper.setBookSelected(z, true);
        shelf.showMoveDialog();
        dialog = latestDialog();
        int index = -1;
        // Dialog items are matched by their string value, so the test does not depend on where g1
        // sits in the list.
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
            if ("我的分组".equals(String.valueOf(dialog.getListView().getAdapter().getItem(i)))) index = i;
        assertTrue(index >= 0);
        shadowOf(dialog).clickOnItem(index);
        settle();
        assertEquals("g1", dao.getBook("10006").getGroupId());
        assertNull(tile("第七个房间"));
    }

    @Test
    public void downloadShowsRingAndMessages_chaptersLandInBookFolder() throws Exception {
        final ShelfBook d = book("10002", "星河尽头的信", "");
        dao.insert(d);
        startShelf();
        shelf.downloadBook(d);
        Intent si = shadowOf(app).getNextStartedService();
        assertEquals(ChapterDownloadManager.class.getName(), si.getComponent().getClassName());
        assertEquals(3127, si.getIntExtra(ChapterDownloadManager.EXTRA_ACTION, 0));

        // The service is only created here, so the blocking task can be queued on its private
        // worker executor before startCommand hands over the download.
        ServiceController<ChapterDownloadManager> sc = Robolectric.buildService(ChapterDownloadManager.class, si).create();
        Field f = ChapterDownloadManager.class.getDeclaredField("worker");
        f.setAccessible(true);
        // The latch holds a task on the same executor ahead of the download, so the start toast
        // and progress ring can be checked first. countDown below releases it.
        final CountDownLatch hold = new CountDownLatch(1);
        ((ExecutorService) f.get(sc.get())).execute(new Runnable() {
            public void run() {
                try {
                    hold.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        sc.startCommand(0, 1);
        settle();
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, tile("星河尽头的信").findViewById(R.id.layout_progress).getVisibility());

        hold.countDown();
        // The download counts as done when the manager holds no state for 10002 and the completion
        // toast is the latest one.
        waitFor("download end", new Callable<Boolean>() {
            public Boolean call() {
                return ChapterDownloadManager.getDownloadState("10002") == null
                        && "《星河尽头的信》下载完成".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Every non-VIP chapter of the book must have a file and every VIP chapter none. The
        // assertion message names the chapter id.
        for (Chapter c : VolumeManager.allChapters(VolumeManager.getInstance().getVolumes("10002"))) {
            assertEquals(c.getId(), !c.isVipChapter(), ContentPaths.getChapterFile("10002", c.getId()).exists());
        }
        assertEquals(View.GONE, tile("星河尽头的信").findViewById(R.id.layout_progress).getVisibility());
        assertNotNull(dao.getBook("10002").getLastChapter());
    }

    @Test
    public void longPressSelectsTheBook_downloadFetchesEverySelectedBook() throws Exception {
        dao.insert(book("10001", "青石巷的灯", ""));
        dao.insert(book("10002", "星河尽头的信", ""));
        startShelf();
        tile("青石巷的灯").performLongClick();
        settle();
        TextView delete = (TextView) frame.findViewById(R.id.frame_select_delete);
        assertEquals("删除(1)", delete.getText().toString());
        tile("星河尽头的信").performClick();
        assertEquals("删除(2)", delete.getText().toString());

        frame.findViewById(R.id.frame_select_download).performClick();
        assertEquals(View.GONE, frame.findViewById(R.id.frame_select_bar).getVisibility());
        ServiceController<ChapterDownloadManager> sc = null;
        // Every started intent goes to one service instance, created from the first intent,
        // through direct onStartCommand calls. The loop ends when no started service is left.
        for (Intent si; (si = shadowOf(app).getNextStartedService()) != null; ) {
            if (sc == null) sc = Robolectric.buildService(ChapterDownloadManager.class, si).create();
            sc.get().onStartCommand(si, 0, 1);
        }
        for (final String id : new String[]{"10001", "10002"}) {
            waitFor("download of " + id, new Callable<Boolean>() {
                public Boolean call() {
                    // A book counts as done once its state is gone and the file for chapter id
                    // plus 01 exists, for example 1000101 for book 10001.
                    return ChapterDownloadManager.getDownloadState(id) == null
                            && ContentPaths.getChapterFile(id, id + "01").exists();
                }
            });
        }
        assertEquals("《星河尽头的信》下载完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncBookSavesToShelfOutOfItsGroupAndStartsDownload() throws Exception {
        group("g1", "我的分组");
        dao.insert(book("10003", "剑鸣九州", "g1"));
        ShelfBookSyncManager.getInstance().syncBook(book("10008", "晚风与你", "x"));
        final ShadowApplication shadowApp = shadowOf(app);
        waitFor("download started", new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent in place, so getNextStartedService below can still take
                // it.
                return shadowApp.peekNextStartedService() != null;
            }
        });
        Intent si = shadowApp.getNextStartedService();
        DownloadTask task = (DownloadTask) si.getSerializableExtra(ChapterDownloadManager.EXTRA_TASK);
        assertEquals("10008", task.getBookId());
        assertEquals(VolumeManager.allChapters(VolumeManager.getInstance().getVolumes("10008")).size(), task.getNeedDownloadChapters().size());
        assertTrue(dao.isInShelf("10008"));
        assertEquals("", dao.getBook("10008").getGroupId());

        ShelfBookSyncManager.getInstance().syncBook(dao.getBook("10003"));
        waitFor("second download", new Callable<Boolean>() {
            public Boolean call() {
                return shadowApp.peekNextStartedService() != null;
            }
        });
        assertEquals("", dao.getBook("10003").getGroupId());
        ShelfBookSyncManager.getInstance().stop();
    }

    @Test
    public void titleMenuReachesImport_searchButtonOpensSearch() throws Exception {
        dao.insert(book("10001", "青石巷的灯", ""));
        startShelf();
        shelf.getView().findViewById(R.id.title_bar_right).performClick();
        settle();
        // the shelf's own menu (an ad popup may open on the main screen meanwhile)
        java.lang.reflect.Field field = BookShelfFragment.class.getDeclaredField("floatMenu");
        field.setAccessible(true);
        PopupWindow menu = (PopupWindow) field.get(shelf);
        assertTrue(menu.isShowing());
        View importItem = null;
        ViewGroup content = (ViewGroup) menu.getContentView();
        // Every child of the menu's content is cast to TextView, and the import entry is chosen by
        // its text.
        for (int i = 0; i < content.getChildCount(); i++)
            if ("导入本地书".equals(((TextView) content.getChildAt(i)).getText().toString())) importItem = content.getChildAt(i);
        importItem.performClick();
        assertFalse(menu.isShowing());
        assertEquals(ImportLocalBookActivity.class.getName(), shadowOf(frame).getNextStartedActivity().getComponent().getClassName());

        shelf.getView().findViewById(R.id.title_bar_right2).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(frame).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w360dp-h510dp")
    public void aShortGridBelowTheTitleBarIsNotScrollable() throws Exception {
        // an ad-free user: no notice row or banner arrives to change the grid's place meanwhile
        AccountData user = new AccountData();
        user.setShieldAd(1);
        GlobalApp.getInstance().setUser(user);
        settle();
        dao.insert(book("10001", "青石巷的灯", ""));
        dao.insert(book("10002", "星河尽头的信", ""));
        startShelf();
        // The recommend group tile depends on the server's answer after start, so the check waits
        // until that tile is laid out.
        waitFor("recommended group tile", new Callable<Boolean>() {
            public Boolean call() {
                return tile("今日推荐") != null;
            }
        });
        // two rows of tiles (group, books, add tile), ending less than the title bar's height above
        // the grid's bottom edge
        assertFalse(shelf.canChildScrollUp());
    }

    private String firstTileName() {
        // Settles first, so a pending layout pass has placed the first child before it is read.
        settle();
        return ((TextView) grid().getChildAt(0).findViewById(R.id.txt_book_name)).getText().toString();
    }

    @Test
    public void bookOpenedInTheReaderMovesToTheFront() throws Exception {
        // b was last read 60 seconds before a, so a leads the grid at first. Building ReadActivity
        // from the intent that the click on b started is enough to bring b in front.
        ShelfBook a = book("10001", "青石巷的灯", ""), b = book("10005", "月下小食堂", "");
        b.setLastReadTime(a.getLastReadTime() - 60000);
        dao.insert(a);
        dao.insert(b);
        startShelf();
        assertTrue(grid().indexOfChild(tile("青石巷的灯")) < grid().indexOfChild(tile("月下小食堂")));
        tile("月下小食堂").performClick();
        Robolectric.buildActivity(ReadActivity.class, shadowOf(frame).getNextStartedActivity()).setup();
        assertTrue(grid().indexOfChild(tile("月下小食堂")) < grid().indexOfChild(tile("青石巷的灯")));
    }

    /** Impressions the GDT stand-in reported for the shelf's feed slot. */
    private static int gdtShows() {
        int n = 0;
        // optString returns a default instead of throwing, so a report that lacks one of the four
        // fields simply does not match.
        for (JSONObject o : AdApi.reports())
            if ("track".equals(o.optString("kind")) && "GDT".equals(o.optString("sdk")) && "show".equals(o.optString("ev")) && "gdt_feed".equals(o.optString("slot"))) n++;
        return n;
    }

    @Test
    public void shelfFeedAdShowsAsTheFirstTileAndReportsItsImpression() throws Exception {
        // before is taken first, so impressions reported by earlier tests cannot satisfy the wait.
        // The book's tile must still be on the grid next to the ad tile.
        dao.insert(book("10001", "青石巷的灯", ""));
        final int before = gdtShows();
        startShelf();
        waitFor("ad tile and its impression", new Callable<Boolean>() {
            public Boolean call() {
                return grid().getChildCount() > 0 && "推广".equals(firstTileName()) && gdtShows() > before;
            }
        });
        assertNotNull(tile("青石巷的灯"));
    }
}
