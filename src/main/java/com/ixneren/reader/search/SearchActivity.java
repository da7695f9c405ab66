/*
 * Runs the search screen in one of two modes, chosen once in onCreate by whether the launching
 * intent carries a non-empty keyword. Without a keyword it loads recommendations through the
 * SearchManager singleton, and taps on keywords start another SearchActivity with that keyword.
 * With a keyword it searches in place and pages through the results as the user scrolls.
 * SearchManager reports back through the SearchListener callbacks, which drop anything that does
 * not match the current mode and keyword. Typed text fetches suggestions into a list shown above
 * the results, and that list is closed by a pick or by back.
 */
package com.ixneren.reader.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixneren.ads.view.AdvtisementBannerView;
import com.ixneren.reader.ui.AnalyticsSupportedActivity;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.util.StatisticsManager;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.ixneren.reader.ui.view.widget.SearchInputListener;
import com.ixneren.reader.ui.view.widget.SearchInputView;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.ixneren.readerapi.entity.BookDetail;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.AppUtils;
import com.mianfeia.book.R;

import java.util.List;

public class SearchActivity extends AnalyticsSupportedActivity
        implements SearchManager.SearchListener,
        TitleBarView.OnTitleBarClickListener,
        SearchInputListener {

    /**
     * Intent extra key. onCreate reads it, and a non-empty value puts the activity into keyword
     * mode.
     */
    private static final String EXTRA_KEYWORD = "keyword";

    /**
     * Grid column count, shared by the span lookup, the decoration's first-column and last-column
     * tests, and its doubled top gap for the first row.
     */
    private static final int SPAN_COUNT = 3;

    private TitleBarView titleBarView;

    private SearchInputView searchInput;
    private RecyclerView recyclerView;
    private SearchAdapter searchAdapter;
    private GridLayoutManager gridLayoutManager;
    private EmptyView emptyView;

    private AdvtisementBannerView bannerView;

    /**
     * Keyword of the current query. It comes from the intent and is replaced by each searchKeyword
     * call. Search results and suggestions are compared against it to drop stale responses.
     */
    private String keyword;
    /**
     * Set once in onCreate. When true, taps search in place; when false, they start a new
     * SearchActivity instead.
     */
    private boolean keywordMode;

    /**
     * Sets FLAG_ACTIVITY_NEW_TASK, which Android needs when an activity is started from a context
     * that is not an activity.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The new instance reads this extra in onCreate and, if it is non-empty, starts in keyword
     * mode and searches it after the startup delay.
     */
    public static Intent createIntentWithKeyword(Context context, String keyword) {
        Intent intent = createIntent(context);
        intent.putExtra(EXTRA_KEYWORD, keyword);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the keyboard hidden as the window opens; in recommend mode the delayed task below
        // asks for input focus instead.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.act_search_layout);
        StatisticsManager.getInstance().logEvent("2020", "");
        titleBarView = findViewById(R.id.title_bar_view);
        titleBarView.setLeftDrawable(R.drawable.icon_back);
        titleBarView.setRightDrawable(R.drawable.shelf_search_icon);
        titleBarView.setOnTitleBarClickListener(this);

        // The input view is built in code and placed as the title bar's centre view. Its text
        // changes and submissions reach onTextChanged and onTextSubmitted through the listener
        // attached later.
        searchInput = new SearchInputView(this, true);
        titleBarView.setCenterView(searchInput, false, true);

        // 广告位
        bannerView = findViewById(R.id.ll_adview);
        bannerView.setPageId(getPageId());

        recyclerView = findViewById(R.id.search_recycler_view);
        // Hides the keyboard at the start of each gesture. Returning false leaves the touch to the
        // RecyclerView, so scrolling and item clicks still work.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    AppUtils.hideSoftInput(SearchActivity.this, getCurrentFocus());
                }
                return false;
            }
        });

        gridLayoutManager = new GridLayoutManager(this, SPAN_COUNT);
        // Every view type except keywords and recommended books spans all three columns, giving one
        // item per row. The null check covers lookups before the adapter is assigned and after
        // onDestroy clears it.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (searchAdapter != null) {
                    int itemType = searchAdapter.getItemViewType(position);
                    // recommended keywords and recommended books take one column each
                    if (itemType == SearchAdapter.TYPE_KEYWORD || itemType == SearchAdapter.TYPE_RECOMMEND) {
                        return 1;
                    }
                }
                return SPAN_COUNT;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new KeywordItemDecoration(this));
        // Drives paging: see the listener below.
        recyclerView.addOnScrollListener(scrollListener);

        // Dispatches by ClickItemType. Each case checks the item's class before casting, so an
        // item of an unexpected class does nothing.
        searchAdapter = new SearchAdapter(this, new SearchAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(Object itemData, SearchAdapter.ClickItemType itemType) {
                switch (itemType) {
                    case RECOMMEND_KEYWORD:
                        if (itemData instanceof RecommendItem) {
                            RecommendItem keywordItem = (RecommendItem) itemData;
                            // In keyword mode the tapped keyword replaces the current query from
                            // page 1. Otherwise a new SearchActivity is started, which runs in
                            // keyword mode.
                            if (keywordMode) {
                                searchKeyword(keywordItem.getKeyword(), 1);
                            } else {
                                startActivity(createIntentWithKeyword(SearchActivity.this, keywordItem.getKeyword()));
                            }
                        }
                        break;
                    case RESULT_BOOK:
                        if (itemData instanceof SearchBookItem) {
                            SearchBookItem searchBookItem = (SearchBookItem) itemData;
                            // Search results open the book's chapter content directly, not its
                            // detail page.
                            StatisticsManager.getInstance().logEvent(searchBookItem.getBookId(), "2021", "1-2", searchBookItem.getBookName());
                            ReaderNavigator.openChapterContent(SearchActivity.this, searchBookItem.toShelfBook());
                        }

                        break;
                    case RECOMMEND_BOOK:
                        if (itemData instanceof BookDetail) {
                            BookDetail bookDetail = (BookDetail) itemData;
                            ReaderNavigator.openBookDetail(SearchActivity.this, bookDetail);
                        }
                        break;
                    // Opens the book's detail page by id and saves the item's keyword to history
                    // only when it has one.
                    case RECOMMEND_KEYWORD_BOOK:
                        if (itemData instanceof RecommendItem) {
                            RecommendItem recommendItem = (RecommendItem) itemData;
                            ReaderNavigator.openBookDetailById(SearchActivity.this, recommendItem.getBookId());
                            if (!TextUtils.isEmpty(recommendItem.getKeyword())) {
                                SearchManager.getInstance().saveHistory(recommendItem.getKeyword());
                            }
                            StatisticsManager.getInstance().logEvent("", "2021", "1-3", recommendItem.getKeyword());
                        }
                        break;
                    // History items are used through toString as the keyword to search.
                    case HISTORY:
                        if (keywordMode) {
                            searchKeyword(itemData.toString(), 1);
                        } else {
                            startActivity(createIntentWithKeyword(SearchActivity.this, itemData.toString()));
                        }
                        break;
                }
            }
        });
        recyclerView.setAdapter(searchAdapter);

        emptyView = findViewById(R.id.empty_view);
        // Only the network-error types retry. Recommend mode reloads the recommendations; keyword
        // mode reruns page 1 of the current keyword. Clicks on other empty types are ignored.
        emptyView.setOnClickListener(new EmptyView.EmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(EmptyView.EmptyViewType type) {
                switch (type) {
                    case NO_NET:
                    case NET_ERR:
                        if (!keywordMode) {
                            SearchManager.getInstance().loadRecommend();
                        } else {
                            searchKeyword(keyword, 1);
                        }
                        break;
                }
            }
        });

        // Registration comes before loadRecommend below, so a result reported by that call reaches
        // this activity.
        SearchManager.getInstance().addSearchListener(this);

        keyword = getIntent().getStringExtra(EXTRA_KEYWORD);
        if (TextUtils.isEmpty(keyword)) {
            keywordMode = false;
            SearchManager.getInstance().loadRecommend();
        } else {
            keywordMode = true;
        }

        // The input shows the passed keyword or, when there is none, the manager's default
        // keyword. The flag passed is true only in recommend mode, the same flag
        // onRecommendKeywordChanged passes.
        String text = keyword;
        if (TextUtils.isEmpty(text)) {
            text = SearchManager.getInstance().getDefaultKeyword();
        }
        searchInput.setKeyword(text, !keywordMode);

        // Runs the first search, or the focus request, 500 ms after creation. It is skipped if the
        // activity began finishing in the meantime.
        titleBarView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (keywordMode) {
                        searchKeyword(keyword, 1);
                    } else {
                        searchInput.requestInputFocus(true);
                    }
                }
            }
        }, 500L);

        // Attached after the initial text is set, so that setup text does not reach onTextChanged
        // through this listener.
        searchInput.setInputListener(this);

        // Starts hidden; suggestionListener shows it when results for the current input arrive.
        mindListView = findViewById(R.id.search_mind_view);
        mindListView.setVisibility(View.GONE);
        mindListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchMindItem mindItem = mindAdapter.getItem(position);
                // Types 1 to 3 save the suggestion's word to history before navigating. Any other
                // type is handled as a plain keyword, searched in place or in a new activity
                // depending on the mode.
                switch (mindItem.getType()) {
                    case 1:
                        // 打开图书详情
                        SearchManager.getInstance().saveHistory(mindItem.getWord());
                        ReaderNavigator.openBookDetailById(SearchActivity.this, mindItem.getTargetId());
                        break;
                    case 2:
                        // 打开作者界面
                        SearchManager.getInstance().saveHistory(mindItem.getWord());
                        openWebPage(UrlManager.getAuthorIndexUrl(mindItem.getTargetId()));
                        break;
                    case 3:
                        // 打开分类界面
                        SearchManager.getInstance().saveHistory(mindItem.getWord());
                        openWebPage(UrlManager.getCategoryUrl(mindItem.getTargetId()));
                        break;
                    default:
                        // 进入搜索结果界面
                        if (keywordMode) {
                            searchKeyword(mindItem.getWord(), 1);
                        }else {
                            startActivity(createIntentWithKeyword(SearchActivity.this, mindItem.getWord()));
                        }
                        break;
                }
                // The list is closed after every choice, whatever its type.
                mindListView.setVisibility(View.GONE);
            }
        });
        mindAdapter = new SearchMindAdapter(this);
        mindListView.setAdapter(mindAdapter);
    }

    /**
     * Opens StartNewWebActivity with the URL in its "url" extra.
     */
    private void openWebPage(String url) {
        Intent intent = new Intent(this, StartNewWebActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open suggestion list; only a back press with the list hidden leaves
        // the screen.
        if (mindListView.getVisibility() == View.VISIBLE) {
            mindListView.setVisibility(View.GONE);
        } else
            super.onBackPressed();
    }

    private ListView mindListView;
    private SearchMindAdapter mindAdapter;
    /**
     * Drops a response if the activity is finishing, or if the word equals the keyword already
     * searched. It also drops it if the input has changed since the request. For example, typing
     * "ab" and then "abc" means a late answer for "ab" finds "abc" in the input and is ignored.
     * Empty or null items hide the list.
     */
    private SearchSuggestionLoader.SuggestionListener suggestionListener = new SearchSuggestionLoader.SuggestionListener() {
        @Override
        public void onSuggestionsResult(String word, List<SearchMindItem> items) {
            if (SearchActivity.this.isFinishing()) {
                return;
            }
            if (word.equals(keyword)) {
                return;
            }
            if (searchInput.getText().equals(word)) {
                mindAdapter.setMindItems(items, word);
                if (items != null && !items.isEmpty()) {
                    mindListView.setVisibility(View.VISIBLE);
                } else {
                    mindListView.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    public void onRecommendKeywordChanged(String keyword) {
        if (!keywordMode) {
            searchInput.setKeyword(keyword, true);
        }
    }

    /**
     * Sets spacing for grid cells and draws dividers under result rows. The column comes from the
     * item's own index in its group, not the adapter position, so it matches the grid only while
     * each group starts on a new row.
     */
    class KeywordItemDecoration extends RecyclerView.ItemDecoration {

        Context context;
        /**
         * The first column gets firstKeywordLeft and the last gets lastRight. Recommended books
         * reuse these same values through bookLeft and bookRight.
         */
        int firstKeywordLeft;
        int lastRight;
        int keywordLeft;
        int keywordRight;
        int topGap;
        int bottomGap;

        int bookLeft;
        int bookRight;

        Paint paint;

        public KeywordItemDecoration(Context context) {
            this.context = context;
            firstKeywordLeft = context.getResources().getDimensionPixelSize(R.dimen.search_keyword_first_left);
            bookLeft = firstKeywordLeft;
            lastRight = context.getResources().getDimensionPixelSize(R.dimen.search_keyword_last_right);
            bookRight = lastRight;
            keywordLeft = context.getResources().getDimensionPixelSize(R.dimen.search_keyword_left);
            keywordRight = context.getResources().getDimensionPixelSize(R.dimen.search_keyword_right);
            topGap = context.getResources().getDimensionPixelSize(R.dimen.search_keyword_top);
            bottomGap = context.getResources().getDimensionPixelSize(R.dimen.search_keyword_bottom);

            paint = new Paint();
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int itemType = searchAdapter.getItemViewType(position);
            if (itemType == SearchAdapter.TYPE_KEYWORD) {
                RecommendItem keywordItem = (RecommendItem) searchAdapter.getItem(position);
                int index = keywordItem.getIndex();
                if (index % SPAN_COUNT == 0) { // first
                    outRect.left = firstKeywordLeft;
                } else {
                    outRect.left = keywordLeft;
                }
                if (index % SPAN_COUNT == (SPAN_COUNT - 1)) { // last
                    outRect.right = lastRight;
                } else {
                    outRect.right = keywordRight;
                }
                if (index < SPAN_COUNT) {
                    outRect.top = topGap * 2;
                } else {
                    outRect.top = topGap;
                }
                outRect.bottom = bottomGap;
            } else if (itemType == SearchAdapter.TYPE_RECOMMEND) {
                BookDetail item =  (BookDetail) searchAdapter.getItem(position);
                int index = item.getPosition();
                if (index % SPAN_COUNT == 0) { // first
                    outRect.left = firstKeywordLeft;
                } else {
                    outRect.left = bookLeft;
                }
                if (index % SPAN_COUNT == (SPAN_COUNT - 1)) { // last
                    outRect.right = lastRight;
                } else {
                    outRect.right = bookRight;
                }
                outRect.top = topGap;
                outRect.bottom = bottomGap;
            } else {
                // A title row gets a top gap except at the top of the list or directly after the
                // history row.
                if (itemType == SearchAdapter.TYPE_TITLE && position != 0 && SearchAdapter.TYPE_HISTORY != searchAdapter.getItemViewType(position - 1)) {
                    outRect.top = topGap;
                } else {
                    outRect.top = 0;
                }
                outRect.bottom = 0;
                outRect.right = 0;
                outRect.left = 0;
            }
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int n = parent.getChildCount();
            int right = parent.getWidth() + lastRight * 2;
            for (int i = 0; i < n; i++) {
                View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                int itemType = searchAdapter.getItemViewType(position);
                if (itemType == SearchAdapter.TYPE_RESULT) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
                    if (position == 0) {
                        this.paint.setStrokeWidth(20);
                        this.paint.setColor(this.context.getResources().getColor(R.color.gray_main));
                        c.drawLine(0, child.getBottom() + params.topMargin,
                                right, child.getBottom() + params.topMargin, this.paint);
                    } else {
                        this.paint.setStrokeWidth(1);
                        this.paint.setColor(this.context.getResources().getColor(R.color.gray_e3));
                        c.drawLine(0, child.getBottom() + params.topMargin,
                                right, child.getBottom() + params.topMargin + 1, this.paint);
                    }
                }
            }
        }
    }

    /**
     * Records the last fully visible position on each scroll. When scrolling stops with that
     * position on the last adapter item and the adapter allows more, it shows the load-more row
     * and asks for the next page. With 20 items, stopping with item 19 fully visible triggers the
     * request.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        private int lastVisiblePosition;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (lastVisiblePosition == (searchAdapter.getItemCount() - 1)) {
                    if (searchAdapter.canLoadMore()) {
                        searchAdapter.showLoadMoreLoading();
                        // The next page is the current one plus one.
                        searchKeyword(searchAdapter.getKeyword(), searchAdapter.getPage() + 1);
                    }
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            lastVisiblePosition = gridLayoutManager.findLastCompletelyVisibleItemPosition();
        }
    };

    @Override
    public String getPageId() {
        // Page id used for the banner ad and returned to the analytics base class.
        return "SearchActivity";
    }

    /**
     * Page 1 is the first page of a new query, so it is logged and shows the loading
     * indicator. Later pages rely on the load-more row.
     */
    private void searchKeyword(String keyword, int page) {
        if (page == 1) {
            StatisticsManager.getInstance().logEvent("", "2021", "1-1", keyword);
        }
        // Offline, an empty list shows the no-network view, and a non-empty list keeps its content
        // and shows a toast instead.
        if (AppUtils.isNetworkAvailable()) {
            if (page == 1) {
                showLoading(getString(R.string.txt_searching));
            }
            // The keyword is stored before the request, so onSearchResultLoaded matches the
            // response against it. Any earlier query's late results are then dropped.
            this.keyword = keyword;
            searchInput.setKeyword(keyword, false);
            SearchManager.getInstance().search(page, this.keyword);
        } else {
            if (searchAdapter != null && searchAdapter.getItemCount() <= 0) {
                emptyView.show(EmptyView.EmptyViewType.NO_NET);
            } else {
                ToastUtil.show(R.string.txt_network_exception);
                // A next page asked for offline frees its footer, so the next scroll retries.
                if (page > 1 && searchAdapter != null) {
                    searchAdapter.setLoadMoreState(SearchAdapter.LOAD_STATE_ERROR);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ad views in the banner and inside the list follow the activity's resume and pause.
        if (bannerView != null) {
            bannerView.resumeView();
        }
        if (searchAdapter != null) {
            searchAdapter.resumeAds();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bannerView != null) {
            bannerView.pauseView();
        }
        if (searchAdapter != null) {
            searchAdapter.pauseAds();
        }

        // Only when finishing: unregisters, cancels pending requests, releases the shared manager
        // and detaches paging before the views go away.
        if (isFinishing()) {
            SearchManager.getInstance().removeSearchListener(this);
            SearchManager.getInstance().cancelRequests();
            SearchManager.getInstance().release();
            recyclerView.removeOnScrollListener(scrollListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also reached without finishing (a configuration change), where onPause kept the listener.
        SearchManager.getInstance().removeSearchListener(this);
        // After release the adapter is set to null, and the callbacks and span lookup check for
        // null before using it.
        if (searchAdapter != null) {
            searchAdapter.release();
            searchAdapter = null;
        }
    }

    @Override
    public void onRecommendLoaded(boolean success, List<RecommendItem> keywords, List<SearchBookItem> bookItems) {
        // Used only in recommend mode, where keyword is empty. On failure, content already shown
        // is kept and the empty view hidden; only an empty list is cleared and shows the
        // network-error view.
        if (TextUtils.isEmpty(keyword)) {
            if (searchAdapter != null) {
                if (success) {
                    searchAdapter.setData(keywords, bookItems);
                    if (searchAdapter.getItemCount() <= 0) {
                        emptyView.show(EmptyView.EmptyViewType.NO_DATA);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                } else {
                    if (searchAdapter.getItemCount() == 0) {
                        searchAdapter.setData((List<RecommendItem>) null, (List<SearchBookItem>) null);
                        emptyView.show(EmptyView.EmptyViewType.NET_ERR);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public void onSearchResultLoaded(boolean success, String kw,
                                     int count, int totalPages, int page, List<SearchBookItem> books) {
        // Accepts results only in keyword mode and only for the current keyword. If the user has
        // searched something else since the request, the response is dropped.
        if (keywordMode && !TextUtils.isEmpty(keyword) && keyword.equals(kw)) {
            if (searchAdapter != null) {
                dismissLoading();
                if (success) {
                    if (count > 0) {
                        if (page == 1) {
                            // More pages remain while page is below totalPages. Page 2 of 3
                            // can still load more; page 3 of 3 cannot.
                            searchAdapter.setSearchBooks(kw, books, page < totalPages);
                            gridLayoutManager.scrollToPosition(0);
                        } else {
                            searchAdapter.appendSearchBooks(kw, page, books, page < totalPages);
                        }
                        recyclerView.setVisibility(View.VISIBLE);
                    } else {
                        if (page == 1) {
                            searchAdapter.setRecommendBooks(kw, SearchManager.getInstance().getRecommendBooks());
                        }
                        // A successful page with no books ends paging when page >= totalPages. For
                        // example, page 3 of 3 gives NO_MORE, and page 2 of 3 gives ERROR so the
                        // footer can be retried.
                        searchAdapter.setLoadMoreState(page >= totalPages ? SearchAdapter.LOAD_STATE_NO_MORE : SearchAdapter.LOAD_STATE_ERROR);
                    }
                } else {
                    // On failure page 1 falls back to recommended books with the footer idle. A
                    // later page sets ERROR so scrolling again can retry it.
                    if (page == 1) {
                        searchAdapter.setRecommendBooks(kw, SearchManager.getInstance().getRecommendBooks());
                    }
                    searchAdapter.setLoadMoreState(page > 1 ? SearchAdapter.LOAD_STATE_ERROR : SearchAdapter.LOAD_STATE_IDLE);
                }
                // The empty view appears only when nothing at all is shown: NO_DATA after a
                // successful call, NET_ERR after a failed one.
                if (searchAdapter.getItemCount() <= 0) {
                    emptyView.show(success ? EmptyView.EmptyViewType.NO_DATA : EmptyView.EmptyViewType.NET_ERR);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onKeywordsRefreshed(List<RecommendItem> keywords) {
        // Hot keyword and history updates apply only to the recommend screen.
        if (!keywordMode && searchAdapter != null) {
            searchAdapter.updateKeywords(keywords);
        }
    }

    @Override
    public void onHistoryCleared() {
        // Same rule as keyword refreshes: history is redrawn only on the recommend screen.
        if (!keywordMode && searchAdapter != null) {
            searchAdapter.refreshHistory();
        }
    }

    @Override
    public void onLeftClick() {
        AppUtils.hideSoftInput(this, this.getCurrentFocus());
        SearchActivity.this.onBackPressed();
    }

    @Override
    public void onRightClick(int index) {
        if (index == 0) {
            String input = searchInput.getText();
            if (input != null) {
                input = input.trim();
            }
            if (TextUtils.isEmpty(input)) {
                ToastUtil.show(R.string.txt_pls_input_search_keyword);
            } else {
                mindAdapter.setItems(null);
                mindListView.setVisibility(View.GONE);
                AppUtils.hideSoftInput(this, this.getCurrentFocus());
                if (keywordMode) {
                    searchKeyword(input, 1);
                } else {
                    startActivity(createIntentWithKeyword(this, input));
                }
            }
        }
    }

    @Override
    public void onTextChanged(String input) {
        if (TextUtils.isEmpty(input)) {
            mindAdapter.setItems(null);
            mindListView.setVisibility(View.GONE);
        }else {
            SearchSuggestionLoader.loadSuggestions(input, suggestionListener);
        }
    }

    @Override
    public void onTextSubmitted(String input) {
        onRightClick(0);
    }
}
