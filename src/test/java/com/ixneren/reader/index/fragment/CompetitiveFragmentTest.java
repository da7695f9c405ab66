/*
 * Exercises the board tab of FrameActivity through Robolectric against StubServer by inspecting
 * its BoardAdapter. It reads item view types, rows bound into fresh holders, and paging state:
 * page index, loading flag and can-load-more. setUp starts the server and opens FrameActivity at
 * index 0. It waits for a CompetitiveFragment whose adapter has rows, then drains intents started
 * during startup, so next() returns only what a test triggers. Several tests replace server routes
 * with StubServer.get to shape the board or its pages. They then reload through
 * onHiddenChanged(false), pull-to-refresh or scrollToEnd, and poll with waitFor.
 */
package com.ixneren.reader.index.fragment;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixneren.reader.index.BoardHelper;
import com.ixneren.reader.index.adapter.BoardAdapter;
import com.ixneren.reader.index.view.BoardCarouselBannerView;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.reader.util.BitmapUtil;
import com.mianfeia.book.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The board tab (channel 0) of FrameActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class CompetitiveFragmentTest {
    /**
     * Read once at class load; the expected links in the tests are built from it.
     */
    private static final String BASE = StubServer.baseUrl();
    private Application app;
    /**
     * All four are assigned inside setUp's wait, which re-reads list and adapter on each poll
     * until the adapter has rows.
     */
    private FrameActivity frame;
    private CompetitiveFragment board;
    private RecyclerView list;
    private BoardAdapter adapter;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        frame = Robolectric.buildActivity(FrameActivity.class, FrameActivity.instance(app, 0)).setup().get();
        waitFor("board rows", new Callable<Boolean>() {
            public Boolean call() {
                for (Fragment f : frame.getSupportFragmentManager().getFragments()) {
                    if (f instanceof CompetitiveFragment && f.getView() != null) board = (CompetitiveFragment) f;
                }
                if (board == null) return false;
                list = (RecyclerView) board.getView().findViewById(R.id.tab_competitive_list_view);
                adapter = (BoardAdapter) list.getAdapter();
                return adapter.getItemCount() > 0;
            }
        });
        while (next() != null) {
            // screens started while setting up are not the test's
        }
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /**
     * Unlike the shelf test's version, this runs only what is already due with idle() and never
     * advances the clock. 300 polls with 20 ms sleeps give about 6 s of wall time.
     */
    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(20);
        }
        fail("timed out: " + what);
    }

    /**
     * Ad rows are left out, so section order can be checked regardless of where ad slots fall.
     */
    private List<Integer> types() {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) != BoardAdapter.TYPE_AD) types.add(adapter.getItemViewType(i));
        }
        return types;
    }

    private int position(int type, int nth) {
        // nth is zero-based, because the comparison uses its value before the decrement.
        // position(TYPE_AD, 1) skips the first ad row and returns the second, and -1 means there
        // are fewer than nth+1 rows of that type.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == type && nth-- == 0) return i;
        }
        return -1;
    }

    /** The row at pos, bound in a fresh holder. */
    private View row(int pos) {
        // Calls onCreateViewHolder and onBindViewHolder directly, so the returned view reflects
        // the adapter's current data at pos whether or not that row is on screen.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(pos));
        adapter.onBindViewHolder(holder, pos);
        return holder.itemView;
    }

    private int titleRow(String title) {
        // Walks the title rows in order, binding each to compare its text. The loop ends with -1
        // once position runs out.
        for (int nth = 0; ; nth++) {
            int pos = position(BoardAdapter.TYPE_TITLE, nth);
            if (pos < 0) return -1;
            TextView view = (TextView) row(pos).findViewById(R.id.item_board_title_view);
            if (title.equals(view.getText().toString())) return pos;
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The user scrolls to the end and lets go. */
    @SuppressWarnings("unchecked")
    private void scrollToEnd() throws Exception {
        // Scrolling is retried on each poll until the adapter's last position is completely
        // visible.
        final android.support.v7.widget.LinearLayoutManager manager = (android.support.v7.widget.LinearLayoutManager) list.getLayoutManager();
        waitFor("end of the list in view", new Callable<Boolean>() {
            public Boolean call() {
                list.scrollToPosition(adapter.getItemCount() - 1);
                shadowOf(Looper.getMainLooper()).idle();
                return manager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1;
            }
        });
        // The listeners live in RecyclerView's private mScrollListeners list, read by reflection.
        // Each gets a zero scroll and then the idle state, as when a drag ends. The list is copied
        // first, so a listener that removes itself does not break the loop.
        Field field = RecyclerView.class.getDeclaredField("mScrollListeners");
        field.setAccessible(true);
        for (RecyclerView.OnScrollListener l : new ArrayList<>((List<RecyclerView.OnScrollListener>) field.get(list))) {
            l.onScrolled(list, 0, 0);
            l.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        }
    }

    private Intent next() {
        // Taken from the application's shadow, so starts from any context count; returns null once
        // none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void showsEverySectionOfChannel0_withTitlesBooksAndAPagingFooter() throws Exception {
        List<Integer> types = types();
        int[] kinds = {BoardAdapter.TYPE_CAROUSEL, BoardAdapter.TYPE_IMAGE_TAGS, BoardAdapter.TYPE_BIG_BANNER,
                BoardAdapter.TYPE_SEARCH_RECOMMEND, BoardAdapter.TYPE_SMALL_BANNER, BoardAdapter.TYPE_TXT_TAGS,
                BoardAdapter.TYPE_SEARCH_RESULT, BoardAdapter.TYPE_SPECIAL, BoardAdapter.TYPE_SCROLL_BOOKS};
        for (int kind : kinds) assertTrue("row type " + kind + " in " + types, types.contains(kind));
        assertEquals(BoardAdapter.TYPE_CAROUSEL, (int) types.get(0));
        assertEquals(BoardAdapter.TYPE_LOAD_MORE, (int) types.get(types.size() - 1));
        assertEquals(108, adapter.getLastBoardInfo().getId());
        assertEquals(View.GONE, board.getView().findViewById(R.id.board_no_data_view).getVisibility());

        View grid = row(titleRow("主编力荐") + 1);
        assertEquals("青石巷的灯", text(grid, R.id.item_search_recommend_tv));
        assertEquals("林晚舟", text(grid, R.id.item_search_author_tv));
        assertEquals("更多", text(row(titleRow("主编力荐")), R.id.item_board_title_action_view));
        View listRow = row(titleRow("最近更新") + 1);
        assertEquals("剑鸣九州", text(listRow, R.id.search_result_title_view));
        assertEquals("玄幻", text(listRow, R.id.search_result_type_view));
        // 6 books fill two grid rows: no placeholder before the next section
        assertEquals("晚风与你", text(row(titleRow("主编力荐") + 6), R.id.item_search_recommend_tv));

        // a book opens its detail, a banner its link, the special its page
        grid.performClick();
        assertEquals("com.ixneren.reader.ui.BookDetailActivity", next().getComponent().getClassName());
        row(position(BoardAdapter.TYPE_SMALL_BANNER, 0)).performClick();
        Intent channel = next();
        assertEquals("com.ixneren.reader.ui.BoardActivity", channel.getComponent().getClassName());
        assertEquals(2, channel.getIntExtra("channel", -1));
        row(position(BoardAdapter.TYPE_SPECIAL, 0)).findViewById(R.id.item_board_special_content_view).performClick();
        Intent web = next();
        assertEquals("com.ixneren.reader.ui.view.StartNewWebActivity", web.getComponent().getClassName());
        assertEquals(BASE + "/cx/special?id=1", web.getStringExtra("url"));
    }

    @Test
    public void scrollingToTheEndAppendsPagesOfTheLastBoardUntilNoMore() throws Exception {
        // before includes the footer, which is the last row.
        final int before = adapter.getItemCount();
        scrollToEnd();
        waitFor("page 1", new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getItemCount() > before && adapter.canLoadMore();
            }
        });
        assertEquals(1, adapter.getPageIndex());
        // Page 1 adds three rows ahead of the footer, so position before-1, where the footer was,
        // now holds the first new book.
        assertEquals(before + 3, adapter.getItemCount());
        assertEquals("剑鸣九州", text(row(before - 1), R.id.item_search_recommend_tv));

        scrollToEnd();
        waitFor("page 2", new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getPageIndex() == 2 && !adapter.isLoadingMore();
            }
        });
        // two books and one placeholder finish the row; the footer says there is no more
        assertEquals(before + 6, adapter.getItemCount());
        assertEquals("", text(row(adapter.getItemCount() - 2), R.id.item_search_recommend_tv));
        // Page 2 also added three rows, for before+6 in all, and canLoadMore turns false, so no
        // further page is requested.
        assertFalse(adapter.canLoadMore());
        View footer = row(adapter.getItemCount() - 1);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals("没有更多了", text(footer, R.id.item_load_more_view));
    }

    @Test
    public void textTagRefreshShowsTheNextSetOfThatBoard() throws Exception {
        // tagsRow is final for use in the callable. The tags view is rebound fresh on each poll,
        // because the view bound here keeps the old set.
        final int tagsRow = position(BoardAdapter.TYPE_TXT_TAGS, 0);
        final ViewGroup tags = (ViewGroup) row(tagsRow).findViewById(R.id.item_board_txt_tags_view);
        assertEquals("青石巷", ((TextView) tags.getChildAt(0)).getText().toString());
        assertEquals(6, tags.getChildCount());

        // The action view on the 大家都在搜 title asks for the next set of that board's tags.
        row(titleRow("大家都在搜")).findViewById(R.id.item_board_title_action_view).performClick();
        waitFor("new tags", new Callable<Boolean>() {
            public Boolean call() {
                ViewGroup now = (ViewGroup) row(tagsRow).findViewById(R.id.item_board_txt_tags_view);
                return "灯塔".equals(((TextView) now.getChildAt(0)).getText().toString());
            }
        });
        // a tag opens the book it names
        ViewGroup now = (ViewGroup) row(tagsRow).findViewById(R.id.item_board_txt_tags_view);
        now.getChildAt(1).performClick();
        Intent detail = next();
        assertEquals("com.ixneren.reader.ui.BookDetailActivity", detail.getComponent().getClassName());
    }

    @Test
    public void handleUrlRoutesEachKindOfLinkToItsScreen() {
        String[][] routes = {
                {"client://channel_3", "com.ixneren.reader.ui.BoardActivity"},
                {"client://make_money", "com.ixneren.reader.ui.FrameActivity"},
                {BASE + "/cx/bookDetail?bookid=10002", "com.ixneren.reader.ui.BookDetailActivity"},
                {BASE + "/cx/vip/myVip", "com.ixneren.reader.monthly.MonthlyActivity"},
                {BASE + "/cx/special?id=1", "com.ixneren.reader.ui.view.StartNewWebActivity"},
                {"readBook:10001,青石巷的灯,林晚舟", "com.ixneren.reader.ui.ReadActivity"}};
        for (String[] route : routes) {
            BoardHelper.handleUrl(frame, route[0]);
            Intent intent = next();
            assertNotNull(route[0], intent);
            assertEquals(route[0], route[1], intent.getComponent().getClassName());
        }
        BoardHelper.handleUrl(frame, "readBook:10001,青石巷的灯");
        BoardHelper.handleUrl(frame, "client://unknown");
        assertNull(next());
    }

    @Test
    public void aPageAskedForTheOldListIsDroppedWhenTheListIsReplaced() throws Exception {
        // The page answer is delayed 800 ms, so the board can be replaced while the page request
        // is still pending.
        StubServer.get("/cx/boardPage", req -> {
            Thread.sleep(800);
            return new org.json.JSONObject("{\"code\":\"SUCCESS\",\"data\":{\"books\":[{\"bookId\":\"10001\",\"bookName\":\"迟到的书\"}],\"hasMore\":true}}");
        });
        // (an ad slot follows each of the first two sections, so the book board comes third)
        StubServer.get("/cx/board", req -> new org.json.JSONObject("{\"code\":\"SUCCESS\",\"data\":{\"sections\":["
                + "{\"id\":301,\"type\":\"IMAGE_TAG\",\"tags\":[{\"name\":\"都市\"}]},"
                + "{\"id\":302,\"type\":\"SPECIAL\",\"specials\":[{\"id\":9,\"name\":\"专题\"}]},"
                + "{\"id\":300,\"type\":\"LIST_BOOK\",\"title\":\"新榜\",\"headerVisible\":true,\"books\":[{\"bookId\":\"10006\",\"bookName\":\"第七个房间\"}]}]}}"));
        // The scroll asks for a page of the old last board, which now waits on the delayed answer.
        scrollToEnd();
        assertTrue(adapter.isLoadingMore());
        // onHiddenChanged(false) reloads the board, which now ends with list section 300.
        board.onHiddenChanged(false);
        waitFor("new list", new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getLastBoardInfo() != null && adapter.getLastBoardInfo().getId() == 300;
            }
        });
        // 1200 ms outlasts the 800 ms delay, so the late page has answered, and the idle then
        // delivers anything it posted. The page index stays 0, the list section keeps its own
        // book, no SEARCH_RECOMMEND row exists, and paging can still continue.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adapter.getPageIndex());
        assertEquals("第七个房间", text(row(position(BoardAdapter.TYPE_SEARCH_RESULT, 0)), R.id.search_result_title_view));
        assertEquals(-1, position(BoardAdapter.TYPE_SEARCH_RECOMMEND, 0));
        assertTrue(adapter.canLoadMore());
    }

    @Test
    public void aFailedPageShowsTheFailureFooterAndCanBeRetried_sameAnswerKeepsTheList() throws Exception {
        // Every page request throws on the server, so the first page fails.
        StubServer.get("/cx/boardPage", req -> {
            throw new IllegalStateException("down");
        });
        scrollToEnd();
        waitFor("failure footer", new Callable<Boolean>() {
            public Boolean call() {
                return !adapter.isLoadingMore();
            }
        });
        // After a failure paging stays possible, and the footer shows the failure text.
        assertTrue(adapter.canLoadMore());
        assertEquals("加载失败，请稍后重试", text(row(adapter.getItemCount() - 1), R.id.item_load_more_view));

        // The server is restarted before the retry, which is then expected to append three rows.
        StubServer.stop();
        StubServer.start();
        final int before = adapter.getItemCount();
        scrollToEnd();
        waitFor("retried page", new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getItemCount() == before + 3;
            }
        });
        // reloading the same board keeps the pages already shown
        board.onHiddenChanged(false);
        // Ten rounds of a 100 ms sleep and an idle give the reload about a second to land before
        // the count and page index are checked.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(before + 3, adapter.getItemCount());
        assertEquals(1, adapter.getPageIndex());
    }

    /** A board of one list section with one book. */
    private static final String SHORT_BOARD = "{\"code\":\"SUCCESS\",\"data\":{\"sections\":["
            + "{\"id\":300,\"type\":\"LIST_BOOK\",\"title\":\"新榜\",\"headerVisible\":true,\"books\":[{\"bookId\":\"10006\",\"bookName\":\"第七个房间\"}]}]}}";

    @Test
    public void pullToRefreshReloadsTheBoardFromTheServer() throws Exception {
        StubServer.get("/cx/board", req -> new org.json.JSONObject(SHORT_BOARD));
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) board.getView().findViewById(R.id.tab_competitive_refresh_layout);
        // pull fires the layout's own refresh listener, the same path a drag takes.
        BookShelfFragmentTest.pull(refresh);
        waitFor("refreshed board", new Callable<Boolean>() {
            public Boolean call() {
                return position(BoardAdapter.TYPE_CAROUSEL, 0) == -1;
            }
        });
        // The indicator must already be off once the new board is shown.
        assertFalse(refresh.isRefreshing());
        assertEquals("第七个房间", text(row(position(BoardAdapter.TYPE_SEARCH_RESULT, 0)), R.id.search_result_title_view));
    }

    @Test
    public void aReboundBookCellIsNotTheTargetOfTheEarlierBooksCoverStillLoading() {
        int[][] cells = {{titleRow("主编力荐") + 1, R.id.item_search_recommend_iv}, {titleRow("最近更新") + 1, R.id.search_result_cover_view}};
        for (int[] cell : cells) {
            BitmapUtil.clearCache();
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(cell[0]));
            adapter.onBindViewHolder(holder, cell[0]);
            Object loading = holder.itemView.findViewById(cell[1]).getTag();
            assertNotNull(loading);
            // the next book's cover is already cached
            BitmapUtil.cacheBitmap((String) row(cell[0] + 1).findViewById(cell[1]).getTag(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
            adapter.onBindViewHolder(holder, cell[0] + 1);
            assertNull(holder.itemView.findViewWithTag(loading));
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h690dp")
    public void aShortBoardBelowTheTitleBarIsNotScrollable() throws Exception {
        StubServer.get("/cx/board", req -> new org.json.JSONObject(SHORT_BOARD));
        board.onHiddenChanged(false);
        waitFor("short board", new Callable<Boolean>() {
            public Boolean call() {
                return position(BoardAdapter.TYPE_CAROUSEL, 0) == -1;
            }
        });
        // The extra 100 ms of looper time lets the layout settle after the new rows arrive, before
        // canScrollDown is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // its rows end less than the title bar's height above the list's bottom edge
        assertFalse(board.canScrollDown());
    }

    @Test
    public void anEmptyBoardShowsNoData_offlineShowsNoNetwork_andATapRetries() throws Exception {
        // An empty sections array leaves the adapter with no rows and shows the EmptyView, whose
        // message is its second child.
        StubServer.get("/cx/board", req -> new org.json.JSONObject("{\"code\":\"SUCCESS\",\"data\":{\"sections\":[]}}"));
        board.onHiddenChanged(false);
        final EmptyView empty = (EmptyView) board.getView().findViewById(R.id.board_no_data_view);
        final TextView message = (TextView) empty.getChildAt(1);
        waitFor("no-data view", new Callable<Boolean>() {
            public Boolean call() {
                return empty.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(0, adapter.getItemCount());
        assertEquals("暂无内容，点击重试", message.getText().toString());

        // The current NetworkInfo is kept so it can be restored. With no active network and the
        // server down, a tap on the empty view leads to the no-network message.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        StubServer.stop();
        empty.performClick();
        waitFor("no-network view", new Callable<Boolean>() {
            public Boolean call() {
                return "网络未连接".equals(message.getText().toString());
            }
        });
        assertEquals(View.VISIBLE, empty.getVisibility());

        // With the network and server back, a tap reloads the full board: rows return, the empty
        // view hides, and the carousel is first again.
        shadowOf(cm).setActiveNetworkInfo(network);
        StubServer.start();
        empty.performClick();
        waitFor("board again", new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getItemCount() > 0;
            }
        });
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(BoardAdapter.TYPE_CAROUSEL, adapter.getItemViewType(0));
    }

    @Test
    public void feedAdRowsAndCarouselAdPagesComeWhereTheBoardAsks() throws Exception {
        // channel 0's slots follow its first two sections: GG-45 (a GDT feed ad), GG-57 (an own ad)
        final int tagsAd = position(BoardAdapter.TYPE_IMAGE_TAGS, 0) + 1;
        final int bannerAd = position(BoardAdapter.TYPE_BIG_BANNER, 0) + 1;
        // Exactly two ad rows exist, each right after its section, so a third lookup gives -1.
        assertEquals(tagsAd, position(BoardAdapter.TYPE_AD, 0));
        assertEquals(bannerAd, position(BoardAdapter.TYPE_AD, 1));
        assertEquals(-1, position(BoardAdapter.TYPE_AD, 2));
        // Both ads fill in later: the feed ad's view turns visible and the own ad's title arrives.
        waitFor("feed ads filled", new Callable<Boolean>() {
            public Boolean call() {
                return row(tagsAd).findViewById(R.id.item_board_ad_view).getVisibility() == View.VISIBLE
                        && "热门好书".equals(text(row(bannerAd), R.id.adtitle));
            }
        });
        assertEquals(View.VISIBLE, row(tagsAd).findViewById(R.id.promotion_text).getVisibility());

        // the carousel's slots: GG-62 first, GG-63 second, GG-64 after the first banner
        ViewPager pager = (ViewPager) carousel().findViewById(R.id.board_carousel_pager);
        // Six pages are expected, the three banners plus the three ad pages. The expected order is
        // ad, ad, banner 1, ad, banner 2, banner 3.
        waitForAdPages(pager);
        List<View> pages = pages(pager);
        assertEquals("限时免费", text(pages.get(0), R.id.carousel_ad_title_view));
        assertTrue(imageUrl(pages.get(1)).endsWith("/ad/image/LOCAL_GG-63_1_img.png"));
        assertTrue(imageUrl(pages.get(2)).endsWith("/img/banner_1.png"));
        assertEquals(View.VISIBLE, pages.get(3).findViewById(R.id.carousel_ad_layout).getVisibility());
        assertTrue(imageUrl(pages.get(4)).endsWith("/img/banner_2.png"));
        assertTrue(imageUrl(pages.get(5)).endsWith("/img/banner_3.png"));
    }

    private BoardCarouselBannerView carousel() {
        // Uses the holder RecyclerView has laid out rather than a fresh binding, because the
        // pager's pages are read from the live view. The carousel row must be on screen, or the
        // holder is null.
        return (BoardCarouselBannerView) list.findViewHolderForAdapterPosition(position(BoardAdapter.TYPE_CAROUSEL, 0)).itemView;
    }

    /** Three banners and the three ad pages. */
    private static void waitForAdPages(ViewPager pager) throws Exception {
        // Runs up to 100 rounds of 50 ms looper time plus a 20 ms sleep. It stops once the adapter
        // reports six pages and six are attached as children, but only the count is asserted
        // afterwards.
        for (int i = 0; i < 100 && !(pager.getAdapter().getCount() == 6 && pager.getChildCount() == 6); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(6, pager.getAdapter().getCount());
    }

    /** The pager's pages in their order on screen. */
    private static List<View> pages(ViewGroup pager) {
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) pages.add(pager.getChildAt(i));
        // Child order follows the order in which pages were added, so sorting by left edge gives
        // their order on screen.
        Collections.sort(pages, (a, b) -> a.getLeft() - b.getLeft());
        return pages;
    }

    private static String imageUrl(View page) {
        // String.valueOf turns a missing tag into the text null, so endsWith fails as an assertion
        // rather than with a NullPointerException.
        return String.valueOf(page.findViewById(R.id.carousel_big_image_view).getTag());
    }
}
