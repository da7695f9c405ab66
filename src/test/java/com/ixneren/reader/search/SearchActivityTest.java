/*
 * Robolectric tests that drive the search screen end to end against StubServer, building
 * SearchActivity from an intent and checking what its SearchAdapter, suggestion list, empty view
 * and started intents show. setUp starts the server and empties the saved search history and the
 * shelf_book table, so each test begins with no history and an empty shelf. Answers arrive off the
 * main thread, so waitFor alternates idling the main looper with real sleeps until a condition
 * holds. Rows are inspected by binding fresh view holders and clicking their views, and offline
 * paths are exercised by clearing the active network on the shadow ConnectivityManager.
 */
package com.ixneren.reader.search;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.reader.ui.util.ShelfBookManager;
import com.ixneren.readerapi.entity.BookDetail;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** SearchActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class SearchActivityTest {
    /**
     * Set by start, or directly in the offline and ad tests; the row and type helpers read list
     * and adapter, so they only work after one of those has run.
     */
    private Application app;
    private SearchActivity activity;
    private RecyclerView list;
    private SearchAdapter adapter;

    @Before
    public void setUp() {
        // The server runs before any activity is built, so the first requests made during setup
        // get answers.
        StubServer.start();
        // Any code that checks the external storage state sees it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // History and shelf contents persist across tests through singletons and the database, so
        // they are wiped here; otherwise checks such as the history row at index 1 or the book not
        // yet being on the shelf would depend on test order.
        SearchManager.getInstance().clearHistory();
        com.ixneren.readerapi.db.CacheDatabase.getInstance().getWritableDatabase().execSQL("DELETE FROM shelf_book");
    }

    @After
    public void tearDown() {
        // SearchManager is stopped before the server it sends requests to.
        SearchManager.getInstance().stop();
        StubServer.stop();
    }

    /**
     * Polls up to 300 rounds, each advancing the main looper by 20 ms and then sleeping 20 ms of
     * real time, so it gives up after roughly six seconds. The condition is checked after idling,
     * so callbacks that background threads posted to the main thread have already run. On timeout
     * the test fails with the given label.
     */
    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (done.call()) return;
            Thread.sleep(20);
        }
        fail("timed out: " + what);
    }

    /**
     * setup() takes the activity through create, start and resume, and the wait then blocks until
     * the adapter has at least one row. A screen expected to stay empty therefore cannot be
     * started this way.
     */
    private void start(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.search_recycler_view);
        adapter = (SearchAdapter) list.getAdapter();
        waitFor("rows", new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getItemCount() > 0;
            }
        });
    }

    /**
     * A snapshot of the view type at each position, which the tests use to find section boundaries
     * with indexOf and lastIndexOf.
     */
    private List<Integer> types() {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) types.add(adapter.getItemViewType(i));
        return types;
    }

    /**
     * Each call creates a new, detached holder for the position's view type and binds it. The
     * returned view reflects the adapter's current data, and clicks on it run the listeners set
     * during binding. Binding again later is how a test sees whether a change was kept in the data
     * rather than only in one view.
     */
    private View row(int pos) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(pos));
        adapter.onBindViewHolder(holder, pos);
        return holder.itemView;
    }

    /**
     * Only SearchBookItem entries are counted, so title, keyword, history and no-result rows are
     * skipped.
     */
    private List<String> resultNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof SearchBookItem) names.add(((SearchBookItem) adapter.getItem(i)).getBookName());
        }
        return names;
    }

    /**
     * Returns the first EditText found depth-first inside the title bar, which is the search box.
     */
    private EditText input() {
        return find(activity.findViewById(R.id.title_bar_view));
    }

    /**
     * Pre-order depth-first search that returns null when no EditText exists. The loop condition
     * re-checks instanceof, so a view that is not a ViewGroup ends the loop at once.
     */
    private static EditText find(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = find(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /**
     * The list is scrolled to its last row, and then each listener in RecyclerView's private
     * mScrollListeners, read by reflection, is called directly with a scroll and an idle state.
     * This triggers load-more logic without a real scroll gesture. The listeners are copied first
     * so that a listener adding or removing itself during the call cannot break the iteration.
     */
    @SuppressWarnings("unchecked")
    private void scrollToEnd() throws Exception {
        list.scrollToPosition(adapter.getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        Field field = RecyclerView.class.getDeclaredField("mScrollListeners");
        field.setAccessible(true);
        for (RecyclerView.OnScrollListener l : new ArrayList<>((List<RecyclerView.OnScrollListener>) field.get(list))) {
            l.onScrolled(list, 0, 0);
            l.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        }
    }

    @Test
    public void withoutKeyword_hotKeywordsChangeHistoryOpensAndClears_rankingAndDefaultKeywordShow() throws Exception {
        // History is saved before the screen starts so that a history section is built.
        SearchManager.getInstance().saveHistory("剑鸣");
        start(SearchActivity.createIntent(app));
        List<Integer> types = types();
        assertEquals(SearchAdapter.TYPE_HISTORY, (int) types.get(1));
        // Counts the keyword rows from the first to the last keyword position, assuming they are
        // contiguous. For example, keywords at positions 3 to 8 give 8 - 3 + 1 = 6.
        assertEquals(6, types.lastIndexOf(SearchAdapter.TYPE_KEYWORD) - types.indexOf(SearchAdapter.TYPE_KEYWORD) + 1);
        // Ranked books are the rows after the last title row. With 20 rows and the last title at
        // 10, 20 - 10 - 1 = 9, so the first ranked book sits at 20 - 9 = 11.
        int ranked = types.size() - types.lastIndexOf(SearchAdapter.TYPE_TITLE) - 1;
        assertEquals(9, ranked);
        SearchBookItem top = (SearchBookItem) adapter.getItem(types.size() - ranked);
        assertTrue(top.isRecommend());
        assertEquals(View.VISIBLE, row(types.size() - ranked).findViewById(R.id.search_result_ranking_view).getVisibility());
        assertEquals("剑鸣九州", input().getHint().toString());

        // 换一换
        final int firstKeyword = types.indexOf(SearchAdapter.TYPE_KEYWORD);
        // The row just before the first keyword is that section's title, and its action view asks
        // for new keywords. The wait ends once the first keyword slot holds the new answer, and
        // the box hint then follows the new default keyword.
        row(firstKeyword - 1).findViewById(R.id.item_search_title_action_view).performClick();
        waitFor("new keywords", new Callable<Boolean>() {
            public Boolean call() {
                return "修仙".equals(((RecommendItem) adapter.getItem(firstKeyword)).getKeyword());
            }
        });
        assertEquals("修仙", input().getHint().toString());

        // open the history, then clear it
        row(0).findViewById(R.id.item_search_title_action_view).performClick();
        View history = row(1);
        assertEquals(View.VISIBLE, history.findViewById(R.id.item_search_history_clear_view).getVisibility());
        history.findViewById(R.id.item_search_history_clear_view).performClick();
        assertTrue(SearchManager.getInstance().getHistory().isEmpty());
        assertFalse(types().contains(SearchAdapter.TYPE_HISTORY));

        // a book keyword opens the book and goes into the history
        int bookKeyword = types().indexOf(SearchAdapter.TYPE_KEYWORD) + 1;
        row(bookKeyword).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ixneren.reader.ui.BookDetailActivity", detail.getComponent().getClassName());
        assertEquals("星河尽头的信", SearchManager.getInstance().getHistory().get(0));
    }

    @Test
    public void typingShowsSuggestionsForTheTypedText_aTapGoesByItsType() throws Exception {
        start(SearchActivity.createIntent(app));
        final ListView mind = (ListView) activity.findViewById(R.id.search_mind_view);
        input().setText("周");
        waitFor("suggestions", new Callable<Boolean>() {
            public Boolean call() {
                return mind.getVisibility() == View.VISIBLE;
            }
        });
        SearchMindItem author = (SearchMindItem) mind.getAdapter().getItem(0);
        assertEquals("周远山", author.getWord());
        // A suggestion of type 2 opens StartNewWebActivity with a url carrying the author id. It
        // also hides the suggestion list and saves the word to history.
        assertEquals(2, author.getType());
        mind.performItemClick(null, 0, 0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ixneren.reader.ui.view.StartNewWebActivity", page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").contains("authorid=202"));
        assertEquals(View.GONE, mind.getVisibility());
        assertEquals("周远山", SearchManager.getInstance().getHistory().get(0));

        // answers for text no longer in the box are dropped: only "晚" counts
        input().setText("青");
        input().setText("晚");
        waitFor("suggestions for 晚", new Callable<Boolean>() {
            public Boolean call() {
                return mind.getVisibility() == View.VISIBLE;
            }
        });
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, mind.getAdapter().getCount());
        assertEquals("晚风与你", ((SearchMindItem) mind.getAdapter().getItem(0)).getWord());
        assertEquals("林晚舟", ((SearchMindItem) mind.getAdapter().getItem(1)).getWord());

        // an empty box submits nothing
        input().setText("");
        assertEquals(View.GONE, mind.getVisibility());
        activity.onRightClick(0);
        assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultsComePageByPage_thenNoMoreIsAsked_andARowAddsItsBookToTheShelf() throws Exception {
        // A keyword intent searches immediately. Page one holds 3 books, more pages remain, and
        // the keyword is saved to history.
        start(SearchActivity.createIntentWithKeyword(app, "人"));
        assertEquals(3, resultNames().size());
        assertTrue(adapter.canLoadMore());
        assertEquals("人", SearchManager.getInstance().getHistory().get(0));

        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, reaching the end asks for nothing and loading more stays
        // possible. Once the network is restored, the next scroll fetches page 2, which brings the
        // total to 5 and ends paging.
        shadowOf(cm).setActiveNetworkInfo(null);
        scrollToEnd();
        assertTrue(adapter.canLoadMore());
        shadowOf(cm).setActiveNetworkInfo(network);
        scrollToEnd();
        waitFor("page 2", new Callable<Boolean>() {
            public Boolean call() {
                return resultNames().size() == 5;
            }
        });
        assertFalse(adapter.canLoadMore());
        assertEquals(2, adapter.getPage());

        View first = row(0);
        // Only the first result row shows the bottom layout with the add and read buttons.
        assertEquals(View.VISIBLE, first.findViewById(R.id.search_result_btm_layout).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.search_result_btm_layout).getVisibility());
        String id = ((SearchBookItem) adapter.getItem(0)).getBookId();
        assertFalse(ShelfBookManager.getInstance().isInShelf(id));
        View add = first.findViewById(R.id.search_result_to_add_btn);
        // Adding puts the book on the shelf and hides the button. A freshly bound row also hides
        // it, so the state comes from the shelf or the data rather than only from this view.
        add.performClick();
        assertTrue(ShelfBookManager.getInstance().isInShelf(id));
        assertEquals(View.GONE, add.getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.search_result_to_add_btn).getVisibility());

        first.findViewById(R.id.search_result_to_read_btn).performClick();
        assertEquals("com.ixneren.reader.ui.ReadActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noResultShowsTheRecommendedBooks() throws Exception {
        // A keyword with no matches yields a no-result row, a title row, and then recommended
        // books starting at index 2. The item at index 4, the third recommendation, is expected to
        // report position 2.
        start(SearchActivity.createIntentWithKeyword(app, "zzz"));
        assertEquals(SearchAdapter.TYPE_NO_RESULT, adapter.getItemViewType(0));
        assertEquals(SearchAdapter.TYPE_TITLE, adapter.getItemViewType(1));
        assertEquals(SearchAdapter.TYPE_RECOMMEND, adapter.getItemViewType(2));
        assertEquals(2, ((BookDetail) adapter.getItem(4)).getPosition());
        row(2).performClick();
        assertEquals("com.ixneren.reader.ui.BookDetailActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLateAnswerForAnOlderKeywordIsIgnored() throws Exception {
        // The screen searches one keyword, and then a search for a different keyword is sent
        // straight to SearchManager. The listener flags when that answer is delivered, after which
        // the list must still show the screen's own 2 results.
        start(SearchActivity.createIntentWithKeyword(app, "周远山"));
        assertEquals(2, resultNames().size());
        final boolean[] delivered = {false};
        SearchManager.getInstance().addSearchListener(new SearchListenerAdapter() {
            @Override
            public void onSearchResultLoaded(boolean success, String keyword, int count, int totalPages, int page, List<SearchBookItem> books) {
                delivered[0] = "人".equals(keyword);
            }
        });
        SearchManager.getInstance().search(1, "人");
        waitFor("older answer", new Callable<Boolean>() {
            public Boolean call() {
                return delivered[0];
            }
        });
        assertEquals(2, resultNames().size());
        assertEquals("星河尽头的信", resultNames().get(0));
    }

    @Test
    public void searchingOfflineShowsTheNoNetworkView_aTapSearchesOnceOnline() throws Exception {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // The network is cleared before the activity is built, so start() cannot be used here
        // because it waits for rows. Instead the looper is idled for 600 ms, and the empty view's
        // second child should hold the no-network text while the adapter stays empty.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(SearchActivity.class, SearchActivity.createIntentWithKeyword(app, "人")).setup().get();
        adapter = (SearchAdapter) ((RecyclerView) activity.findViewById(R.id.search_recycler_view)).getAdapter();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        com.ixneren.reader.ui.view.EmptyView empty = (com.ixneren.reader.ui.view.EmptyView) activity.findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("网络未连接", ((TextView) empty.getChildAt(1)).getText().toString());
        assertEquals(0, adapter.getItemCount());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Once the network is back, tapping the empty view searches again, and the view hides when
        // 3 results arrive.
        empty.performClick();
        waitFor("results", new Callable<Boolean>() {
            public Boolean call() {
                return resultNames().size() == 3;
            }
        });
        assertEquals(View.GONE, empty.getVisibility());
    }

    /** Counts the search slot's ad events. */
    public static class AdEvents {
        int count;

        public void onEventMainThread(com.ixneren.ads.bean.AdvertData ad) {
            if ("GG-66".equals(ad.getAdvId())) count++;
        }
    }

    @Test
    public void resumingAsksForTheAdAtOnce_andADestroyedScreenStopsListening() throws Exception {
        // The controller is kept so the test can drive pause, resume and destroy later.
        org.robolectric.android.controller.ActivityController<SearchActivity> controller =
                Robolectric.buildActivity(SearchActivity.class, SearchActivity.createIntent(app)).setup();
        activity = controller.get();
        final AdEvents events = new AdEvents();
        com.ixneren.readerapi.EventBus.EventBusHub.getDefault().register(events);
        waitFor("first ad", new Callable<Boolean>() {
            public Boolean call() {
                return events.count == 1;
            }
        });
        // Pausing and resuming should request the ad again without delay. The loop polls up to 150
        // times at 20 ms each, and the counter is unregistered before the assertion so it never
        // stays on the bus.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        for (int i = 0; i < 150 && events.count < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        com.ixneren.readerapi.EventBus.EventBusHub.getDefault().unregister(events);
        assertEquals(2, events.count);

        controller.pause().stop().destroy();
        // After destroy, SearchManager's private searchListeners list is read by reflection to
        // check that the activity is no longer in it.
        Field field = SearchManager.class.getDeclaredField("searchListeners");
        field.setAccessible(true);
        assertFalse(((List<?>) field.get(SearchManager.getInstance())).contains(activity));
    }

    /** A listener that only watches search answers. */
    abstract static class SearchListenerAdapter implements SearchManager.SearchListener {
        public void onRecommendLoaded(boolean success, List<RecommendItem> keywords, List<SearchBookItem> books) {
        }

        public void onKeywordsRefreshed(List<RecommendItem> keywords) {
        }

        public void onHistoryCleared() {
        }

        public void onRecommendKeywordChanged(String keyword) {
        }
    }
}
