/*
 * Feeds a search-screen RecyclerView from one mixed list of row objects, where each object's class
 * picks its view type and holder. setData builds the idle page (history, hot keywords, then an ad
 * header followed by books). setSearchBooks shows results with an optional load-more footer, and
 * setRecommendBooks shows a no-result row plus recommended books. appendSearchBooks, canLoadMore
 * and the footer-state methods drive paging. The ad in the books header arrives as AdvertData
 * events once setData registers the adapter with EventBusHub; a main-looper Handler posts the show
 * requests, and pauseAds/resumeAds gate them. release unregisters, drops pending posts and nulls
 * the context, so later ad events return early.
 */
package com.ixneren.reader.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixneren.ads.AdvertManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.feed.AdClickHandler;
import com.ixneren.ads.feed.AdTracker;
import com.ixneren.reader.index.BoardHelper;
import com.ixneren.reader.ui.util.ShelfBookManager;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.util.BitmapUtil;
import com.ixneren.readerapi.EventBus.EventBusHub;
import com.ixneren.readerapi.content.BookOpener;
import com.ixneren.readerapi.entity.BookDetail;
import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.ShelfBook;
import com.ixneren.readerapi.utils.AppUtils;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // load-more footer states
    public static final int LOAD_STATE_IDLE = 0;
    public static final int LOAD_STATE_LOADING = 1;
    public static final int LOAD_STATE_NO_MORE = 2;
    public static final int LOAD_STATE_ERROR = 3;

    /**
     * View-type ids that getItemViewType returns from an item's class and onCreateViewHolder
     * switches on; ids are not ordered by position in the list.
     */
    public static final int TYPE_TITLE = 1;
    public static final int TYPE_KEYWORD = 2;
    public static final int TYPE_RESULT = 3;
    public static final int TYPE_LOAD_MORE = 4;
    public static final int TYPE_RECOMMEND = 5;
    public static final int TYPE_NO_RESULT = 6;
    public static final int TYPE_HISTORY = 7;

    /**
     * Tells the listener what kind of row was tapped. The item passed with it is a String key for
     * HISTORY, a RecommendItem for the two keyword kinds, and either a SearchBookItem or a
     * BookDetail for RECOMMEND_BOOK.
     */
    public enum ClickItemType {
        HISTORY, RECOMMEND_KEYWORD, RECOMMEND_KEYWORD_BOOK, RECOMMEND_BOOK, RESULT_BOOK
    }

    /**
     * Decides how TitleViewHolder fills the header's action view: nothing for BOOKS, a refresh
     * action for KEYWORDS, an expand toggle for HISTORY and the ad label for BOOKS_AD.
     */
    private enum SectionType {
        HISTORY, KEYWORDS, BOOKS, BOOKS_AD
    }

    public interface OnItemClickListener {
        void onItemClick(Object item, ClickItemType type);
    }

    /**
     * Header row object; rows are located by identity with indexOf, so a header is only found
     * again if the same instance is kept, as adsItem is.
     */
    private class SectionHeader {
        private SectionType type;
        private String title;

        public SectionHeader(SectionType type, String title) {
            this.type = type;
            this.title = title;
        }
    }

    /**
     * Marker row with no data; its class alone maps it to TYPE_NO_RESULT.
     */
    private class NoResultItem {

    }

    /**
     * Footer row whose state is changed in place by showLoadMoreLoading and setLoadMoreState, then
     * rebound with notifyItemChanged.
     */
    private class LoadMoreItem {
        private int state;

        public LoadMoreItem(int state) {
            this.state = state;
        }
    }

    /**
     * Marker row for the history block; one instance is kept in historyItem so refreshHistory can
     * find or insert it by identity.
     */
    private class HistoryItem {

    }

    private Context context;
    private OnItemClickListener itemClickListener;
    private LayoutInflater inflater;
    /**
     * Rows in display order; holds SectionHeader, HistoryItem, RecommendItem, SearchBookItem,
     * BookDetail, NoResultItem and LoadMoreItem objects.
     */
    private List<Object> items;
    /**
     * The keyword rows currently in items, kept so updateKeywords can find and swap them as one
     * block.
     */
    private List<RecommendItem> keywords;
    private HistoryItem historyItem;
    /**
     * Whether the history block is expanded; read by both the history header and the history row
     * on each bind.
     */
    private boolean historyOpen;
    private int page;
    private String currentKeyword;
    /**
     * Created once and reused by later setData calls, so onEventMainThread's indexOf still finds
     * the ad header after the list is rebuilt.
     */
    private SectionHeader adsItem;
    private AdvertData advert;
    /**
     * Id of the last visible advert, passed to AdvertManager.showAd; it stays -1 until a visible
     * type-2 advert event arrives.
     */
    private int adId = -1;
    /**
     * Created lazily in setData; while it is null, scheduleAdShow does nothing.
     */
    private Handler handler;
    /**
     * First parent passed to onCreateViewHolder; imageLoadListener searches it by URL tag to find
     * the cover view that should get a loaded bitmap.
     */
    private ViewGroup parentView;

    private boolean adsPaused = false;

    private static final String ADV_ID = "GG-66";

    /**
     * Starts with an empty list, page 1 and the history block collapsed; no rows show until one of
     * the set methods runs.
     */
    public SearchAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.itemClickListener = listener;
        this.items = new ArrayList<>();
        this.inflater = LayoutInflater.from(this.context);
        this.page = 1;
        this.historyOpen = false;
        this.historyItem = new HistoryItem();
    }

    /**
     * Handles AdvertData events, delivered once setData has registered this adapter. Only events
     * whose id matches ADV_ID count. A visible advert with type 2 is stored and the ad header
     * rebound; otherwise the stored advert is cleared, so the next bind hides the header's action
     * view. The show is reported only when the header row is in the list.
     */
    public void onEventMainThread(AdvertData advert) {
        if (context == null || adsPaused) {
            return;
        }
        if (advert != null && ADV_ID.equals(advert.getAdvId())) {
            if (advert.isVisible() && advert.getAdType() == 2) {
                this.adId = advert.getId();
                this.advert = advert;
                int pos = items.indexOf(adsItem);
                if (pos >= 0) {
                    notifyItemChanged(pos);
                    AdTracker.reportShow(null, advert.getAdvId(), advert);
                }
            } else {
                this.advert = null;
                int pos = items.indexOf(adsItem);
                if (pos >= 0) {
                    notifyItemChanged(pos);
                }
            }
        }
    }

    /**
     * Rebuilds the idle page in order: a history header and row if any history exists, the keyword
     * header and keywords, then the ad header and books. With null or empty allList there is no ad
     * header, no event-bus registration and no ad request. The keyword and page are reset so
     * results state does not carry over.
     */
    public void setData(List<RecommendItem> topList, List<SearchBookItem> allList) {
        currentKeyword = null;
        page = 1;
        items.clear();
        if (!SearchManager.getInstance().getHistory().isEmpty()) {
            items.add(new SectionHeader(SectionType.HISTORY, context.getString(R.string.txt_search_history)));
            items.add(historyItem);
        }
        keywords = topList;
        if (topList != null && !topList.isEmpty()) {
            items.add(new SectionHeader(SectionType.KEYWORDS, context.getString(R.string.txt_search_title_keyword)));
            items.addAll(topList);
        }
        if (allList != null && !allList.isEmpty()) {
            // Guarded so that repeated setData calls do not register twice.
            if (!EventBusHub.getDefault().isRegistered(this)) {
                EventBusHub.getDefault().register(this);
            }
            if (adsItem == null) {
                adsItem = new SectionHeader(SectionType.BOOKS_AD, context.getString(R.string.txt_search_title_all));
            }
            items.add(adsItem);
            items.addAll(allList);
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            // Requests the ad 100 ms after the rows are posted; scheduleAdShow replaces any
            // request still pending.
            scheduleAdShow(ADV_ID, 100);
        }
        notifyDataSetChanged();
    }

    /**
     * Swaps the keyword block in place. It runs only when both the old and new lists are non-empty
     * and every old keyword is still in items. Example: old keywords at positions 3..7 and a new
     * list of 5 puts the new rows at 3..7. A new list of a different size shifts later rows, yet
     * only topList.size() rows starting at pos are notified.
     */
    public void updateKeywords(List<RecommendItem> topList) {
        if (topList != null && !topList.isEmpty() &&
                keywords != null && !keywords.isEmpty() &&
                items.containsAll(keywords)) {
            int pos = items.indexOf(keywords.get(0));
            items.removeAll(keywords);
            keywords = topList;
            items.addAll(pos, topList);
            notifyItemRangeChanged(pos, topList.size());
        }
    }

    /**
     * Sets only a flag: onEventMainThread and adShowRunnable check it and skip while it is set.
     */
    public void pauseAds() {
        adsPaused = true;
    }

    /**
     * Posts an ad request right away (delay -1 means post with no delay), but only when the
     * adapter was paused and an ad header has ever been created.
     */
    public void resumeAds() {
        if (adsPaused) {
            adsPaused = false;
            if (adsItem != null) {
                scheduleAdShow(ADV_ID, -1);
            }
        }
    }

    /**
     * Keeps the history block in step with SearchManager. With empty history it removes the
     * history row and the row before it; for example, header at 0 and row at 1 removes index 1,
     * then 0. With history it inserts header and row at the top if they are absent, then rebinds
     * every row so both holders pick up historyOpen.
     */
    public void refreshHistory() {
        if (SearchManager.getInstance().getHistory().isEmpty()) {
            if (items.contains(historyItem)) {
                int pos = items.indexOf(historyItem);
                items.remove(pos);
                // At position 0 no header precedes the row, so only the row is removed.
                if (pos != 0) {
                    items.remove(pos - 1);
                }
                this.notifyDataSetChanged();
            }
        } else {
            if (items.indexOf(historyItem) < 0) {
                items.add(0, historyItem);
                items.add(0, new SectionHeader(SectionType.HISTORY, context.getString(R.string.txt_search_history)));
            }
            this.notifyDataSetChanged();
        }
    }

    /**
     * Shows a fresh result list. A footer in IDLE state is added only when canLoadMore is true and
     * the list is non-empty; an empty list leaves items empty.
     */
    public void setSearchBooks(String keyword, List<SearchBookItem> list, boolean canLoadMore) {
        items.clear();
        currentKeyword = keyword;
        page = 1;
        if (list != null && !list.isEmpty()) {
            items.addAll(list);
            if (canLoadMore) {
                items.add(new LoadMoreItem(LOAD_STATE_IDLE));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Shows the no-result row first; the recommend header and books follow only when list has
     * entries.
     */
    public void setRecommendBooks(String keyword, List<BookDetail> list) {
        items.clear();
        currentKeyword = keyword;
        page = 1;
        items.add(new NoResultItem());
        if (list != null && !list.isEmpty()) {
            items.add(new SectionHeader(SectionType.BOOKS, context.getString(R.string.txt_search_title_recommend)));
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Adds a page to the current results. The old footer is removed first so that the new footer,
     * if any, stays the last row. With an empty list the rows and footer state do not change, but
     * the keyword and page are still updated.
     */
    public void appendSearchBooks(String keyword, int page, List<SearchBookItem> list, boolean canLoadMore) {
        currentKeyword = keyword;
        this.page = page;
        // The page takes the caller's value here. setData, setSearchBooks and setRecommendBooks
        // reset it to 1.
        if (list != null && !list.isEmpty()) {
            if (items.size() > 0) {
                Object last = items.get(items.size() - 1);
                if (last instanceof LoadMoreItem) {
                    items.remove(last);
                }
            }
            items.addAll(list);
            if (canLoadMore) {
                items.add(new LoadMoreItem(LOAD_STATE_IDLE));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the first parent is kept, and later calls do not replace it.
        if (this.parentView == null) {
            this.parentView = parent;
        }
        RecyclerView.ViewHolder holder = null;
        if (viewType == TYPE_TITLE) {
            holder = new TitleViewHolder(inflater.inflate(R.layout.item_search_title_layout, parent, false));
        } else if (viewType == TYPE_KEYWORD) {
            holder = new KeywordViewHolder(inflater.inflate(R.layout.item_search_keyword_layout, parent, false));
        } else if (viewType == TYPE_RESULT) {
            holder = new SearchResultViewHolder(inflater.inflate(R.layout.item_search_result_layout, parent, false));
        } else if (viewType == TYPE_LOAD_MORE) {
            holder = new LoadMoreViewHolder(inflater.inflate(R.layout.item_loading_more_layout, parent, false));
        } else if (viewType == TYPE_NO_RESULT) {
            // Plain holder with no binding; onBindViewHolder has no branch for it.
            holder = new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_search_no_result_layout, parent, false)) {
            };
        } else if (viewType == TYPE_RECOMMEND) {
            holder = new RecommendViewHolder(inflater.inflate(R.layout.item_search_recommend_layout, parent, false));
        } else if (viewType == TYPE_HISTORY) {
            holder = new HistoryViewHolder(inflater.inflate(R.layout.item_search_history, parent, false));
        }
        // Null for a view type this method does not list, such as the -1 that getItemViewType
        // returns for unknown items.
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Each branch below checks both the holder class and the item class, so a pairing that
        // does not match leaves the row as it was last bound.
        final Object v = getItem(position);
        if (holder instanceof TitleViewHolder && v instanceof SectionHeader) {
            ((TitleViewHolder) holder).bind((SectionHeader) v);
        } else if (holder instanceof KeywordViewHolder && v instanceof RecommendItem) {
            ((KeywordViewHolder) holder).bind((RecommendItem) v);
        } else if (holder instanceof SearchResultViewHolder && v instanceof SearchBookItem) {
            // True for the first book in a run of books. Example: [header, bookA, bookB] gives
            // true for bookA at 1 and false for bookB at 2. Only a true value shows the read and
            // add buttons for non-recommended books.
            boolean isTopAlign = position == 0 || !(getItem(position - 1) instanceof SearchBookItem);
            ((SearchResultViewHolder) holder).bind((SearchBookItem) v, isTopAlign);
        } else if (holder instanceof LoadMoreViewHolder && v instanceof LoadMoreItem) {
            ((LoadMoreViewHolder) holder).bind((LoadMoreItem) v);
        } else if (holder instanceof RecommendViewHolder && v instanceof BookDetail) {
            ((RecommendViewHolder) holder).bind((BookDetail) v);
        } else if (holder instanceof HistoryViewHolder && v instanceof HistoryItem) {
            ((HistoryViewHolder) holder).bind();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Nulling context makes onEventMainThread return early. Removing all handler callbacks cancels
     * a pending adShowRunnable, and nulling parentView makes imageLoadListener ignore loads that
     * finish later.
     */
    public void release() {
        context = null;
        EventBusHub.getDefault().unregister(this);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        items.clear();
        itemClickListener = null;
        if (keywords != null)
            keywords.clear();
        keywords = null;
        parentView = null;
    }

    @Override
    public int getItemViewType(int position) {
        // Stays -1 for NO_POSITION and for any object of a class not checked below.
        int viewType = -1;
        if (position != RecyclerView.NO_POSITION) {
            Object o = getItem(position);
            if (o instanceof SectionHeader) {
                viewType = TYPE_TITLE;
            } else if (o instanceof SearchBookItem) {
                viewType = TYPE_RESULT;
            } else if (o instanceof RecommendItem) {
                viewType = TYPE_KEYWORD;
            } else if (o instanceof LoadMoreItem) {
                viewType = TYPE_LOAD_MORE;
            } else if (o instanceof NoResultItem) {
                viewType = TYPE_NO_RESULT;
            } else if (o instanceof BookDetail) {
                viewType = TYPE_RECOMMEND;
            } else if (o instanceof HistoryItem) {
                viewType = TYPE_HISTORY;
            }
        }
        return viewType;
    }

    public Object getItem(int pos) {
        return items.get(pos);
    }

    /**
     * True only when the last row is a footer in IDLE or ERROR. A footer in LOADING or NO_MORE, or
     * no footer at all, blocks a further page request.
     */
    public boolean canLoadMore() {
        if (items.size() > 0) {
            Object last = items.get(items.size() - 1);
            if (last instanceof LoadMoreItem) {
                LoadMoreItem loadMore = (LoadMoreItem) last;
                return loadMore.state == LOAD_STATE_IDLE ||
                        loadMore.state == LOAD_STATE_ERROR;
            }
        }
        return false;
    }

    /**
     * Same effect as setLoadMoreState(LOAD_STATE_LOADING); it does nothing when the last row is
     * not a footer.
     */
    public void showLoadMoreLoading() {
        if (items.size() > 0) {
            Object last = items.get(items.size() - 1);
            if (last instanceof LoadMoreItem) {
                ((LoadMoreItem) last).state = LOAD_STATE_LOADING;
                notifyItemChanged(items.size() - 1);
            }
        }
    }

    public void setLoadMoreState(int state) {
        if (items.size() > 0) {
            Object last = items.get(items.size() - 1);
            if (last instanceof LoadMoreItem) {
                ((LoadMoreItem) last).state = state;
                notifyItemChanged(items.size() - 1);
            }
        }
    }

    public String getKeyword() {
        return currentKeyword;
    }

    /**
     * The page from the last append, or 1 after any of the set methods.
     */
    public int getPage() {
        return page;
    }

    /**
     * Network and pause are checked again when the post runs, because they can change during the
     * delay.
     */
    private Runnable adShowRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppUtils.isNetworkAvailable() && !adsPaused)
                AdvertManager.showAd(ADV_ID, adId);
        }
    };

    /**
     * Removes any pending run before posting, so at most one ad request is queued. A delay of 0 or
     * more posts after that many milliseconds, and a negative delay posts at once. Nothing happens
     * when offline, before setData has created the handler, or for another ad id.
     */
    private void scheduleAdShow(String advId, long delayTime) {
        if (!AppUtils.isNetworkAvailable())
            return;
        if (handler != null && ADV_ID.equals(advId)) {
            handler.removeCallbacks(adShowRunnable);
            if (delayTime >= 0) {
                handler.postDelayed(adShowRunnable, delayTime);
            } else {
                handler.post(adShowRunnable);
            }
        }
    }

    private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        // The bitmap is cached through BitmapUtil, and the returned bitmap is placed into
        // whichever view in parentView carries the URL as its tag. A holder recycled for another
        // book carries a different tag, so it is not overwritten.
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            if (parentView == null) {
                return;
            }
            if (!TextUtils.isEmpty(imageUri) && bitmap != null && !bitmap.isRecycled()) {
                Bitmap newBitmap = BitmapUtil.cacheBitmap(imageUri, bitmap);
                View imageView = parentView.findViewWithTag(imageUri);
                if (imageView != null && imageView instanceof ImageView) {
                    ((ImageView) imageView).setImageBitmap(newBitmap);
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    private class TitleViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView actionView;

        public TitleViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_search_title_view);
            actionView = itemView.findViewById(R.id.item_search_title_action_view);
        }

        /**
         * Each branch sets the action view's visibility, text and listener itself, because the
         * holder may be reused for another section type.
         */
        public void bind(SectionHeader header) {
            titleView.setText(header.title);
            if (SectionType.BOOKS.equals(header.type)) {
                actionView.setVisibility(View.GONE);
            } else if (SectionType.KEYWORDS.equals(header.type)) {
                // The refresh action asks SearchManager for new keywords; this header does not
                // change any rows itself.
                actionView.setVisibility(View.VISIBLE);
                actionView.setText(R.string.txt_to_change);
                Drawable drawable = context.getResources().getDrawable(R.drawable.icon_board_refresh);
                if (drawable != null) {
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    actionView.setCompoundDrawables(null, null, drawable, null);
                }
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SearchManager.getInstance().refreshKeywords();
                    }
                });
            } else if (SectionType.HISTORY.equals(header.type)) {
                // The expand action is shown only while history is collapsed. Its listener is set
                // even when hidden, and a click flips historyOpen and rebinds through
                // refreshHistory.
                if (!historyOpen) {
                    actionView.setText(R.string.txt_search_history_open);
                    Drawable drawable = context.getResources().getDrawable(R.drawable.icon_arrow_down);
                    if (drawable != null) {
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        actionView.setCompoundDrawables(null, null, drawable, null);
                    }
                    actionView.setVisibility(View.VISIBLE);
                } else {
                    actionView.setVisibility(View.GONE);
                }
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        historyOpen = !historyOpen;
                        refreshHistory();
                    }
                });
            } else if (SectionType.BOOKS_AD.equals(header.type)) {
                // The label is the advert's SDK id capped at 6 ems with a sound icon on the left;
                // a null advert hides the action.
                if (advert != null) {
                    actionView.setVisibility(View.VISIBLE);
                    actionView.setMaxEms(6);
                    actionView.setText(advert.getSdkId());
                    Drawable drawable = context.getResources().getDrawable(R.drawable.icon_sound_3);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    actionView.setCompoundDrawables(drawable, null, null, null);
                    actionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (advert != null) {
                                // Offline only shows a toast; the click is still handled and a new
                                // ad request is queued for 2 s later.
                                if (!AppUtils.isNetworkAvailable())
                                    ToastUtil.show(R.string.txt_network_exception);
                                // context must be an Activity for this cast. Other context types
                                // would fail here and in BookOpener.open.
                                AdClickHandler.handleClick((Activity) context, advert, null);
                                scheduleAdShow(advert.getAdvId(), 2000);
                            }
                        }
                    });
                } else {
                    actionView.setVisibility(View.GONE);
                }
            }
        }
    }

    private class HistoryViewHolder extends RecyclerView.ViewHolder {
        private SearchHistoryLayout historyLayout;
        private View clearView;
        private View lineView;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            historyLayout = itemView.findViewById(R.id.item_search_history_view);
            clearView = itemView.findViewById(R.id.item_search_history_clear_view);
            lineView = itemView.findViewById(R.id.item_search_history_line_view);
        }

        /**
         * Sets the callback and history on every bind, since holders are reused. The clear action
         * and divider show only when the block is expanded and has entries. Clearing also sets
         * historyOpen to false, so the block binds collapsed next time.
         */
        public void bind() {
            List<String> history = SearchManager.getInstance().getHistory();
            historyLayout.setCallback(new SearchHistoryLayout.Callback() {
                @Override
                public void onHistoryClick(String key) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(key, ClickItemType.HISTORY);
                    }
                }
            });
            historyLayout.setHistory(history, historyOpen);
            if (historyOpen && history != null && !history.isEmpty()) {
                clearView.setVisibility(View.VISIBLE);
                clearView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SearchManager.getInstance().clearHistory();
                        historyOpen = false;
                    }
                });
                lineView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
                lineView.setVisibility(View.GONE);
            }
        }
    }

    private class KeywordViewHolder extends RecyclerView.ViewHolder {
        private TextView keywordView;

        public KeywordViewHolder(View itemView) {
            super(itemView);
            keywordView = itemView.findViewById(R.id.item_search_keyword_view);
        }

        public void bind(final RecommendItem keyword) {
            keywordView.setText(keyword.getKeyword());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        // 是否可直接打开书籍
                        if (1 == keyword.getType()) {
                            itemClickListener.onItemClick(keyword, ClickItemType.RECOMMEND_KEYWORD_BOOK);
                        } else {
                            itemClickListener.onItemClick(keyword, ClickItemType.RECOMMEND_KEYWORD);
                        }
                    }
                }
            });
        }
    }

    private class SearchResultViewHolder extends RecyclerView.ViewHolder {
        ImageView coverView;
        TextView titleView;
        TextView authorView;
        TextView wordsView;
        TextView typeView;
        TextView summaryView;
        TextView readCountView;
        ImageView rankingView;

        View bottomLayout;
        Button toReadButton;
        Button toAddButton;

        public SearchResultViewHolder(View itemView) {
            super(itemView);

            coverView = itemView.findViewById(R.id.search_result_cover_view);
            titleView = itemView.findViewById(R.id.search_result_title_view);
            authorView = itemView.findViewById(R.id.search_result_author_view);
            wordsView = itemView.findViewById(R.id.search_result_words_view);
            typeView = itemView.findViewById(R.id.search_result_type_view);
            summaryView = itemView.findViewById(R.id.search_result_summary_view);
            readCountView = itemView.findViewById(R.id.search_result_read_count_view);
            rankingView = itemView.findViewById(R.id.search_result_ranking_view);

            bottomLayout = itemView.findViewById(R.id.search_result_btm_layout);
            toReadButton = itemView.findViewById(R.id.search_result_to_read_btn);
            toAddButton = itemView.findViewById(R.id.search_result_to_add_btn);
        }

        public void bind(final SearchBookItem book, boolean alignTop) {
            // The URL tag is what imageLoadListener uses to find this view when an async load
            // completes. With no URL the default cover is shown and nothing is loaded.
            coverView.setTag(book.getCoverUrl());
            if (!TextUtils.isEmpty(book.getCoverUrl())) {
                Bitmap bitmap = BitmapUtil.getCachedBitmap(book.getCoverUrl());
                if (bitmap != null) {
                    coverView.setImageBitmap(bitmap);
                } else {
                    // Shows the default cover until the load completes, so a recycled view does
                    // not keep the previous book's cover.
                    coverView.setImageBitmap(BitmapUtil.getDefaultCover());
                    ImageLoader.getInstance().loadImage(book.getCoverUrl(), imageLoadListener);
                }
            } else {
                coverView.setImageBitmap(BitmapUtil.getDefaultCover());
            }
            titleView.setText(book.getBookName());
            authorView.setText(book.getAuthorName());
            wordsView.setText(book.getWordCount());
            wordsView.setBackgroundDrawable(BoardHelper.createDefaultBackground());
            typeView.setText(book.getCategoryName());
            typeView.setTextColor(book.getCategoryColor());
            typeView.setBackgroundDrawable(BoardHelper.createRoundBackground(book.getCategoryColor()));
            summaryView.setText(book.getIntroduction());

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The click kind follows isRecommend, so the same row class reports either
                        // RECOMMEND_BOOK or RESULT_BOOK.
                        itemClickListener.onItemClick(book, book.isRecommend() ? ClickItemType.RECOMMEND_BOOK : ClickItemType.RESULT_BOOK);
                    }
                }
            });

            // Recommended rows never show buttons or read count. Rankings 0, 1 and 2 get the
            // top-1..3 badge with margins from BitmapUtil; any other ranking hides the badge and
            // clears its image.
            if (book.isRecommend()) {
                bottomLayout.setVisibility(View.GONE);
                readCountView.setVisibility(View.GONE);
                if (book.getRanking() < 3) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rankingView.getLayoutParams();
                    layoutParams.leftMargin = BitmapUtil.getRankingLeftMargin();
                    layoutParams.topMargin = BitmapUtil.getRankingTopMargin();
                }
                if (book.getRanking() == 0) {
                    rankingView.setVisibility(View.VISIBLE);
                    rankingView.setImageResource(R.drawable.icon_ranking_top1);
                } else if (book.getRanking() == 1) {
                    rankingView.setVisibility(View.VISIBLE);
                    rankingView.setImageResource(R.drawable.icon_ranking_top2);
                } else if (book.getRanking() == 2) {
                    rankingView.setVisibility(View.VISIBLE);
                    rankingView.setImageResource(R.drawable.icon_ranking_top3);
                } else {
                    rankingView.setVisibility(View.GONE);
                    rankingView.setImageBitmap(null);
                }
            } else {
                rankingView.setVisibility(View.GONE);
                rankingView.setImageBitmap(null);
                // Only the first book of a run (see isTopAlign) shows the read and add buttons;
                // the rest hide the bottom layout.
                if (alignTop) {
                    bottomLayout.setVisibility(View.VISIBLE);
                    toReadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ShelfBook shelfBook = new ShelfBook();
                            // Books opened or shelved from search are always typed as
                            // Type_IxneRen.
                            shelfBook.setBookType(IBook.BookType.Type_IxneRen.ordinal());
                            shelfBook.setBookName(book.getBookName());
                            shelfBook.setBookId(book.getBookId());
                            shelfBook.setAuthorName(book.getAuthorName());
                            BookOpener.open((Activity) context, shelfBook, "");
                        }
                    });
                    // Already-shelved books hide the add button. After adding, the button hides at
                    // once without rebinding, and the shelf record carries the current time as its
                    // last read time.
                    if (ShelfBookManager.getInstance().isInShelf(book.getBookId())) {
                        toAddButton.setVisibility(View.GONE);
                    } else {
                        toAddButton.setVisibility(View.VISIBLE);
                        toAddButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ShelfBook shelfBook = new ShelfBook();
                                shelfBook.setBookType(IBook.BookType.Type_IxneRen.ordinal());
                                shelfBook.setBookName(book.getBookName());
                                shelfBook.setBookId(book.getBookId());
                                shelfBook.setAuthorName(book.getAuthorName());
                                shelfBook.setLastReadTime(System.currentTimeMillis());
                                ShelfBookManager.getInstance().addBook(shelfBook);
                                ToastUtil.show(context.getString(R.string.txt_added_bookshelf, book.getBookName()));
                                toAddButton.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    bottomLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    private class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        private TextView loadMoreText;
        private ProgressBar loadMoreProgress;

        public LoadMoreViewHolder(View itemView) {
            super(itemView);

            loadMoreText = itemView.findViewById(R.id.item_load_more_view);
            loadMoreProgress = itemView.findViewById(R.id.item_load_more_pg);
        }

        /**
         * IDLE hides the footer, while ERROR and NO_MORE show text with no progress on a
         * transparent background. LOADING, and any other value, falls to the last branch with a
         * white background and a spinner.
         */
        void bind(final LoadMoreItem item) {
            if (item.state == LOAD_STATE_IDLE) {
                itemView.setVisibility(View.GONE);
            } else if (item.state == LOAD_STATE_ERROR) {
                itemView.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(Color.TRANSPARENT);
                loadMoreText.setText(R.string.txt_load_fail);
                loadMoreProgress.setVisibility(View.GONE);
            } else if (item.state == LOAD_STATE_NO_MORE) {
                itemView.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(Color.TRANSPARENT);
                loadMoreText.setText(R.string.txt_no_more);
                loadMoreProgress.setVisibility(View.GONE);
            } else {
                itemView.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
                loadMoreText.setText(R.string.txt_loading);
                loadMoreProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    private class RecommendViewHolder extends RecyclerView.ViewHolder {
        private ImageView coverView;
        private TextView authorView;
        private TextView titleView;

        public RecommendViewHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.item_search_recommend_iv);
            authorView = itemView.findViewById(R.id.item_search_author_tv);
            titleView = itemView.findViewById(R.id.item_search_recommend_tv);

            // Three covers fit across the screen after six margins. Example: a 1080 px width with
            // a 16 px dimen gives (1080 - 96) / 3 = 328 px wide and 328 × 1.4 = 459 px high. It
            // runs once per holder and reads context, so it needs a live context at creation.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) coverView.getLayoutParams();
            layoutParams.width = (int) ((AppUtils.getScreenSize().first - context.getResources().getDimensionPixelSize(R.dimen.search_keyword_first_left) * 6) * 1f / 3);
            layoutParams.height = (int) (layoutParams.width * 1.4);
            coverView.setLayoutParams(layoutParams);
        }

        void bind(final BookDetail book) {
            // Cover loading works as in SearchResultViewHolder: URL tag, then cached bitmap or
            // default cover plus async load.
            coverView.setTag(book.getCoverUrl());
            if (!TextUtils.isEmpty(book.getCoverUrl())) {
                Bitmap bitmap = BitmapUtil.getCachedBitmap(book.getCoverUrl());
                if (bitmap != null) {
                    coverView.setImageBitmap(bitmap);
                } else {
                    coverView.setImageBitmap(BitmapUtil.getDefaultCover());
                    ImageLoader.getInstance().loadImage(book.getCoverUrl(), imageLoadListener);
                }
            } else {
                coverView.setImageBitmap(BitmapUtil.getDefaultCover());
            }
            titleView.setText(book.getBookName());
            authorView.setText(book.getAuthorName());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(book, ClickItemType.RECOMMEND_BOOK);
                    }
                }
            });
        }
    }

}
