/*
 * Shows one book's details in a three-column grid list, with a bottom bar for adding the book to
 * the shelf, reading it and opening its chapter list, plus a text notice ad and a native ad placed
 * in the recommendation row. onCreate reads a BookDetail or a book id from the Intent, shows what
 * it already has and calls loadBookDetail. handleDetailResponse parses the response into the
 * activity's items list and copies it into DetailAdapter with setItems. Ad requests go out through
 * scheduleAdRefresh and two Runnables to AdvertManager, and results return as AdvertData events on
 * onEventMainThread, which either rebinds the notice row or starts a GDT or JUXIAO SDK load that
 * ends in showNativeAd. The fields recommendStart and recommendCount locate the recommendation
 * cells inside items and are shared by handleDetailResponse, refreshRecommend, showNativeAd and
 * scheduleAdRefresh.
 */
package com.ixneren.reader.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ak.android.engine.nav.NativeAd;
import com.ak.android.engine.nav.NativeAdLoaderListener;
import com.ak.android.engine.navbase.NativeAdLoader;
import com.ak.android.shell.AKAD;
import com.ixneren.ads.AdvertManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.feed.AdClickHandler;
import com.ixneren.ads.feed.AdTracker;
import com.ixneren.ads.view.AdvtisementBannerView;
import com.ixneren.reader.book.BookShelfAdder;
import com.ixneren.reader.index.BoardHelper;
import com.ixneren.reader.index.entity.AdItem;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.StatisticsManager;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.AlwaysMarqueeTextView;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.reader.ui.view.ExpandableTextView;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.ixneren.reader.util.BitmapUtil;
import com.ixneren.reader.util.JsonFieldUtil;
import com.ixneren.readerapi.EventBus.EventBusHub;
import com.ixneren.readerapi.entity.BookDetail;
import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.ShelfBook;
import com.ixneren.readerapi.network.RequestTask;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.BaseRequest;
import com.ixneren.readerapi.network.request.RecommendRequest;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseCallback;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailActivity extends AnalyticsSupportedActivity
        implements View.OnClickListener {
    /**
     * The two ad slot ids, passed to AdvertManager.showAd and compared with AdvertData.getAdvId to
     * route each result. AD_ID_RECOMMEND feeds a native ad into the recommendation row and
     * AD_ID_NOTICE feeds the text notice row.
     */
    private static final String AD_ID_RECOMMEND = "GG-37";
    private static final String AD_ID_NOTICE = "GG-65";
    /**
     * View types returned by DetailAdapter.getItemViewType. BookDetail rows carry theirs through
     * setViewType and TextItem rows through their type, while TitleItem always maps to TYPE_TITLE,
     * AdItem to TYPE_RECOMMEND and AdSlotMarker to TYPE_AD_NOTICE.
     */
    private static final int TYPE_BOOK = 0x01;
    private static final int TYPE_BRIEF = 0x02;
    private static final int TYPE_TITLE = 0x03;
    private static final int TYPE_SEARCH_RESULT = 0x04;
    private static final int TYPE_RECOMMEND = 0x05;
    private static final int TYPE_VIP_TEXT = 0x06;
    private static final int TYPE_AD_NOTICE = 0x07;

    /**
     * Styles for TitleItem rather than view types, although they share the values 1 to 3 with
     * TYPE_BOOK, TYPE_BRIEF and TYPE_TITLE. TitleHolder reads them to choose the icon and the
     * refresh action. Because TYPE_ITEM_HEADER equals TYPE_TITLE, the TYPE_ITEM_HEADER test in
     * DividerDecoration matches every title row.
     */
    private static final int TYPE_HEADER_TAB = 0x01;
    private static final int TYPE_ITEM_FOOTER = 0x02;
    private static final int TYPE_ITEM_HEADER = 0x03;

    private static final String EXTRA_BOOK = "extra_book";
    private static final String EXTRA_BOOK_ID = "extra_book_id";
    private static final String TAG = BookDetailActivity.class.getSimpleName();
    /**
     * Number of grid columns. Recommendation cells take one span each and every other row takes
     * all three, and handleDetailResponse fills the recommendation row to exactly this many cells.
     */
    private static final int SPAN_COUNT = 3;

    /**
     * The book on screen. It is null until the detail response arrives when the activity was
     * opened by id only, and it is replaced by the parsed book on each successful load.
     */
    private BookDetail book;
    /**
     * Built on the first bottom-bar click from book and then reused by all three buttons.
     */
    private ShelfBook shelfBook;
    private int screenWidth;
    private DetailAdapter adapter;
    /**
     * The activity's working list of rows. It is changed in place and then copied into the adapter
     * with setItems, so a change appears only after that call.
     */
    private List<Object> items;
    private RecyclerView recyclerView;
    private Handler handler;
    private EmptyView emptyView;
    private AdvtisementBannerView adBanner;
    /**
     * Id from the last recommend AdvertData, handed back to AdvertManager.showAd on the next
     * request; -1 before any result has come.
     */
    private int recommendAdId = -1;
    /**
     * Set by recommendRefresher when it asks for an ad and cleared by the SDK listeners or by
     * onEventMainThread. While it is true, recommendRefresher skips its request and
     * refreshRecommend schedules none.
     */
    private boolean adLoading = false;
    /**
     * One marker instance stands for the notice ad row in items. DetailAdapter.indexOfItem finds
     * it by identity, because the class does not override equals.
     */
    private AdSlotMarker adSlotMarker;
    /**
     * Last visible notice ad of type 2, read by AdNoticeHolder when binding and on click; null
     * collapses the notice row.
     */
    private AdvertData noticeAd;
    private int noticeAdId;

    /**
     * Set in onPause and cleared in onCreate and onResume. Both refreshers and onEventMainThread
     * do nothing while it is true.
     */
    private boolean paused;
    private View bottomBar;

    /**
     * Passes the whole book, so the header and brief rows can be shown at once, before the network
     * detail arrives.
     */
    public static Intent createIntent(Context context, BookDetail bookDetail) {
        Intent intent = new Intent(context, BookDetailActivity.class);
        intent.putExtra(EXTRA_BOOK, bookDetail);
        return intent;
    }

    /**
     * Opens the screen from an id only. The list then stays empty and the bottom bar hidden until
     * loadBookDetail succeeds.
     */
    public static Intent createIntentById(Context context, String bookId) {
        Intent intent = new Intent(context, BookDetailActivity.class);
        intent.putExtra(EXTRA_BOOK_ID, bookId);
        return intent;
    }

    /**
     * All parsed recommendation books are kept here so that refreshRecommend can draw a new random
     * selection from them; only the first SPAN_COUNT are placed in items at first.
     */
    private List<BookDetail> recommendBooks;
    /**
     * Index in items of the first recommendation cell, or -1 while no row has been built.
     * recommendCount is the number of consecutive cells from there, placeholders included.
     */
    private int recommendStart = -1;
    private int recommendCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paused = false;
        // The id comes from the passed book when there is one, else from the id extra. With
        // neither, the activity finishes before any layout is inflated.
        book = getIntent().getParcelableExtra(EXTRA_BOOK);
        String bookId;
        if (book == null) {
            bookId = getIntent().getStringExtra(EXTRA_BOOK_ID);
        } else {
            bookId = book.getBookId();
        }
        if (TextUtils.isEmpty(bookId)) {
            finish();
            return;
        }
        StatisticsManager.getInstance().logEvent(bookId, "5001", "1-1");
        screenWidth = AppUtils.getScreenSize().first;
        setContentView(R.layout.act_book_detail_layout);
        adBanner = (AdvtisementBannerView) findViewById(R.id.ll_adview);
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.title_bar_view);
        titleBarView.setTitle(R.string.txt_book_detail);
        titleBarView.setLeftDrawable(R.drawable.icon_back);
        titleBarView.setRightDrawable(R.drawable.icon_home);
        titleBarView.setOnTitleBarClickListener(new TitleBarView.OnTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick(int position) {
                if (position == 0) {
                    ReaderNavigator.openHome(BookDetailActivity.this);
                }
            }
        });
        bottomBar = findViewById(R.id.book_detail_bottom);
        findViewById(R.id.book_detail_to_download_view).setOnClickListener(this);
        findViewById(R.id.book_detail_to_read_view).setOnClickListener(this);
        findViewById(R.id.book_detail_to_volume_view).setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.book_detail_list_view);
        // The span of each position comes from the adapter's view type, so recommendation cells
        // sit three to a row. The trailing spacer row reports -1 and gets the default full width.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, SPAN_COUNT);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The lookup reads adapter, which is assigned a few lines below; it is only called
                // during layout, after setAdapter has run.
                switch (adapter.getItemViewType(position)) {
                    case TYPE_RECOMMEND:
                        return 1;
                    default:
                        return SPAN_COUNT;
                }
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new DividerDecoration());
        adapter = new DetailAdapter();
        recyclerView.setAdapter(adapter);
        adSlotMarker = new AdSlotMarker();
        items = new ArrayList<>();
        recommendBooks = new ArrayList<>();
        // With a passed book, the first four rows (book header, notice ad slot, brief title and
        // brief text) appear at once. handleDetailResponse later rebuilds them the same way at the
        // front of the list.
        if (book == null) {
            bottomBar.setVisibility(View.GONE);
        } else {
            bottomBar.setVisibility(View.VISIBLE);
            book.setViewType(TYPE_BOOK);
            items.add(book);
            items.add(adSlotMarker);
            items.add(createBriefItem());
            items.add(new TextItem(book.getIntroduction(), TYPE_BRIEF));
            adapter.setItems(items);
        }

        emptyView = (EmptyView) findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
        emptyView.setOnClickListener(new EmptyView.EmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(EmptyView.EmptyViewType type) {
                // Only the two network error states retry, with the same id as the first load;
                // other empty view types ignore clicks.
                switch (type) {
                    case NO_NET:
                    case NET_ERR:
                        loadBookDetail(bookId);
                        break;
                }
            }
        });

        // The ad refresh Runnables are posted here. onDestroy clears its queue and sets it to
        // null, and every later user checks for null.
        handler = new Handler(Looper.getMainLooper());

        // Needed for onEventMainThread to receive AdvertData. It is unregistered in onPause when
        // the activity is finishing, else in onDestroy.
        EventBusHub.getDefault().register(this);
        // The detail is loaded even when a book was passed, because only the response carries the
        // other books, recommendation and VIP sections.
        loadBookDetail(bookId);
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if (adBanner != null) {
            adBanner.resumeView();
        }
        // Each resume asks for fresh ads. scheduleAdRefresh skips the recommend request until a
        // recommendation row exists.
        scheduleAdRefresh(AD_ID_RECOMMEND, 0);
        scheduleAdRefresh(AD_ID_NOTICE, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        if (adBanner != null) {
            adBanner.pauseView();
        }
        // Unregistering here stops AdvertData events from reaching a finishing activity. onDestroy
        // checks isRegistered first, so the two paths never unregister twice.
        if (isFinishing()) {
            EventBusHub.getDefault().unregister(this);
        }
    }

    private TitleItem createBriefItem() {
        return new TitleItem(getString(R.string.txt_book_brief), TYPE_TITLE);
    }

    private void loadBookDetail(final String bookId) {
        // Offline, nothing is requested. The empty view shows the no-network state with a retry
        // and the list is hidden.
        if (AppUtils.isNetworkAvailable()) {
            showLoading();
            RequestTask<String> request = new RequestTask<>(
                    String.class, new ResponseCallback<String>() {
                @Override
                public void onResponse(String responseData, RequestDataException exception) {
                    if (!isFinishing()) {
                        handleDetailResponse(responseData);
                    }
                }
            }, new BaseRequest(UrlManager.getMainHttpsUrl(), 0) {
                @Override
                public String getPath() {
                    return "/cx/bookDetailYS?bookid=" + bookId;
                }

                @Override
                public Map<String, String> getFormParamsMap() {
                    return null;
                }

                @Override
                public Map<String, String> getQueryParamsMap() {
                    return null;
                }
            });
            request.setTag(TAG);
            RecommendRequest.cancelAll(TAG);
            RecommendRequest.add(request);
        } else {
            emptyView.show(EmptyView.EmptyViewType.NO_NET);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Parses the detail JSON and rebuilds items in display order: book header, notice slot, brief
     * title and text, then the optional author's other books, the recommendation section and the
     * VIP section. The expected shape is code "SUCCESS" with data.bookVo. Another code falls
     * through to the generic failure path, while a missing data object shows the server msg if it
     * has one.
     */
    private void handleDetailResponse(String response) {
        if (!isFinishing()) {
            dismissLoading();
            boolean success = false;
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String code = JsonFieldUtil.getString(jsonObject, "code");
                    if ("SUCCESS".equals(code)) {
                        String msg = JsonFieldUtil.getString(jsonObject, "msg");
                        JSONObject data = JsonFieldUtil.getJSONObject(jsonObject, "data");
                        if (data != null) {
                            // parseBook returns null only when bookVo is missing, and then success
                            // stays false.
                            JSONObject bookVo = JsonFieldUtil.getJSONObject(data, "bookVo");
                            BookDetail book = parseBook(bookVo);
                            if (book != null) {
                                // Inside this block the local book shadows the field, so this.book
                                // is needed to store it. In the else branch below and after the
                                // try block, book means the field again.
                                this.book = book;
                                this.book.setViewType(TYPE_BOOK);
                                bottomBar.setVisibility(View.VISIBLE);
                                // The list is cleared and rebuilt from scratch, so a second
                                // successful load after a retry never duplicates rows. The same
                                // adSlotMarker instance is added again, so notice ad updates still
                                // find the slot.
                                items.clear();
                                items.add(this.book);
                                items.add(adSlotMarker);
                                items.add(createBriefItem());
                                items.add(new TextItem(this.book.getIntroduction(), TYPE_BRIEF));
                                JSONArray otherBookList = JsonFieldUtil.getJSONArray(data, "otherBookList");
                                if (otherBookList != null && otherBookList.length() > 0) {
                                    // Section header with an icon and no action. Each following
                                    // book is shown as a full-width row with a divider line below
                                    // it.
                                    items.add(new TitleItem(getString(R.string.txt_author_other_books), TYPE_HEADER_TAB));
                                    for (int i = 0; i < otherBookList.length(); i++) {
                                        JSONObject bookObject = otherBookList.getJSONObject(i);
                                        BookDetail detail = parseBook(bookObject);
                                        if (detail != null) {
                                            detail.setViewType(TYPE_SEARCH_RESULT);
                                            detail.setPosition(i);
                                            items.add(detail);
                                        }
                                    }
                                }

                                JSONArray everyoneLookBookList = JsonFieldUtil.getJSONArray(data, "everyoneLookBookList");
                                if (everyoneLookBookList != null && everyoneLookBookList.length() > 0) {
                                    // All parsed books are kept in recommendBooks but only the
                                    // first SPAN_COUNT become cells, and recommendStart records
                                    // where the first one lands. Example: with five books, items
                                    // gets books 0, 1 and 2, and recommendCount ends at 3.
                                    recommendBooks.clear();
                                    items.add(new TitleItem(getString(R.string.txt_everyone_look), TYPE_ITEM_FOOTER));
                                    recommendStart = -1;
                                    recommendCount = 0;
                                    for (int i = 0; i < everyoneLookBookList.length(); i++) {
                                        JSONObject bookObject = everyoneLookBookList.getJSONObject(i);
                                        BookDetail detail = parseBook(bookObject);
                                        if (detail != null) {
                                            recommendBooks.add(detail);
                                            detail.setPosition(i);
                                            detail.setViewType(TYPE_RECOMMEND);
                                            if (recommendCount < SPAN_COUNT) {
                                                if (recommendStart == -1) {
                                                    recommendStart = items.size();
                                                }
                                                items.add(detail);
                                                recommendCount++;
                                            }
                                        }
                                    }

                                    // Pads a short row with empty placeholder books so the row
                                    // always has SPAN_COUNT cells for refreshRecommend and
                                    // showNativeAd to work on. Placeholders have no book id, so
                                    // RecommendHolder draws them blank and unclickable. Example:
                                    // one book gives recommendCount 1, then placeholders at
                                    // positions 1 and 2 bring it to 3.
                                    if (recommendCount > 0 && recommendCount <= SPAN_COUNT) {
                                        for (int i = recommendCount; i < SPAN_COUNT; i++) {
                                            BookDetail placeholder = new BookDetail();
                                            // The position is read before the increment, so each
                                            // placeholder gets the next cell index.
                                            placeholder.setPosition(recommendCount);
                                            placeholder.setViewType(TYPE_RECOMMEND);
                                            items.add(placeholder);
                                            recommendCount++;
                                        }
                                        // 刷新推荐广告
                                        scheduleAdRefresh(AD_ID_RECOMMEND, 0);
                                    }
                                }

                                // The VIP section is shown only when it has a title; its content
                                // line is optional.
                                String vtitle = JsonFieldUtil.getString(data, "vtitle");
                                if (!TextUtils.isEmpty(vtitle)) {
                                    items.add(new TitleItem(vtitle, TYPE_HEADER_TAB));
                                    String vcontent = JsonFieldUtil.getString(data, "vcontent");
                                    if (!TextUtils.isEmpty(vcontent)) {
                                        items.add(new TextItem(vcontent, TYPE_VIP_TEXT));
                                    }
                                }
                                success = true;
                            }
                        } else {
                            // Here book is the field. With nothing on screen yet, the full-screen
                            // error shows the server msg or the default text; with a book shown,
                            // only a toast appears.
                            if (book == null) {
                                emptyView.show(EmptyView.EmptyViewType.NET_ERR, -1,
                                        TextUtils.isEmpty(msg) ? getString(R.string.txt_load_fail) : msg, "");
                                recyclerView.setVisibility(View.GONE);
                            } else {
                                ToastUtil.show(R.string.txt_load_fail);
                            }
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // On failure with no book on screen, the empty view replaces the list. With a book
            // already shown, only a toast appears and the old rows stay.
            if (!success) {
                if (book == null) {
                    emptyView.show(EmptyView.EmptyViewType.NET_ERR, -1, getString(R.string.txt_load_fail), "");
                    recyclerView.setVisibility(View.GONE);
                } else {
                    ToastUtil.show(R.string.txt_load_fail);
                }
            } else {
                // Only on success are the rebuilt rows copied to the adapter and the list shown
                // again, which also clears an earlier NO_NET or NET_ERR state.
                if (adapter != null) {
                    adapter.setItems(items);
                }
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs from the refresh action on the recommendation header. It refills every recommendation
     * slot with a random book drawn without repeats from recommendBooks and numbers the positions
     * from 0. Example: with books A to E and three slots, three distinct books are picked and get
     * positions 0, 1 and 2; an ad in the first slot is replaced as well. The recommendStart > 0
     * test rejects the unset value -1.
     */
    private void refreshRecommend() {
        if (recommendBooks != null && !recommendBooks.isEmpty() && recommendStart > 0) {
            List<BookDetail> displayList = new ArrayList<>();
            displayList.addAll(recommendBooks);
            Random random = new Random();
            int displayIndex = 0;
            for (int i = recommendStart; i < recommendStart + recommendCount; i++) {
                // When there are fewer books than slots, replacement stops once the copy is empty,
                // and the remaining slots keep their placeholders.
                if (!displayList.isEmpty()) {
                    // Removing and adding at the same index keeps the list length, so
                    // recommendStart, recommendCount and the later rows stay valid.
                    items.remove(i);
                    BookDetail detail = displayList.remove(random.nextInt(displayList.size()));
                    detail.setPosition(displayIndex);
                    items.add(i, detail);
                    displayIndex++;
                }
            }
            displayList.clear();
            adapter.setItems(items);
            // A redrawn row gets a fresh ad request unless one is already pending.
            if (!adLoading) {
                scheduleAdRefresh(AD_ID_RECOMMEND, 0);
            }
        }
    }

    /**
     * Maps one server book object to a BookDetail, with each string field taken through
     * JsonFieldUtil.getString. It returns null only for a null object, and callers skip such
     * entries.
     */
    private BookDetail parseBook(JSONObject bookObject) {
        if (bookObject == null) {
            return null;
        }

        BookDetail book = new BookDetail();
        book.setBookId(JsonFieldUtil.getString(bookObject, "bookId"));
        book.setAuthorName(JsonFieldUtil.getString(bookObject, "authorName"));
        book.setCoverUrl(JsonFieldUtil.getString(bookObject, "bookImg"));
        book.setBookStatus(JsonFieldUtil.getString(bookObject, "bookStatue"));
        book.setBookName(JsonFieldUtil.getString(bookObject, "bookName"));
        book.setCategoryName(JsonFieldUtil.getString(bookObject, "categoryName"));
        book.setIntroduction(JsonFieldUtil.getString(bookObject, "introduction"));
        book.setUpdateDate(JsonFieldUtil.getString(bookObject, "updateDate"));
        // Only a value starting with "#" is parsed. Color.parseColor throws
        // IllegalArgumentException on a malformed value, which is caught, so the book keeps its
        // default color.
        String categoryColor = JsonFieldUtil.getString(bookObject, "categoryColor");
        if (!TextUtils.isEmpty(categoryColor) && categoryColor.startsWith("#")) {
            try {
                book.setCategoryColor(Color.parseColor(categoryColor.trim()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        book.setWordCount(JsonFieldUtil.getString(bookObject, "wordCount"));

        return book;
    }

    /**
     * Handles all three bottom-bar buttons. The shelf book needs a numeric id; while the id does
     * not parse, shelfBook stays null and every button only shows the loading toast.
     */
    @Override
    public void onClick(View v) {
        if (shelfBook == null && book != null) {
            // -1 marks an id that could not be parsed and stops the shelf book from being built.
            long bookId = -1;
            try {
                bookId = Long.parseLong(book.getBookId());
            } catch (NumberFormatException e) {
                Logger.d(TAG, "format book id error:" + e);
            } catch (NullPointerException e) {
                Logger.d(TAG, "format book id error:" + e);
            }

            if (bookId != -1) {
                shelfBook = new ShelfBook(bookId);
                shelfBook.setAuthorName(book.getAuthorName());
                shelfBook.setBookName(book.getBookName());
                shelfBook.setBookImgUrl(book.getCoverUrl());
                shelfBook.setBookType(IBook.BookType.Type_IxneRen.ordinal());
                shelfBook.setBookId(book.getBookId());
            }
        }

        if (shelfBook == null) {
            ToastUtil.show(R.string.txt_loading_book_detail);
            return;
        }

        switch (v.getId()) {
            case R.id.book_detail_to_download_view:
                StatisticsManager.getInstance().logEvent(shelfBook.getBookId(), "5043", "1-1");
                BookShelfAdder.add(this, shelfBook);
                break;
            case R.id.book_detail_to_read_view:
                StatisticsManager.getInstance().logEvent(shelfBook.getBookId(), "5042", "1-1");
                ReaderNavigator.startReader(this, shelfBook, null);
                break;
            case R.id.book_detail_to_volume_view:
                ReaderNavigator.openChapterContent(this, shelfBook);
                break;
        }
    }

    /**
     * Sets adLoading before asking, so a second post, for example after an ad click, starts no
     * parallel request. The answer arrives later as an AdvertData event on onEventMainThread.
     */
    private Runnable recommendRefresher = new Runnable() {
        @Override
        public void run() {
            if (AppUtils.isNetworkAvailable() && !paused && !adLoading) {
                adLoading = true;
                AdvertManager.showAd(AD_ID_RECOMMEND, recommendAdId);
            }
        }
    };

    /**
     * No loading flag guards this one. Repeated requests are held back only because
     * scheduleAdRefresh removes any queued copy before posting.
     */
    private Runnable noticeRefresher = new Runnable() {
        @Override
        public void run() {
            if (AppUtils.isNetworkAvailable() && !paused) {
                AdvertManager.showAd(AD_ID_NOTICE, noticeAdId);
            }
        }
    };

    /**
     * Posts the matching refresher after delay milliseconds, first removing any queued copy so
     * repeated calls leave one pending run; a negative delay posts without delay. The recommend
     * refresher is scheduled only when recommendCount is above zero, that is, once a
     * recommendation row exists. Unknown ids and calls made while offline do nothing.
     */
    private void scheduleAdRefresh(String adId, long delay) {
        if (AppUtils.isNetworkAvailable() && handler != null) {
            if (AD_ID_RECOMMEND.equals(adId) && recommendCount > 0) {
                handler.removeCallbacks(recommendRefresher);
                if (delay >= 0) {
                    handler.postDelayed(recommendRefresher, delay);
                } else {
                    handler.post(recommendRefresher);
                }
            } else if (AD_ID_NOTICE.equals(adId)) {
                handler.removeCallbacks(noticeRefresher);
                if (delay >= 0) {
                    handler.postDelayed(noticeRefresher, delay);
                } else {
                    handler.post(noticeRefresher);
                }
            }
        }
    }

    /**
     * EventBus delivers AdvertData here on the main thread. Events arriving while finishing or
     * paused are dropped. For the recommend id, every branch that does not start an SDK load
     * clears adLoading (a dropped event too), because no SDK callback will come to clear it.
     */
    public void onEventMainThread(AdvertData advertData) {
        if (!isFinishing() && !paused && advertData != null) {
            if (AD_ID_RECOMMEND.equals(advertData.getAdvId())) {
                // The id is kept whatever the visibility, so the next request reports it back.
                recommendAdId = advertData.getId();
                if (advertData.isVisible()) {
                    AdItem adItem = new AdItem(AD_ID_RECOMMEND);
                    adItem.setId(advertData.getId());
                    adItem.setAdId(advertData.getAdId());
                    adItem.setAdvertData(advertData);
                    // Only adType 4 with a GDT or JUXIAO sdk id leads to an SDK load, and those
                    // loads clear adLoading in their own callbacks.
                    if (advertData.getAdType() == 4) {
                        if ("GDT".equals(advertData.getSdkId())) {
                            loadGdtAd(adItem);
                        } else if ("JUXIAO".equals(advertData.getSdkId())) {
                            loadJuxiaoAd(adItem);
                        } else {
                            adLoading = false;
                        }
                    } else {
                        adLoading = false;
                    }
                } else {
                    adLoading = false;
                }
            } else if (AD_ID_NOTICE.equals(advertData.getAdvId())) {
                // Only visible ads of type 2 are kept. The slot row is rebound with
                // notifyItemChanged, so AdNoticeHolder.bind shows or hides it, and a show is
                // reported only when the slot is in the adapter's list.
                if (advertData.isVisible() && advertData.getAdType() == 2) {
                    this.noticeAdId = advertData.getId();
                    this.noticeAd = advertData;
                    // indexOfItem searches the adapter's copy, so the slot is found only after
                    // setItems has run with it.
                    int index = adapter.indexOfItem(adSlotMarker);
                    if (index >= 0) {
                        adapter.notifyItemChanged(index);
                        AdTracker.reportShow(null, advertData.getAdvId(), noticeAd);
                    }
                } else {
                    this.noticeAd = null;
                    int index = adapter.indexOfItem(adSlotMarker);
                    if (index >= 0) {
                        adapter.notifyItemChanged(index);
                    }
                }
            }
        } else if (advertData != null && AD_ID_RECOMMEND.equals(advertData.getAdvId())) {
            // A dropped recommend result ends its load too, so the next resume can request again.
            adLoading = false;
        }
    }

    /**
     * Requests one native GDT ad for the place id from resources. The first returned item becomes
     * the AdItem's ad object and takes a recommendation cell through showNativeAd. Every callback
     * except onADStatusChanged clears adLoading. onNoAD and onADError report a failure and log the
     * SDK error code, passing 2 and 1 respectively to logSdkResponse.
     */
    private void loadGdtAd(final AdItem adItem) {
        String placeId = getString(R.string.gdt_detail_h5_id);
        if (!TextUtils.isEmpty(placeId)) {
            AdTracker.reportLoad(adItem.getAdvId(), "GDT");
            NativeAD nativeAD = new NativeAD(this, getString(R.string.gdt_app_id), placeId,
                    new NativeAD.NativeAdListener() {
                        @Override
                        public void onADLoaded(List<NativeADDataRef> list) {
                            // The flag is cleared before the finishing check, so it resets even
                            // when the result is dropped.
                            adLoading = false;
                            if (!isFinishing()) {
                                if (list != null && !list.isEmpty()) {
                                    NativeADDataRef adData = list.get(0);
                                    adItem.setAdObject(adData);
                                    showNativeAd(adItem);
                                } else {
                                    AdTracker.reportFail(adItem.getAdvId(), adItem.getAdvertData());
                                }
                            }
                        }

                        @SuppressLint("DefaultLocale")
                        @Override
                        public void onNoAD(AdError error) {
                            adLoading = false;
                            AdTracker.reportFail(adItem.getAdvId(), adItem.getAdvertData());
                            if (error != null) {
                                Logger.d(TAG, String.format("showGDT, error code: %d, error msg: %s",
                                        error.getErrorCode(), error.getErrorMsg()));
                                AdTracker.logSdkResponse(adItem.getAdvId(), "GDT",
                                        2, "" + error.getErrorCode());
                            }
                        }

                        @Override
                        public void onADStatusChanged(NativeADDataRef pos) {

                        }

                        @SuppressLint("DefaultLocale")
                        @Override
                        public void onADError(NativeADDataRef ref, AdError error) {
                            adLoading = false;
                            AdTracker.reportFail(adItem.getAdvId(), adItem.getAdvertData());
                            if (error != null) {
                                Logger.d(TAG, String.format("showGDT, error code: %d, error msg: %s",
                                        error.getErrorCode(), error.getErrorMsg()));
                                AdTracker.logSdkResponse(adItem.getAdvId(), "GDT",
                                        1, "" + error.getErrorCode());
                            }
                        }
                    });
            nativeAD.loadAD(1);
        }
    }

    /**
     * Created anew for each JUXIAO load, so its listener fills that load's AdItem.
     */
    private NativeAdLoader juxiaoLoader;

    /**
     * Same flow as loadGdtAd with the JUXIAO loader. The first ad of a successful load goes to
     * showNativeAd, an empty result reports a failure, and a failed load reports and logs the SDK
     * message.
     */
    private void loadJuxiaoAd(final AdItem adItem) {
        String dataId = getResources().getString(R.string.jx_data_id);
        if (!TextUtils.isEmpty(dataId)) {
            AdTracker.reportLoad(adItem.getAdvId(), "JUXIAO");
                juxiaoLoader = AKAD.getNativeAdLoader(this, dataId, new NativeAdLoaderListener() {
                    @Override
                    public void onAdLoadSuccess(ArrayList<NativeAd> nativeAds) {
                        adLoading = false;
                        if (!isFinishing()) {
                            if (nativeAds != null && !nativeAds.isEmpty()) {
                                adItem.setAdObject(nativeAds.get(0));
                                showNativeAd(adItem);
                            } else {
                                AdTracker.reportFail(adItem.getAdvId(), adItem.getAdvertData());
                            }
                        }
                    }

                    @SuppressLint("DefaultLocale")
                    @Override
                    public void onAdLoadFailed(int code, String msg) {
                        adLoading = false;
                        AdTracker.reportFail(adItem.getAdvId(), adItem.getAdvertData());
                        Logger.d(TAG, String.format("show Juxiao, error code: %d, error msg: %s",
                                code, msg));
                        AdTracker.logSdkResponse(adItem.getAdvId(), "JUXIAO",
                                1, "" + msg);
                    }
                });

            if (juxiaoLoader != null) {
                juxiaoLoader.loadAds();
            }
        }
    }

    /**
     * Puts the ad into the first recommendation cell. If that cell already holds an ad, the old ad
     * is replaced. Otherwise the books shift one cell right and the last cell drops off: slots [A,
     * B, C] become [ad, A, B], with A and B renumbered to positions 1 and 2, so RecommendHolder
     * pads them as middle and right cells. The list length stays the same, so recommendStart and
     * recommendCount stay valid.
     */
    private void showNativeAd(AdItem adItem) {
        if (recommendStart > 0 && recommendCount > 0) {
            Object object = items.get(recommendStart);
            if (object instanceof AdItem) {
                items.remove(recommendStart);
            } else {
                int displayIndex = 1;
                for (int i = recommendStart; i < recommendStart + recommendCount - 1; i++) {
                    // The cast holds because cells after the first only ever hold BookDetail
                    // values: ads are inserted only at recommendStart, and refreshRecommend
                    // inserts only books.
                    BookDetail detail = (BookDetail) items.get(i);
                    detail.setPosition(displayIndex);
                    displayIndex++;
                }
                items.remove(recommendStart + recommendCount - 1);
            }

            items.add(recommendStart, adItem);
            adapter.setItems(items);
        }
    }

    @Override
    public String getPageId() {
        // Combines the class name with the instance hash code.
        return TAG + "_" + hashCode();
    }

    /**
     * Unregisters only if onPause has not done so already, drops pending ad Runnables and empties
     * the lists. With handler set to null, a later scheduleAdRefresh or ad click posts nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBusHub.getDefault().isRegistered(this)) {
            EventBusHub.getDefault().unregister(this);
        }
        book = null;
        shelfBook = null;
        if (items != null) {
            items.clear();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (adapter != null) {
            adapter.clearItems();
        }
    }

    /**
     * Empty type whose one instance is the identity of the notice ad row in items.
     */
    public class AdSlotMarker {
    }

    /**
     * A section title whose style sets the icon and action in TitleHolder; its view type is always
     * TYPE_TITLE.
     */
    private class TitleItem {
        String title;
        int style;

        TitleItem(String title, int style) {
            this.title = title;
            this.style = style;
        }

        int getStyle() {
            return style;
        }

        String getTitle() {
            return title;
        }
    }

    /**
     * A text row whose type is its view type: TYPE_BRIEF gives the expandable brief and
     * TYPE_VIP_TEXT gives the VIP text.
     */
    private class TextItem {
        String text;
        int type;

        TextItem(String text, int type) {
            this.text = text;
            this.type = type;
        }

        int getType() {
            return type;
        }

        String getText() {
            return text;
        }
    }

    /**
     * Adds a 10 dp gap above title rows, except directly after the notice ad row, and a one-pixel
     * line under each row of the author's other books. getItemOffsets reserves that pixel and
     * onDraw paints it in gray.
     */
    private class DividerDecoration extends RecyclerView.ItemDecoration {
        private int dividerPadding = AppUtils.dip2px(10);
        private Paint dividerPaint;

        DividerDecoration() {
            dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dividerPaint.setStyle(Paint.Style.FILL);
            dividerPaint.setColor(GlobalApp.getInstance().getResources().getColor(R.color.gray_e3));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // getChildAdapterPosition returns -1 for a child being removed. getItemViewType maps
            // that to -1, so such a child gets no offset, and so does the trailing spacer row.
            int position = parent.getChildAdapterPosition(view);
            int viewType = adapter.getItemViewType(position);
            // The first row has no previous row; -1 matches no type, so it gets the normal gap.
            int previousViewType = position > 0 ? adapter.getItemViewType(position - 1) : -1;
            if (viewType == TYPE_ITEM_HEADER) {
                if (previousViewType == TYPE_AD_NOTICE) {
                    outRect.top = 0;
                } else {
                    outRect.top = dividerPadding;
                }
            } else {
                outRect.top = 0;
            }
            if (viewType == TYPE_SEARCH_RESULT) {
                outRect.bottom = 1;
            } else {
                outRect.bottom = 0;
            }
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                int viewType = adapter.getItemViewType(parent.getChildAdapterPosition(child));
                if (viewType == TYPE_SEARCH_RESULT) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    float x1 = parent.getLeft();
                    // The line is drawn inside the one pixel reserved by getItemOffsets, across
                    // the full width of the list.
                    float y1 = child.getBottom() + params.bottomMargin;
                    float x2 = parent.getRight();
                    float y2 = child.getBottom() + params.bottomMargin + 1;
                    c.drawLine(x1, y1, x2, y2, dividerPaint);
                }
            }
        }
    }

    /**
     * Keeps its own copy of the rows; setItems replaces that copy and calls notifyDataSetChanged,
     * so the activity must call it after every change to items. One extra row after the data is a
     * blank spacer with a minimum height.
     */
    private class DetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;
        private List<Object> items;

        DetailAdapter() {
            inflater = LayoutInflater.from(BookDetailActivity.this);
            items = new ArrayList<>();
        }

        void setItems(List<Object> itemList) {
            items.clear();
            if (itemList != null && !itemList.isEmpty()) {
                items.addAll(itemList);
            }
            notifyDataSetChanged();
        }

        void clearItems() {
            items.clear();
        }

        /**
         * Uses equals, which for AdSlotMarker is identity.
         */
        int indexOfItem(Object object) {
            return items.indexOf(object);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_BOOK:
                    return new BookHolder(inflater.inflate(R.layout.item_book_detail_layout, parent, false));
                case TYPE_BRIEF:
                    // The brief view is created in code rather than inflated from a layout.
                    return new ExpandableTextHolder(new ExpandableTextView(BookDetailActivity.this));
                case TYPE_SEARCH_RESULT:
                    return new SearchResultHolder(inflater.inflate(R.layout.item_search_result_layout, parent, false));
                case TYPE_RECOMMEND:
                    return new RecommendHolder(inflater.inflate(R.layout.item_search_recommend_layout, parent, false));
                case TYPE_TITLE:
                    return new TitleHolder(inflater.inflate(R.layout.item_board_title_layout, parent, false));
                case TYPE_VIP_TEXT:
                    return new VipTextHolder(inflater.inflate(R.layout.item_book_detail_vip_layout, parent, false));
                case TYPE_AD_NOTICE:
                    return new AdNoticeHolder(inflater.inflate(R.layout.ad_text_layout, parent, false));
            }
            return new MinHeightHolder(new View(BookDetailActivity.this));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The last position is the spacer and has nothing to bind. Each branch checks both the
            // holder type and the object type, so a mismatch leaves the holder unchanged.
            if (position < getItemCount() - 1) {
                Object object = items.get(position);
                if (holder instanceof BookHolder && object instanceof BookDetail) {
                    ((BookHolder) holder).bind((BookDetail) object);
                } else if (holder instanceof TitleHolder && object instanceof TitleItem) {
                    ((TitleHolder) holder).bind((TitleItem) object);
                } else if (holder instanceof SearchResultHolder && object instanceof BookDetail) {
                    ((SearchResultHolder) holder).bind((BookDetail) object);
                } else if (holder instanceof RecommendHolder) {
                    if (object instanceof BookDetail) {
                        ((RecommendHolder) holder).bindBook((BookDetail) object);
                    } else if (object instanceof AdItem) {
                        ((RecommendHolder) holder).bindAd((AdItem) object);
                    }
                } else if (holder instanceof ExpandableTextHolder && object instanceof TextItem) {
                    ((ExpandableTextHolder) holder).bind(((TextItem) object).getText());
                } else if (holder instanceof VipTextHolder && object instanceof TextItem) {
                    ((VipTextHolder) holder).bind(((TextItem) object).getText());
                } else if (holder instanceof AdNoticeHolder) {
                    ((AdNoticeHolder) holder).bind();
                }
            }
        }

        @Override
        public int getItemCount() {
            // One more than the data size, for the spacer row; getItemViewType and
            // onBindViewHolder both exclude that last position.
            return items == null ? 0 : items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < 0 || position >= getItemCount() - 1) {
                return -1;
            }

            Object object = items.get(position);
            if (object instanceof BookDetail) {
                return ((BookDetail) object).getViewType();
            } else if (object instanceof TitleItem) {
                return TYPE_TITLE;
            } else if (object instanceof TextItem) {
                return ((TextItem) object).getType();
            } else if (object instanceof AdItem) {
                return TYPE_RECOMMEND;
            } else if (object instanceof AdSlotMarker) {
                return TYPE_AD_NOTICE;
            }
            return -1;
        }

        /**
         * Holder for the trailing spacer and for unknown types; its height is at least the
         * board_book_top dimension.
         */
        class MinHeightHolder extends RecyclerView.ViewHolder {
            MinHeightHolder(View itemView) {
                super(itemView);
                itemView.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.board_book_top));
            }
        }

        class BookHolder extends RecyclerView.ViewHolder {
            ImageView coverView;
            ImageView statusView;
            TextView nameView;
            TextView authorView;
            TextView updateView;
            TextView wordsView;

            BookHolder(View itemView) {
                super(itemView);
                coverView = (ImageView) itemView.findViewById(R.id.book_detail_cover_view);
                statusView = (ImageView) itemView.findViewById(R.id.book_detail_status_view);
                nameView = (TextView) itemView.findViewById(R.id.book_detail_name_view);
                authorView = (TextView) itemView.findViewById(R.id.book_detail_author_view);
                updateView = (TextView) itemView.findViewById(R.id.book_detail_upd_view);
                wordsView = (TextView) itemView.findViewById(R.id.book_detail_words_view);
            }

            /**
             * The cover view is tagged with its URL first, so imageLoadingListener can find it
             * when an async load completes; until then the default cover shows. An empty update
             * date shows a fixed placeholder text instead.
             */
            void bind(BookDetail detail) {
                coverView.setTag(detail.getCoverUrl());
                if (TextUtils.isEmpty(detail.getCoverUrl())) {
                    coverView.setImageBitmap(BitmapUtil.getDefaultCover());
                } else {
                    Bitmap bitmap = BitmapUtil.getCachedBitmap(detail.getCoverUrl());
                    if (bitmap != null) {
                        coverView.setImageBitmap(bitmap);
                    } else {
                        coverView.setImageBitmap(BitmapUtil.getDefaultCover());
                        ImageLoader.getInstance().loadImage(detail.getCoverUrl(), imageLoadingListener);
                    }
                }
                nameView.setText(detail.getBookName());
                authorView.setText(detail.getAuthorName());
                updateView.setText(getString(R.string.txt_upd_time,
                        TextUtils.isEmpty(detail.getUpdateDate()) ? "暂无" : detail.getUpdateDate()));
                wordsView.setText(detail.getWordCount());
                if (detail.isFinished()) {
                    statusView.setImageResource(R.drawable.icon_book_end);
                } else {
                    statusView.setImageResource(R.drawable.icon_book_serial);
                }
            }
        }

        /**
         * Row for the notice ad. It starts collapsed and is shown only when noticeAd is set at
         * bind time.
         */
        class AdNoticeHolder extends RecyclerView.ViewHolder {
            AlwaysMarqueeTextView noticeText;
            ImageView noticeIcon;
            AnimationDrawable noticeAnimation;

            public AdNoticeHolder(View itemView) {
                super(itemView);
                noticeText = (AlwaysMarqueeTextView) itemView.findViewById(R.id.adv_notice_content);
                noticeIcon = (ImageView) itemView.findViewById(R.id.adv_notice_icon_view);
                // The icon drawable is expected to be an AnimationDrawable. If the cast fails, the
                // exception is caught and noticeAnimation stays null, so setShown skips the
                // animation.
                try {
                    noticeAnimation = (AnimationDrawable) noticeIcon.getDrawable();
                    noticeAnimation.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The RecyclerView layout params cast in setShown holds because the view was
                // inflated with the RecyclerView as its parent.
                setShown(false);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click does nothing until an ad is loaded. Offline, the toast shows but
                        // the click still goes to AdClickHandler, and a new notice ad is requested
                        // two seconds later.
                        if (noticeAd != null) {
                            if (!AppUtils.isNetworkAvailable()) {
                                ToastUtil.show(R.string.txt_network_exception);
                            }
                            AdClickHandler.handleClick(BookDetailActivity.this, noticeAd, null);
                            scheduleAdRefresh(noticeAd.getAdvId(), 2000L);
                        }
                    }
                });
            }

            void bind() {
                if (noticeAd != null) {
                    setShown(true);
                    // Falls back to the SDK id when the ad has no text.
                    noticeText.setText(TextUtils.isEmpty(noticeAd.getAdText()) ? noticeAd.getSdkId() : noticeAd.getAdText());
                } else {
                    setShown(false);
                }
            }

            /**
             * Hiding sets GONE and a height of 10 dp rather than zero; showing restores wrap
             * content. The icon animation runs only while the row is shown.
             */
            void setShown(boolean shown) {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                if (shown) {
                    layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = RecyclerView.LayoutParams.MATCH_PARENT;
                    itemView.setVisibility(View.VISIBLE);
                    if (noticeAnimation != null) {
                        noticeAnimation.start();
                    }
                } else {
                    itemView.setVisibility(View.GONE);
                    layoutParams.height = AppUtils.dip2px(10);
                    layoutParams.width = RecyclerView.LayoutParams.MATCH_PARENT;
                    if (noticeAnimation != null) {
                        noticeAnimation.stop();
                    }
                }
                itemView.setLayoutParams(layoutParams);
            }
        }

        class ExpandableTextHolder extends RecyclerView.ViewHolder {
            ExpandableTextView textView;

            ExpandableTextHolder(View itemView) {
                super(itemView);
                this.textView = (ExpandableTextView) itemView;
            }

            void bind(String content) {
                textView.setString(content);
            }
        }

        class VipTextHolder extends RecyclerView.ViewHolder {
            TextView textView;

            VipTextHolder(View itemView) {
                super(itemView);
                this.textView = (TextView) itemView;
            }

            void bind(String content) {
                this.textView.setText(content);
            }
        }

        class TitleHolder extends RecyclerView.ViewHolder {
            private int padding;
            private View iconView;
            private TextView titleView;
            private TextView actionView;

            TitleHolder(View itemView) {
                super(itemView);
                padding = getResources().getDimensionPixelSize(R.dimen.board_book_top);
                iconView = itemView.findViewById(R.id.item_board_title_icon_view);
                titleView = (TextView) itemView.findViewById(R.id.item_board_title_view);
                actionView = (TextView) itemView.findViewById(R.id.item_board_title_action_view);
            }

            /**
             * Background and padding are set on every bind because holders are recycled between
             * titles, and the padding has no bottom. Only the TYPE_TITLE style hides the icon, and
             * only the TYPE_ITEM_FOOTER style shows the refresh action that calls
             * refreshRecommend.
             */
            void bind(final TitleItem titleItem) {
                itemView.setBackgroundColor(getResources().getColor(R.color.white));
                itemView.setPadding(padding, padding, padding, 0);

                if (titleItem.getStyle() == TYPE_TITLE) {
                    iconView.setVisibility(View.GONE);
                } else {
                    iconView.setVisibility(View.VISIBLE);
                }

                titleView.setVisibility(View.VISIBLE);
                titleView.setText(titleItem.getTitle());
                if (titleItem.getStyle() == TYPE_ITEM_FOOTER) {
                    actionView.setVisibility(View.VISIBLE);
                    actionView.setText("换一换");
                    Drawable drawable = getResources().getDrawable(R.drawable.icon_board_refresh);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    actionView.setCompoundDrawables(null, null, drawable, null);
                    // A new listener is set on each bind and replaces the one from the previous
                    // title.
                    actionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refreshRecommend();
                        }
                    });
                } else {
                    actionView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * One recommendation cell, sized from the screen width so that three fit across: the outer
         * cells get a wide padding on their outer side, and every inner side gets a half gap.
         */
        class RecommendHolder extends RecyclerView.ViewHolder {
            private int padding;
            private int leftPadding;
            private int rightPadding;
            private int gap;
            private ImageView coverView;
            private TextView titleView;
            private TextView authorView;

            RecommendHolder(View itemView) {
                super(itemView);
                padding = getResources().getDimensionPixelSize(R.dimen.board_book_top);
                itemView.setBackgroundResource(R.color.gray_fb);
                leftPadding = (int) (screenWidth * 0.064);
                rightPadding = leftPadding;
                gap = (int) (screenWidth * 0.069) / 2;
                // Subtracts all horizontal padding of one row: two outer paddings plus four half
                // gaps, since each cell is padded on both sides. Example with screenWidth 1080:
                // leftPadding is 69 and gap is 74 / 2 = 37, so width = (1080 - 148 - 69 - 69) / 3
                // = 264.
                int width = (screenWidth - 2 * gap * 2 - leftPadding - rightPadding) / 3;
                coverView = (ImageView) itemView.findViewById(R.id.item_search_recommend_iv);
                titleView = (TextView) itemView.findViewById(R.id.item_search_recommend_tv);
                authorView = (TextView) itemView.findViewById(R.id.item_search_author_tv);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) coverView.getLayoutParams();
                layoutParams.width = width;
                // The cover is 1.4 times as tall as it is wide; a width of 264 gives 369 after the
                // cast.
                layoutParams.height = (int) (layoutParams.width * 1.4);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                coverView.setLayoutParams(layoutParams);

                layoutParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
                layoutParams.width = width;
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                titleView.setLayoutParams(layoutParams);

                layoutParams = (LinearLayout.LayoutParams) authorView.getLayoutParams();
                layoutParams.width = width;
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                authorView.setLayoutParams(layoutParams);
            }

            /**
             * The position sets the padding: position % 3 == 0 is the left cell with the wide left
             * padding, == 2 is the right cell with the wide right padding, and the middle cell
             * gets a half gap on both sides. Only positions below 3 get top padding. A placeholder
             * with an empty id is drawn blank and unclickable, which also clears any book a
             * recycled holder showed before.
             */
            void bindBook(final BookDetail detail) {
                boolean isFirstLine = detail.getPosition() < 3;
                int leftPadding = gap;
                int rightPadding = gap;
                if (detail.getPosition() % 3 == 0) {
                    leftPadding = this.leftPadding;
                } else if (detail.getPosition() % 3 == 2) {
                    rightPadding = this.rightPadding;
                }
                itemView.setPadding(leftPadding, isFirstLine ? padding : 0, rightPadding, padding);
                if (!TextUtils.isEmpty(detail.getBookId())) {
                    Bitmap bitmap = BitmapUtil.getCachedBitmap(detail.getCoverUrl());
                    if (bitmap != null && !bitmap.isRecycled()) {
                        coverView.setImageBitmap(bitmap);
                    } else {
                        coverView.setTag(detail.getCoverUrl());
                        coverView.setImageBitmap(BitmapUtil.getDefaultCover());
                        if (!TextUtils.isEmpty(detail.getCoverUrl())) {
                            ImageLoader.getInstance().loadImage(detail.getCoverUrl(), imageLoadingListener);
                        }
                    }

                    titleView.setText(detail.getBookName());
                    authorView.setVisibility(View.VISIBLE);
                    authorView.setText(detail.getAuthorName());
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ReaderNavigator.openBookDetail(BookDetailActivity.this, detail);
                        }
                    });
                } else {
                    coverView.setImageBitmap(null);
                    titleView.setText("");
                    authorView.setVisibility(View.GONE);
                    itemView.setOnClickListener(null);
                }
            }

            /**
             * The padding matches a left cell of the first line, since ads go only into the first
             * slot. Cover and title come from the GDT NativeADDataRef or from the JUXIAO NativeAd
             * content fields "contentimg" and "title". Each SDK is told of the exposure, and a
             * show is reported on every bind, rebinds included. The author line stays visible but
             * empty.
             */
            void bindAd(final AdItem adItem) {
                itemView.setPadding(leftPadding, padding, gap, padding);
                String bookCoverUrl = null;
                String bookName = null;

                if (adItem.getAdObject() instanceof NativeADDataRef) {
                    NativeADDataRef ref = (NativeADDataRef) adItem.getAdObject();
                    bookCoverUrl = ref.getImgUrl();
                    bookName = ref.getTitle();
                    ref.onExposured(itemView);
                } else if (adItem.getAdObject() instanceof NativeAd) {
                    NativeAd ad = (NativeAd) adItem.getAdObject();
                    JSONObject content = ad.getContent();
                    bookCoverUrl = JsonFieldUtil.getString(content, "contentimg");
                    bookName = JsonFieldUtil.getString(content, "title");
                    ad.onAdShowed(itemView);
                }
                AdTracker.reportShow(null, adItem.getAdvId(), adItem.getAdvertData());
                Bitmap bitmap = BitmapUtil.getCachedBitmap(bookCoverUrl);
                if (bitmap != null && !bitmap.isRecycled()) {
                    coverView.setImageBitmap(bitmap);
                } else {
                    coverView.setTag(bookCoverUrl);
                    coverView.setImageBitmap(BitmapUtil.getDefaultCover());
                    if (!TextUtils.isEmpty(bookCoverUrl)) {
                        ImageLoader.getInstance().loadImage(bookCoverUrl, imageLoadingListener);
                    }
                }

                titleView.setText(bookName);
                authorView.setVisibility(View.VISIBLE);
                authorView.setText("");

                // A click goes to the SDK that supplied the ad and is reported, and a new
                // recommend ad is requested two seconds later; recommendRefresher still skips if a
                // request is pending.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (adItem.getAdObject() instanceof NativeADDataRef) {
                            NativeADDataRef adDataRef = (NativeADDataRef) adItem.getAdObject();
                            adDataRef.onClicked(v);
                        } else if (adItem.getAdObject() instanceof NativeAd) {
                            ((NativeAd) adItem.getAdObject()).onAdClick(BookDetailActivity.this, itemView);
                        }
                        AdTracker.reportClick(null, adItem.getAdvertData().getAdvId(), adItem.getAdvertData());
                        if (handler != null) {
                            handler.postDelayed(recommendRefresher, 2000L);
                        }
                    }
                });
            }
        }

        class SearchResultHolder extends RecyclerView.ViewHolder {
            ImageView coverView;
            TextView titleView;
            TextView authorView;
            TextView wordsView;
            TextView typeView;
            TextView summaryView;

            SearchResultHolder(View itemView) {
                super(itemView);
                itemView.setBackgroundResource(R.drawable.selector_board_bg);
                coverView = (ImageView) itemView.findViewById(R.id.search_result_cover_view);
                titleView = (TextView) itemView.findViewById(R.id.search_result_title_view);
                authorView = (TextView) itemView.findViewById(R.id.search_result_author_view);
                wordsView = (TextView) itemView.findViewById(R.id.search_result_words_view);
                typeView = (TextView) itemView.findViewById(R.id.search_result_type_view);
                summaryView = (TextView) itemView.findViewById(R.id.search_result_summary_view);
            }

            /**
             * The category color sets both the text color and the rounded background of the type
             * label, and the word count sits on a fixed gray background. A click opens this book
             * through ReaderNavigator.openBookDetail.
             */
            void bind(final BookDetail detail) {
                Bitmap bitmap = BitmapUtil.getCachedBitmap(detail.getCoverUrl());
                if (bitmap != null && !bitmap.isRecycled()) {
                    coverView.setImageBitmap(bitmap);
                } else {
                    coverView.setTag(detail.getCoverUrl());
                    coverView.setImageBitmap(BitmapUtil.getDefaultCover());
                    if (!TextUtils.isEmpty(detail.getCoverUrl())) {
                        ImageLoader.getInstance().loadImage(detail.getCoverUrl(), imageLoadingListener);
                    }
                }

                titleView.setText(detail.getBookName());
                authorView.setText(detail.getAuthorName());
                wordsView.setText(detail.getWordCount());
                wordsView.setBackgroundDrawable(BoardHelper.createRoundBackground(Color.parseColor("#999999")));
                typeView.setText(detail.getCategoryName());
                typeView.setTextColor(detail.getCategoryColor());
                typeView.setBackgroundDrawable(BoardHelper.createRoundBackground(detail.getCategoryColor()));
                summaryView.setText(detail.getIntroduction());

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReaderNavigator.openBookDetail(BookDetailActivity.this, detail);
                    }
                });
            }
        }
    }

    /**
     * Shared by all holders. On completion the bitmap goes through BitmapUtil.cacheBitmap, and the
     * returned bitmap is set on whichever view in the list carries the URL as its tag. If that
     * view was rebound to another URL in the meantime, no view matches and nothing is set on
     * screen.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (isFinishing()) {
                return;
            }
            if (!TextUtils.isEmpty(imageUri)) {
                if (loadedImage != null && !loadedImage.isRecycled()) {
                    Bitmap round = BitmapUtil.cacheBitmap(imageUri, loadedImage);
                    View imageView = recyclerView.findViewWithTag(imageUri);
                    if (imageView != null && imageView instanceof ImageView) {
                        ((ImageView) imageView).setImageBitmap(round);
                    }
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };
}
