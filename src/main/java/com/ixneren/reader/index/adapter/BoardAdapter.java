/*
 * Feeds a RecyclerView for one board page of a channel. Callers append sections such as titles,
 * tags, books, banners, specials, text tags and carousels into a staging list, then resetItems
 * publishes that list as the visible rows, and insertBooks appends later pages in front of a
 * trailing load-more footer. After most sections up to two ad slots are staged; their content
 * arrives later through onEventMainThread, which either shows the delivered advert data directly
 * or requests a native ad from one of two SDKs, then redraws the matching row. getItemViewType
 * maps each item's class to a view type and onBindViewHolder dispatches to the matching inner
 * holder. Ad clicks queue show reports that a main-thread handler flushes after a delay unless
 * paused, so the host must drive pause, resume and release from its lifecycle.
 */
package com.ixneren.reader.index.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixneren.ads.AdvertManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.feed.AdClickHandler;
import com.ixneren.ads.feed.AdTracker;
import com.ixneren.ads.ttapi.TtApiAds;
import com.ixneren.ads.ttapi.TtApiAd;
import com.ixneren.ads.ttapi.TtApiAdListener;
import com.ixneren.ads.view.BoardAdView;
import com.ixneren.reader.index.BoardHelper;
import com.ixneren.reader.index.entity.AdItem;
import com.ixneren.reader.index.entity.BoardBanner;
import com.ixneren.reader.index.entity.BoardBookInfo;
import com.ixneren.reader.index.entity.BoardTag;
import com.ixneren.reader.index.entity.BoardType;
import com.ixneren.reader.index.entity.IndexEntity;
import com.ixneren.reader.index.entity.SpecialItem;
import com.ixneren.reader.index.entity.TxtTagsItem;
import com.ixneren.reader.index.view.BoardCarouselBannerView;
import com.ixneren.reader.index.view.BoardImageView;
import com.ixneren.reader.index.view.FlowTagView;
import com.ixneren.reader.index.view.ImageTagView;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.util.EarnIntegralHelper;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.StatisticsManager;
import com.ixneren.reader.ui.view.CustomHorizontalScrollView;
import com.ixneren.reader.ui.view.RecommendWebActivity;
import com.ixneren.reader.util.BitmapUtil;
import com.ixneren.reader.util.EarnMoneyUtil;
import com.ixneren.readerapi.EventBus.EventBusHub;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Log tag for the SDK error messages written in loadGdtAd.
     */
    private static final String TAG = BoardAdapter.class.getSimpleName();
    private Context context;
    private OnRefreshListener refreshListener;
    /**
     * Channel passed to BoardHelper to pick advert ids and to match incoming adverts, and handed
     * to every carousel view on bind.
     */
    private int channel;
    private String boardKey;

    private LayoutInflater inflater;
    /**
     * Page number recorded by the last insertBooks call; resetItems sets it back to 0 after a
     * rebuild.
     */
    private int pageIndex;
    /**
     * Rows currently shown. Positions, counts and view types are all read from here, and
     * resetItems, insertBooks and updateTxtTags lock on it while changing it.
     */
    private final List<Object> items;
    /**
     * Staging list filled by the add methods and copied into items by resetItems, so a full
     * rebuild becomes visible through a single notifyDataSetChanged.
     */
    private List<Object> pendingItems;
    /**
     * One AdItem per advert id, shared between loadNextAd and onEventMainThread so an arriving
     * advert can find the row object it belongs to.
     */
    private Map<String, AdItem> adCache;
    /**
     * Show reports queued by ad clicks; created lazily by queueAdShow and drained by
     * showQueuedAds.
     */
    private List<PendingAd> pendingAds;
    /**
     * Advert ids recorded through adListener.markUsed; an id stays filtered until its ad object
     * has been delivered and the id is removed again.
     */
    private List<String> loadingAdIds;
    /**
     * Number of ad slots staged since the last resetItems; loadNextAd uses it both as the cap and
     * to choose the next slot number.
     */
    private int pendingAdCount;
    private Handler mainHandler;
    /**
     * Shared sentinel title. TitleViewHolder compares by identity and draws it as a thin spacer
     * instead of a heading.
     */
    private IndexEntity emptyTitle;
    private int screenWidth;
    /**
     * Set by resetItems and cleared by the first horizontal book row bound afterwards, which then
     * scrolls back to its start.
     */
    private boolean resetScroll;
    /**
     * RecyclerView captured in onCreateViewHolder; imageLoadListener searches it for the view
     * tagged with a freshly loaded image URL.
     */
    private ViewGroup parentView;
    /**
     * Every carousel view created by this adapter, kept so pause, resume and release reach them
     * even while they are recycled or off screen.
     */
    private List<BoardCarouselBannerView> carouselBanners;

    /**
     * Highest number of ad slots loadNextAd stages per rebuild; only slot numbers 1 and 2 are ever
     * asked of BoardHelper.
     */
    private static final int MAX_AD_LOAD_STEPS = 2;
    /**
     * View type ids returned by getItemViewType; TYPE_NONE is returned for out-of-range positions
     * and for item classes that match no branch.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_TXT_TAGS = 0x00;           // 文本标签
    public static final int TYPE_SEARCH_RESULT = 0x01;      // 搜索结果
    public static final int TYPE_SEARCH_RECOMMEND = 0x02;   // 搜索书籍推荐
    public static final int TYPE_IMAGE_TAGS = 0x03;         // 图片标签
    public static final int TYPE_TITLE = 0x04;              // 标题
    public static final int TYPE_AD = 0x05;                 // 广告
    public static final int TYPE_SPECIAL = 0x06;            // 专题
    public static final int TYPE_BIG_BANNER = 0x07;         // 大Banner
    public static final int TYPE_SMALL_BANNER = 0x08;       // 小Banner
    public static final int TYPE_LOAD_MORE = 0x09;          // 加载更多
    public static final int TYPE_SCROLL_BOOKS = 0x0a;       // 横向推荐
    public static final int TYPE_CAROUSEL = 0x0b;              // 轮播

    public final int FLAG_ZERO = 0;
    public final int FLAG_ONE = 1;
    public final int FLAG_TWO = 2;
    public final int FLAG_THREE = 3;

    /**
     * Set by pause. While true the delayed flush does nothing, and resume drains the queue itself.
     */
    private boolean paused = false;

    /**
     * Posted 2 s after an accepted ad click by queueAdShow. pause removes it from the handler, so
     * reports queued while paused wait for resume.
     */
    private Runnable flushAdsTask = new Runnable() {
        @Override
        public void run() {
            if (!paused)
                showQueuedAds();
        }
    };

    /**
     * Drains the queue front to back, passing each stored advert id and show type to
     * AdvertManager; a null queue means no click has queued anything yet.
     */
    private void showQueuedAds() {
        while (pendingAds != null && !pendingAds.isEmpty()) {
            PendingAd pendingAd = pendingAds.remove(0);
            AdvertManager.showAd(pendingAd.adId, pendingAd.showType);
        }
    }

    /**
     * Registers with the event hub so onEventMainThread receives adverts; release must be called
     * to unregister. The screen width is read once here and reused for every size calculation.
     */
    public BoardAdapter(Context context, OnRefreshListener listener,
                        int channel, String boardKey) {
        this.context = context;
        this.refreshListener = listener;
        this.channel = channel;
        this.boardKey = boardKey;
        this.screenWidth = AppUtils.getScreenSize().first;
        items = new ArrayList<>();
        pendingItems = new ArrayList<>();
        adCache = new HashMap<>();
        loadingAdIds = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        emptyTitle = new IndexEntity();
        pageIndex = 0;
        EventBusHub.getDefault().register(this);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Does nothing unless pause ran first; otherwise restarts all carousels and immediately sends
     * any click reports held back while paused.
     */
    public void resume() {
        if (paused) {
            paused = false;
            if (carouselBanners != null) {
                for (BoardCarouselBannerView view : carouselBanners) {
                    view.resume();
                }
            }
            showQueuedAds();
        }
    }

    /**
     * Removing all handler callbacks cancels a pending flushAdsTask, but the queue itself is kept
     * so resume can send it.
     */
    public void pause() {
        paused = true;
        if (carouselBanners != null) {
            for (BoardCarouselBannerView view : carouselBanners) {
                view.pause();
            }
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Publishes the staged sections: replaces items with pendingItems, empties the staging list
     * and resets the ad slot count so the next rebuild may stage ads again.
     */
    public void resetItems() {
        synchronized (items) {
            pendingAdCount = 0;
            items.clear();
            if (!pendingItems.isEmpty()) {
                items.addAll(pendingItems);
                // A footer is added only when the last staged row is a book, so paging is offered
                // just for a trailing book section; staging that ends in banners gets no footer
                // and canLoadMore then returns false.
                Object lastItem = items.get(items.size() - 1);
                if (lastItem instanceof BoardBookInfo) {
                    // The footer carries the board id and type of that last book, which
                    // getLastBoardInfo hands back to the caller when it asks which board to page.
                    IndexEntity entity = new IndexEntity();
                    BoardBookInfo info = (BoardBookInfo) lastItem;
                    entity.setId(info.getBoardId());
                    entity.setType(info.getType());
                    items.add(new LoadMoreItem(LoadMoreItem.LOAD_READY, entity));
                }
            }
            pendingItems.clear();
            // Makes the next bound horizontal book row scroll back to its start, since recycled
            // rows would otherwise keep their old offset.
            resetScroll = true;
            notifyDataSetChanged();
            // Back to the first page because the list was rebuilt from scratch.
            pageIndex = 0;
        }
    }

    /**
     * Stages one ad slot right after the section just added. Slot numbers 1 then 2 are asked of
     * BoardHelper for this channel, so at most two ad rows appear per rebuild, each following a
     * section.
     */
    private void loadNextAd() {
        if (pendingItems.isEmpty() || pendingAdCount >= MAX_AD_LOAD_STEPS) {
            return;
        }
        String nextAdId = null;
        if (pendingAdCount == 0) {
            nextAdId = BoardHelper.getAdvertId(channel, 1);
        } else if (pendingAdCount == 1) {
            nextAdId = BoardHelper.getAdvertId(channel, 2);
        }
        // An empty id leaves the count unchanged, so the next section asks for the same slot
        // number again.
        if (!TextUtils.isEmpty(nextAdId)) {
            AdItem adItem = adCache.containsKey(nextAdId) ? adCache.get(nextAdId) : null;
            // A cached item is reused only if created within the last 5 s; e.g. created at t=10000
            // and checked at t=16000, 10000 < 11000, so it is replaced and a fresh request is
            // made.
            if (adItem != null && adItem.getTimestamp() < System.currentTimeMillis() - 5000) {
                adItem = null;
            }
            if (adItem == null) {
                adItem = new AdItem(nextAdId);
                adItem.setTimestamp(System.currentTimeMillis());
                // Requests the advert for this id; onEventMainThread later matches incoming
                // AdvertData to this item through adCache.
                AdvertManager.showAd(nextAdId);
            }
            // The cache entry is refreshed even when reused, so the same object sits in adCache
            // and in the staged rows.
            adCache.put(nextAdId, adItem);
            pendingItems.add(adItem);
            pendingAdCount++;
        }
    }

    /**
     * Stages an image-tag row preceded by the invisible spacer title, then tries to stage an ad
     * slot.
     */
    public void addTags(List<BoardTag> tags) {
        if (tags == null || tags.isEmpty()) {
            return;
        }
        pendingItems.add(emptyTitle);
        pendingItems.add(new TagList(tags));
        loadNextAd();
    }

    /**
     * Stages a book section: an optional header, then either one horizontal row holding all books
     * or one row per book. Null or empty input stages nothing, not even the header.
     */
    public void addBooks(IndexEntity entity, List<BoardBookInfo> books) {
        if (entity != null && books != null && !books.isEmpty()) {
            if (entity.isHeaderVisible()) {
                pendingItems.add(entity);
            }
            if (entity.getType() == BoardType.SCROLL_BOOK) {
                pendingItems.add(new ScrollBooksItem(books));
            } else {
                pendingItems.addAll(books);
                //每行不足3本时补充空白占位书籍
                if (entity.getType() == BoardType.GRID_BOOK) {
                    // Pads the last grid line to 3 cells; e.g. 7 books give 3 - 1 = 2 placeholders
                    // with indexes 7 and 8, while 6 books give 3, which the range check rejects.
                    int emptyCount = 3 - books.size() % 3;
                    if (emptyCount > 0 && emptyCount < 3) {
                        for (int i = 0; i < emptyCount; ++i) {
                            // Placeholders have no book id; holders draw them blank and
                            // insertBooks strips them before appending the next page.
                            BoardBookInfo bookInfo = new BoardBookInfo();
                            bookInfo.setIndex(books.size() + i);
                            bookInfo.setType(BoardType.GRID_BOOK);
                            bookInfo.setBoardId(entity.getId());
                            pendingItems.add(bookInfo);
                        }
                    }
                }
            }
            loadNextAd();
        }
    }

    /**
     * Appends a further page straight into the visible list and keeps the footer last. entity must
     * be non-null because its type is read unconditionally, and pageIndex is stored as given.
     */
    public void insertBooks(IndexEntity entity, List<BoardBookInfo> books, int pageIndex) {
        if (books == null || books.isEmpty()) {
            return;
        }
        synchronized (this.items) {
            this.pageIndex = pageIndex;
            int itemCount = this.items.size();
            LoadMoreItem loadMoreItem = null;
            int bookStartIndex = 0;
            if (itemCount > 0) {
                // Detaches the existing footer so new books land before it; the same object is
                // re-added at the end.
                Object moreItem = this.items.get(itemCount - 1);
                if (moreItem instanceof LoadMoreItem) {
                    loadMoreItem = (LoadMoreItem) moreItem;
                    this.items.remove(moreItem);
                }
            }

            // Grid pages continue the previous page's numbering so the column padding in
            // RecommendViewHolder stays aligned across pages.
            if (entity.getType() == BoardType.GRID_BOOK) {
                //删除末尾的空白占位项
                while (this.items.size() > 0) {
                    Object fillBook = this.items.get(this.items.size() - 1);
                    if (fillBook instanceof BoardBookInfo &&
                            TextUtils.isEmpty(((BoardBookInfo) fillBook).getBookId())) {
                        this.items.remove(fillBook);
                    } else {
                        break;
                    }
                }
                // Numbering resumes after the last real book; if the list does not end in a book
                // after stripping, numbering restarts at 0.
                if (this.items.size() > 0 && this.items.get(this.items.size() - 1) instanceof BoardBookInfo) {
                    BoardBookInfo bookInfo = (BoardBookInfo) this.items.get(this.items.size() - 1);
                    bookStartIndex = bookInfo.getIndex() + 1;
                }
                int bookIndex = bookStartIndex;
                for (BoardBookInfo book : books) {
                    book.setIndex(bookIndex);
                    this.items.add(book);
                    bookIndex++;
                }
                //添加空白占位项补齐一行
                int emptyCount = 3 - bookIndex % 3;
                // Example: the previous page ends at index 6 after stripping, 4 new books take
                // indexes 7 to 10, and bookIndex 11 gives 3 - 2 = 1 placeholder at index 11.
                if (emptyCount > 0 && emptyCount < 3) {
                    for (int i = 0; i < emptyCount; ++i) {
                        BoardBookInfo bookInfo = new BoardBookInfo();
                        bookInfo.setIndex(bookIndex);
                        bookInfo.setType(BoardType.GRID_BOOK);
                        bookInfo.setBoardId(entity.getId());
                        this.items.add(bookInfo);
                        bookIndex++;
                    }
                }
            } else {
                //其他类型直接添加
                this.items.addAll(books);
            }
            // A missing footer is created so the list can page further; an existing one is set
            // back to ready either way, which re-enables canLoadMore.
            if (loadMoreItem == null) {
                loadMoreItem = new LoadMoreItem(LoadMoreItem.LOAD_READY, entity);
            } else {
                loadMoreItem.update(LoadMoreItem.LOAD_READY, entity);
            }
            this.items.add(loadMoreItem);
            // Full refresh because rows were removed and inserted at several places.
            notifyDataSetChanged();
        }
    }

    /**
     * Stages a spacer, one row per banner, then tries to stage an ad slot.
     */
    public void addBanners(List<BoardBanner> banners) {
        if (banners == null || banners.isEmpty()) {
            return;
        }
        pendingItems.add(emptyTitle);
        pendingItems.addAll(banners);
        loadNextAd();
    }

    /**
     * Stages all banners as a single carousel row; unlike the other sections no spacer precedes it
     * and no ad slot follows.
     */
    public void addCarousel(List<BoardBanner> banners) {
        if (banners == null || banners.isEmpty()) {
            return;
        }
        pendingItems.add(new BannerList(banners));
    }

    /**
     * Each special becomes its own row with no title or spacer before them, followed by an ad slot
     * attempt.
     */
    public void addSpecials(List<SpecialItem> specials) {
        if (specials == null || specials.isEmpty()) {
            return;
        }
        pendingItems.addAll(specials);
        loadNextAd();
    }

    /**
     * Uses the entity as a visible header when it asks for one, otherwise the spacer; nothing is
     * staged when the tag item is null or holds no tags.
     */
    public void addTxtTags(IndexEntity entity, TxtTagsItem tagsItem) {
        if (tagsItem != null && tagsItem.getTagCount() > 0) {
            if (entity != null && entity.isHeaderVisible()) {
                pendingItems.add(entity);
            } else {
                pendingItems.add(emptyTitle);
            }
            pendingItems.add(tagsItem);
            loadNextAd();
        }
    }

    /**
     * Replaces the tags of the visible text-tag row with the same id in place and redraws only
     * that row; a null argument or an id with no matching row changes nothing, and staged rows are
     * not searched.
     */
    public void updateTxtTags(TxtTagsItem tagsItem) {
        if (tagsItem == null) {
            return;
        }
        synchronized (items) {
            TxtTagsItem oldItem = null;
            int position = 0;
            for (int i = 0, count = items.size(); i < count; ++i) {
                Object item = items.get(i);
                if (item instanceof TxtTagsItem
                        && ((TxtTagsItem) item).getId() == tagsItem.getId()) {
                    oldItem = (TxtTagsItem) item;
                    position = i;
                    break;
                }
            }
            if (oldItem != null) {
                oldItem.setTags(tagsItem.getTags());
                notifyItemChanged(position);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for imageLoadListener, which needs a view tree to search by image URL.
        parentView = parent;
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == TYPE_TITLE) {
            viewHolder = new TitleViewHolder(inflater.inflate(
                    R.layout.item_board_title_layout, parent, false));
        } else if (viewType == TYPE_IMAGE_TAGS) {
            viewHolder = new ImageTagViewHolder(inflater.inflate(
                    R.layout.item_board_image_tag_layout, parent, false));
        } else if (viewType == TYPE_SEARCH_RESULT) {
            viewHolder = new SearchResultViewHolder(inflater.inflate(
                    R.layout.item_search_result_layout, parent, false));
        } else if (viewType == TYPE_SEARCH_RECOMMEND) {
            viewHolder = new RecommendViewHolder(inflater.inflate(
                    R.layout.item_search_recommend_layout, parent, false));
        } else if (viewType == TYPE_SMALL_BANNER || viewType == TYPE_BIG_BANNER) {
            viewHolder = new BannerViewHolder(inflater.inflate(
                    R.layout.item_board_banner_layout, parent, false));
        } else if (viewType == TYPE_SPECIAL) {
            viewHolder = new SpecialViewHolder(inflater.inflate(
                    R.layout.item_board_special_layout, parent, false));
        } else if (viewType == TYPE_TXT_TAGS) {
            viewHolder = new TxtTagsViewHolder(inflater.inflate(
                    R.layout.item_board_txt_tags_layout, parent, false));
        } else if (viewType == TYPE_LOAD_MORE) {
            viewHolder = new LoadMoreViewHolder(inflater.inflate(
                    R.layout.item_loading_more_layout, parent, false));
        } else if (viewType == TYPE_AD) {
            viewHolder = new AdViewHolder(inflater.inflate(
                    R.layout.item_board_ad_layout, parent, false));
        } else if (viewType == TYPE_SCROLL_BOOKS) {
            viewHolder = new ScrollBooksViewHolder(inflater.inflate(
                    R.layout.item_board_scroll_books_layout, parent, false));
        } else if (viewType == TYPE_CAROUSEL) {
            // Carousel views are built in code rather than inflated, and each one is recorded so
            // lifecycle calls reach it.
            if (carouselBanners == null) {
                carouselBanners = new ArrayList<>();
            }
            BoardCarouselBannerView view = new BoardCarouselBannerView(context);
            viewHolder = new CarouselBannerViewHolder(view);
            carouselBanners.add(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binds only when the holder class and the item class agree; book items pick their binder
        // from the holder, since getItemViewType already split list books from grid books.
        Object item = getItemAt(position);
        if (holder instanceof TitleViewHolder
                && item instanceof IndexEntity) {
            ((TitleViewHolder) holder).bindTitle((IndexEntity) item);
        } else if (holder instanceof ImageTagViewHolder
                && item instanceof TagList) {
            ((ImageTagViewHolder) holder).bindTagList((TagList) item);
        } else if (item instanceof BoardBookInfo) {
            if (holder instanceof SearchResultViewHolder) {
                ((SearchResultViewHolder) holder).bindSearchResult((BoardBookInfo) item);
            } else if (holder instanceof RecommendViewHolder) {
                ((RecommendViewHolder) holder).bindGridBook((BoardBookInfo) item);
            }
        } else if (holder instanceof BannerViewHolder
                && item instanceof BoardBanner) {
            ((BannerViewHolder) holder).bindBanner((BoardBanner) item);
        } else if (holder instanceof SpecialViewHolder
                && item instanceof SpecialItem) {
            ((SpecialViewHolder) holder).bindSpecial((SpecialItem) item);
        } else if (holder instanceof TxtTagsViewHolder
                && item instanceof TxtTagsItem) {
            ((TxtTagsViewHolder) holder).bindTxtTags((TxtTagsItem) item);
        } else if (holder instanceof LoadMoreViewHolder
                && item instanceof LoadMoreItem) {
            ((LoadMoreViewHolder) holder).bindLoadMore((LoadMoreItem) item);
        } else if (holder instanceof AdViewHolder
                && item instanceof AdItem) {
            ((AdViewHolder) holder).bindAd((AdItem) item);
        } else if (holder instanceof ScrollBooksViewHolder
                && item instanceof ScrollBooksItem) {
            ((ScrollBooksViewHolder) holder)
                    .bindScrollBooks(((ScrollBooksItem) item).getBooks());
        } else if (holder instanceof CarouselBannerViewHolder
                && item instanceof BannerList) {
            ((CarouselBannerViewHolder) holder)
                    .bindCarousel(((BannerList) item).getBanners());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private Object getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type follows the item's class; books split by board type, so placeholders typed
        // GRID_BOOK always get the grid holder, and banners split into small and big.
        if (position >= 0 && position < getItemCount()) {
            Object item = getItemAt(position);
            if (item instanceof IndexEntity) {
                return TYPE_TITLE;
            } else if (item instanceof TagList) {
                return TYPE_IMAGE_TAGS;
            } else if (item instanceof BoardBookInfo) {
                return ((BoardBookInfo) item).getType() == BoardType.LIST_BOOK ?
                        TYPE_SEARCH_RESULT : TYPE_SEARCH_RECOMMEND;
            } else if (item instanceof BoardBanner) {
                return ((BoardBanner) item).getType() == BoardType.SMALL_BANNER ?
                        TYPE_SMALL_BANNER : TYPE_BIG_BANNER;
            } else if (item instanceof SpecialItem) {
                return TYPE_SPECIAL;
            } else if (item instanceof TxtTagsItem) {
                return TYPE_TXT_TAGS;
            } else if (item instanceof LoadMoreItem) {
                return TYPE_LOAD_MORE;
            } else if (item instanceof AdItem) {
                return TYPE_AD;
            } else if (item instanceof ScrollBooksItem) {
                return TYPE_SCROLL_BOOKS;
            } else if (item instanceof BannerList) {
                return TYPE_CAROUSEL;
            }
        }
        return TYPE_NONE;
    }

    /**
     * Returns the board descriptor carried by the trailing footer, or null when the list is empty
     * or does not end in a footer.
     */
    public IndexEntity getLastBoardInfo() {
        int itemCount = getItemCount();
        if (itemCount > 0) {
            Object item = getItemAt(itemCount - 1);
            if (item instanceof LoadMoreItem) {
                return ((LoadMoreItem) item).getBoardInfo();
            }
        }
        return null;
    }

    /**
     * True only when the footer is idle or its last load failed, so a failed page can be retried
     * while a loading or finished list cannot.
     */
    public boolean canLoadMore() {
        int itemCount = getItemCount();
        if (itemCount > 0) {
            Object item = getItemAt(itemCount - 1);
            if (item instanceof LoadMoreItem) {
                return ((LoadMoreItem) item).loadState == LoadMoreItem.LOAD_READY
                        || ((LoadMoreItem) item).loadState == LoadMoreItem.LOAD_FAIL;
            }
        }
        return false;
    }

    /**
     * The footer state setters act only on a trailing footer and redraw just that row; without a
     * footer they do nothing.
     */
    public void showLoadingMore() {
        int itemCount = getItemCount();
        if (itemCount > 0) {
            Object item = getItemAt(itemCount - 1);
            if (item instanceof LoadMoreItem) {
                ((LoadMoreItem) item).loadState = LoadMoreItem.LOADING;
                notifyItemChanged(itemCount - 1);
            }
        }
    }

    /**
     * Lets the caller avoid starting a second page request while one is already shown as loading.
     */
    public boolean isLoadingMore() {
        int itemCount = getItemCount();
        if (itemCount > 0) {
            Object item = getItemAt(itemCount - 1);
            if (item instanceof LoadMoreItem) {
                return ((LoadMoreItem) item).loadState == LoadMoreItem.LOADING;
            }
        }
        return false;
    }

    public void showLoadFailed() {
        int itemCount = getItemCount();
        if (itemCount > 0) {
            Object item = getItemAt(itemCount - 1);
            if (item instanceof LoadMoreItem) {
                ((LoadMoreItem) item).loadState = LoadMoreItem.LOAD_FAIL;
                notifyItemChanged(itemCount - 1);
            }
        }
    }

    /**
     * Once set, canLoadMore stays false until insertBooks resets the footer to ready or resetItems
     * rebuilds the list.
     */
    public void showNoMore() {
        int itemCount = getItemCount();
        if (itemCount > 0) {
            Object item = getItemAt(itemCount - 1);
            if (item instanceof LoadMoreItem) {
                ((LoadMoreItem) item).loadState = LoadMoreItem.NO_MORE;
                notifyItemChanged(itemCount - 1);
            }
        }
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Implemented by the host; called with the title entity when its action asks for an in-app
     * refresh.
     */
    public interface OnRefreshListener {
        void onRefresh(IndexEntity boardInfo);
    }

    /**
     * Draws section headings; the same layout doubles as a thin spacer for emptyTitle.
     */
    private class TitleViewHolder extends RecyclerView.ViewHolder {
        private View iconView;
        private TextView titleView;
        private TextView actionView;
        private int titlePadding;

        public TitleViewHolder(View itemView) {
            super(itemView);
            titlePadding = context.getResources().getDimensionPixelSize(R.dimen.board_book_top);
            iconView = itemView.findViewById(R.id.item_board_title_icon_view);
            titleView = (TextView) itemView.findViewById(R.id.item_board_title_view);
            actionView = (TextView) itemView.findViewById(R.id.item_board_title_action_view);
        }

        public void bindTitle(final IndexEntity entity) {

            // Identity check: only the shared sentinel becomes a spacer, never a real entity whose
            // text happens to be empty.
            if (entity == emptyTitle) {
                iconView.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                actionView.setVisibility(View.GONE);
                // With every child hidden, one pixel of top padding on a transparent background
                // leaves a thin gap between sections.
                itemView.setPadding(0, 1, 0, 0);
                itemView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                itemView.setBackgroundColor(context.getResources().getColor(R.color.gray_fb));
                itemView.setPadding(titlePadding, titlePadding, titlePadding, 0);
                iconView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(entity.getTitle());
                if (!TextUtils.isEmpty(entity.getActionText())) {
                    actionView.setVisibility(View.VISIBLE);
                    actionView.setText(entity.getActionText());
                    Drawable icon;
                    // Text-tag boards show a refresh icon at the end of the action text, all other
                    // boards a more icon.
                    if (entity.getType() == BoardType.TXT_TAG) {
                        icon = context.getResources().getDrawable(R.drawable.icon_board_refresh);
                        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                        actionView.setCompoundDrawables(null, null, icon, null);
                    } else {
                        icon = context.getResources().getDrawable(R.drawable.icon_board_more);
                        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                        actionView.setCompoundDrawables(null, null, icon, null);
                    }
                    actionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The refresh action is handled in-app by refreshListener; any other
                            // action URL goes to BoardHelper for navigation.
                            if ("client://refresh_text_tag".equalsIgnoreCase(entity.getActionUrl())) {
                                refreshListener.onRefresh(entity);
                            } else {
                                BoardHelper.handleUrl(context, entity.getActionUrl());
                            }
                        }
                    });
                } else {
                    actionView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Horizontal strip of books; its child views are rebuilt from the recommend layout on every
     * bind.
     */
    private class ScrollBooksViewHolder extends RecyclerView.ViewHolder {
        private int bookWidth;
        private int bookHeight;
        private int leftPadding;
        private int rightPadding;
        private int innerPadding;
        LinearLayout booksContainer;

        public ScrollBooksViewHolder(View itemView) {
            super(itemView);
            // Each cover is 24% of the screen width and 1.4 times as tall; e.g. 1080 px wide gives
            // 259 by 362.
            bookWidth = (int) (AppUtils.getScreenSize().first * 0.24);
            bookHeight = (int) (bookWidth * 1.4);
            leftPadding = context.getResources().getDimensionPixelSize(R.dimen.board_left);
            rightPadding = context.getResources().getDimensionPixelSize(R.dimen.board_right);
            // Neighbouring books are separated by half the left board margin; the first and last
            // books use the full left and right margins.
            innerPadding = leftPadding / 2;
            booksContainer = (LinearLayout) itemView.findViewById(R.id.scroll_books_view);
        }

        void bindScrollBooks(List<BoardBookInfo> books) {
            // Clearing first is needed because a recycled holder still contains the previous
            // strip's books.
            booksContainer.removeAllViews();
            if (books != null && !books.isEmpty()) {
                for (int i = 0, size = books.size(); i < size; ++i) {
                    BoardBookInfo book = books.get(i);
                    View bookView = inflater.inflate(
                            R.layout.item_search_recommend_layout, null, false);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = i == 0 ? leftPadding : innerPadding;
                    params.rightMargin = i == size - 1 ? rightPadding : innerPadding;
                    booksContainer.addView(bookView, params);
                    bookView.setBackgroundResource(R.drawable.selector_board_bg);
                    bindRecommendBook(bookView, book);
                }
            }
            // Only the first strip bound after a rebuild is scrolled back; the cast requires the
            // row's root view to be a CustomHorizontalScrollView.
            if (resetScroll) {
                resetScroll = false;
                ((CustomHorizontalScrollView) itemView).scrollTo(0, 0);
            }
        }

        /**
         * Sizes cover, title and author to the fixed book width, then shows the cached cover or
         * the default while the real one loads.
         */
        private void bindRecommendBook(View view, final BoardBookInfo book) {
            ImageView cover = (ImageView) view.findViewById(R.id.item_search_recommend_iv);
            TextView title = (TextView) view.findViewById(R.id.item_search_recommend_tv);
            TextView author = (TextView) view.findViewById(R.id.item_search_author_tv);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cover.getLayoutParams();
            params.width = bookWidth;
            params.height = bookHeight;
            params.gravity = Gravity.CENTER_HORIZONTAL;
            cover.setLayoutParams(params);
            params = (LinearLayout.LayoutParams) title.getLayoutParams();
            params.width = bookWidth;
            params.gravity = Gravity.CENTER_HORIZONTAL;
            title.setLayoutParams(params);
            params = (LinearLayout.LayoutParams) author.getLayoutParams();
            params.width = bookWidth;
            params.gravity = Gravity.CENTER_HORIZONTAL;
            author.setLayoutParams(params);

            if (!TextUtils.isEmpty(book.getBookId())) {
                Bitmap coverBitmap = BitmapUtil.getCachedBitmap(book.getCoverUrl());
                if (coverBitmap != null && !coverBitmap.isRecycled()) {
                    cover.setImageBitmap(coverBitmap);
                } else {
                    // Tagging the cover with its URL lets imageLoadListener find this view when
                    // the download finishes; the default cover shows meanwhile.
                    cover.setTag(book.getCoverUrl());
                    cover.setImageBitmap(BitmapUtil.getDefaultCover());
                    if (!TextUtils.isEmpty(book.getCoverUrl())) {
                        ImageLoader.getInstance().loadImage(book.getCoverUrl(), imageLoadListener);
                    }
                }
                title.setText(book.getBookName());
                author.setVisibility(View.VISIBLE);
                author.setText(book.getAuthorName());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //跳转到书籍详情
                        ReaderNavigator.openBookDetail(context, book);
                    }
                });
            } else {
                // Books without an id are blank placeholders: no cover, no author and no click.
                cover.setImageBitmap(null);
                title.setText("");
                author.setVisibility(View.GONE);
                view.setOnClickListener(null);
            }
        }
    }

    private class ImageTagViewHolder extends RecyclerView.ViewHolder {
        private ImageTagView imageTagsView;

        public ImageTagViewHolder(View itemView) {
            super(itemView);
            imageTagsView = (ImageTagView) itemView;
        }

        public void bindTagList(TagList tagList) {
            imageTagsView.setTags(tagList.getTags());
        }
    }

    /**
     * One cell of a 3-column book grid; its sizes are computed once when the holder is created.
     */
    private class RecommendViewHolder extends RecyclerView.ViewHolder {
        private int topPadding;
        private int sidePadding;
        private int firstLeftPadding;
        private int firstRightPadding;
        private ImageView coverView;
        private TextView titleView;
        private TextView authorView;

        public RecommendViewHolder(View itemView) {
            super(itemView);
            topPadding = context.getResources().getDimensionPixelSize(R.dimen.board_book_top);
            itemView.setBackgroundResource(R.color.gray_fb);
            firstLeftPadding = context.getResources().getDimensionPixelSize(R.dimen.search_keyword_first_left);
            firstRightPadding = firstLeftPadding;
            sidePadding = (int) (screenWidth * 0.069) / 2;
            // The screen is split into 3 after the two outer margins and two inner gaps of two
            // side paddings each; e.g. 1080 px, sidePadding (int)(74.52)/2 = 37 and a 30 px outer
            // margin give (1080 - 148 - 60) / 3 = 290, cover height 406.
            int bookWidth = (screenWidth - sidePadding * 2 * 2 - firstLeftPadding - firstRightPadding) / 3;
            coverView = (ImageView) itemView.findViewById(R.id.item_search_recommend_iv);
            titleView = (TextView) itemView.findViewById(R.id.item_search_recommend_tv);
            authorView = (TextView) itemView.findViewById(R.id.item_search_author_tv);
            LinearLayout.LayoutParams coverParams = (LinearLayout.LayoutParams) coverView.getLayoutParams();
            LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            LinearLayout.LayoutParams authorParams = (LinearLayout.LayoutParams) authorView.getLayoutParams();
            coverParams.width = bookWidth;
            coverParams.height = (int) (coverParams.width * 1.4);
            coverParams.gravity = Gravity.CENTER_HORIZONTAL;
            coverView.setLayoutParams(coverParams);
            titleParams.width = bookWidth;
            titleParams.gravity = Gravity.CENTER_HORIZONTAL;
            titleView.setLayoutParams(titleParams);
            authorParams.width = bookWidth;
            authorParams.gravity = Gravity.CENTER_HORIZONTAL;
            authorView.setLayoutParams(authorParams);
        }

        void bindGridBook(final BoardBookInfo book) {
            // Index modulo 3 picks the column: column 0 takes the outer left margin, column 2 the
            // outer right, the middle keeps side padding on both; indexes 0 to 2 also get top
            // padding as the first row.
            boolean firstRow = book.getIndex() < 3;
            int leftPadding = sidePadding;
            int rightPadding = sidePadding;
            if (book.getIndex() % 3 == 0) {
                leftPadding = firstLeftPadding;
            } else if (book.getIndex() % 3 == 2) {
                rightPadding = firstRightPadding;
            }
            itemView.setPadding(leftPadding, firstRow ? topPadding : 0, rightPadding, topPadding);

            // Clearing the tag first keeps a recycled cell from receiving a late image meant for
            // its previous book.
            coverView.setTag(null);
            if (!TextUtils.isEmpty(book.getBookId())) {
                Bitmap coverBitmap = BitmapUtil.getCachedBitmap(book.getCoverUrl());
                if (coverBitmap != null && !coverBitmap.isRecycled()) {
                    coverView.setImageBitmap(coverBitmap);
                } else {
                    coverView.setTag(book.getCoverUrl());
                    coverView.setImageBitmap(BitmapUtil.getDefaultCover());
                    if (!TextUtils.isEmpty(book.getCoverUrl())) {
                        ImageLoader.getInstance().loadImage(book.getCoverUrl(), imageLoadListener);
                    }
                }
                titleView.setText(book.getBookName());
                authorView.setVisibility(View.VISIBLE);
                authorView.setText(book.getAuthorName());
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //跳转到书籍详情
                        ReaderNavigator.openBookDetail(context, book);
                    }
                });
            } else {
                // Placeholder cell: blank image, no text, no author and no click handler.
                coverView.setImageBitmap(null);
                titleView.setText("");
                authorView.setVisibility(View.GONE);
                itemView.setOnClickListener(null);
            }
        }
    }

    /**
     * Draws small banners as a two-column grid and big banners full width, logging an exposure
     * event each time one is bound.
     */
    private class BannerViewHolder extends RecyclerView.ViewHolder {
        private BoardImageView bannerImage;
        private int bannerPadding;

        public BannerViewHolder(View itemView) {
            super(itemView);
            bannerImage = (BoardImageView) itemView.findViewById(R.id.item_board_banner_iv);
            bannerPadding = context.getResources().getDimensionPixelSize(R.dimen.board_left);
        }

        public void bindBanner(final BoardBanner banner) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bannerImage.getLayoutParams();
            if (params == null) {
                params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            int bannerWidth;
            int bannerHeight;
            String eventCate;
            String eventType;
            String eventLabel;
            if (banner.getType() == BoardType.SMALL_BANNER) {
                itemView.setPadding(0, 0, 0, 0);
                itemView.setBackgroundColor(Color.TRANSPARENT);
                // Small banner is 42% of the screen width and 30% of that tall; e.g. 1080 px gives
                // 453 by 135.
                bannerWidth = (int) (screenWidth * 0.42);
                bannerHeight = (int) (bannerWidth * 0.3);
                // Even indexes sit in the left column and odd ones in the right, with the inner
                // gap made of two half margins; rows from index 2 on get a half-margin top gap.
                if (banner.getIndex() % 2 == 0) {
                    params.leftMargin = bannerPadding;
                    params.rightMargin = bannerPadding / 2;
                } else {
                    params.leftMargin = bannerPadding / 2;
                    params.rightMargin = bannerPadding;
                }
                if (banner.getIndex() >= 2) {
                    params.topMargin = bannerPadding / 2;
                } else {
                    params.topMargin = 0;
                }
                // Only indexes 0 to 3 get a category label; any other index logs with an empty
                // one.
                switch (banner.getIndex()) {
                    case 0:
                        eventCate = "banner1";
                        break;
                    case 1:
                        eventCate = "banner2";
                        break;
                    case 2:
                        eventCate = "banner3";
                        break;
                    case 3:
                        eventCate = "banner4";
                        break;
                    default:
                        eventCate = "";
                        break;
                }
                eventType = "2030";
                eventLabel = "2031";
            } else {
                itemView.setPadding(bannerPadding, bannerPadding, bannerPadding, bannerPadding);
                itemView.setBackgroundColor(Color.WHITE);
                // Big banner spans the width inside its padding at a 0.36 ratio; e.g. 1080 px with
                // 30 px padding gives 1020 by 367.
                bannerWidth = screenWidth - bannerPadding * 2;
                bannerHeight = (int) (bannerWidth * 0.36);
                eventCate = banner.getTitle();
                eventType = "2028";
                eventLabel = "2029";
            }
            // Exposure is logged on every bind, so scrolling a banner back into view logs it
            // again.
            StatisticsManager.getInstance().logEvent("" + banner.getId(), eventLabel, "", eventCate);
            params.width = bannerWidth;
            params.height = bannerHeight;
            bannerImage.setLayoutParams(params);
            bannerImage.setTag(banner.getImageUrl());
            // Big banners get the big default image and plain display; small ones load with the
            // app's rounded display options.
            bannerImage.setImageDefault(banner.getType() == BoardType.BIG_BANNER);
            ImageLoader loader = ImageLoader.getInstance();
            loader.displayImage(banner.getImageUrl(), bannerImage,
                    banner.getType() == BoardType.SMALL_BANNER ?
                            GlobalApp.getInstance().getRoundedOptions() : null);
            // Copied into finals so the click listener can read them.
            final String type = eventType;
            final String label = eventCate;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigation is attempted first; the click event is logged only when the
                    // banner has a non-empty link.
                    BoardHelper.handleUrl(context, banner.getLinkUrl());
                    //点击统计
                    if (!TextUtils.isEmpty(banner.getLinkUrl())) {
                        StatisticsManager.getInstance().logEvent("" + banner.getId(), type, "", label);
                    }
                }
            });
        }
    }

    /**
     * Wraps a carousel's banners as one row item so getItemViewType can tell it apart from single
     * banners.
     */
    private class BannerList {
        List<BoardBanner> banners;

        BannerList(List<BoardBanner> banners) {
            this.banners = banners;
        }

        public List<BoardBanner> getBanners() {
            return banners;
        }
    }

    /**
     * Passes the banners and this adapter's channel to the carousel view on every bind.
     */
    private class CarouselBannerViewHolder extends RecyclerView.ViewHolder {
        BoardCarouselBannerView carouselView;

        public CarouselBannerViewHolder(View itemView) {
            super(itemView);
            carouselView = (BoardCarouselBannerView) itemView;
        }

        void bindCarousel(List<BoardBanner> banners) {
            carouselView.setData(banners, channel);
        }
    }

    /**
     * Full-width list row for LIST_BOOK books, with cover, author, word count, category and
     * introduction.
     */
    private class SearchResultViewHolder extends RecyclerView.ViewHolder {
        ImageView coverView;
        TextView titleView;
        TextView authorView;
        TextView wordsView;
        TextView typeView;
        TextView summaryView;

        public SearchResultViewHolder(View itemView) {
            super(itemView);
            itemView.setBackgroundResource(R.drawable.selector_board_bg);
            coverView = (ImageView) itemView.findViewById(R.id.search_result_cover_view);
            titleView = (TextView) itemView.findViewById(R.id.search_result_title_view);
            authorView = (TextView) itemView.findViewById(R.id.search_result_author_view);
            wordsView = (TextView) itemView.findViewById(R.id.search_result_words_view);
            typeView = (TextView) itemView.findViewById(R.id.search_result_type_view);
            summaryView = (TextView) itemView.findViewById(R.id.search_result_summary_view);
        }

        void bindSearchResult(final BoardBookInfo book) {
            coverView.setTag(null);
            // No empty-id check here: placeholders are typed GRID_BOOK and never map to this
            // holder.
            Bitmap coverBitmap = BitmapUtil.getCachedBitmap(book.getCoverUrl());
            if (coverBitmap != null && !coverBitmap.isRecycled()) {
                coverView.setImageBitmap(coverBitmap);
            } else {
                coverView.setTag(book.getCoverUrl());
                coverView.setImageBitmap(BitmapUtil.getDefaultCover());
                if (!TextUtils.isEmpty(book.getCoverUrl())) {
                    ImageLoader.getInstance().loadImage(book.getCoverUrl(), imageLoadListener);
                }
            }
            titleView.setText(book.getBookName());
            authorView.setText(book.getAuthorName());
            wordsView.setText(book.getWordCount());
            wordsView.setBackgroundDrawable(BoardHelper.createDefaultBackground());
            typeView.setText(book.getCategoryName());
            // Category text colour and its rounded background both use the book's category colour.
            typeView.setTextColor(book.getCategoryColor());
            typeView.setBackgroundDrawable(BoardHelper.createRoundBackground(book.getCategoryColor()));
            summaryView.setText(book.getIntroduction());

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //跳转到书籍详情
                    ReaderNavigator.openBookDetail(context, book);
                }
            });
        }
    }

    /**
     * One full-width special with name, optional description and a banner-sized image.
     */
    private class SpecialViewHolder extends RecyclerView.ViewHolder {
        private View contentView;
        private TextView nameView;
        private TextView descView;
        private BoardImageView specialImageView;

        public SpecialViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.item_board_special_content_view);
            nameView = (TextView) itemView.findViewById(R.id.item_board_special_name_view);
            descView = (TextView) itemView.findViewById(R.id.item_board_special_des_view);
            specialImageView = (BoardImageView) itemView.findViewById(R.id.item_board_special_img_view);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) specialImageView.getLayoutParams();
            // Image height is 36% of the screen width, the same ratio used for big banners.
            params.height = (int) (screenWidth * 0.36);
            specialImageView.setLayoutParams(params);
        }

        public void bindSpecial(final SpecialItem special) {
            nameView.setText(special.getName());
            if (TextUtils.isEmpty(special.getDesc())) {
                descView.setVisibility(View.GONE);
                descView.setText("");
            } else {
                descView.setText(special.getDesc());
                descView.setVisibility(View.VISIBLE);
            }
            // The tag is set before loading; with an empty URL only the default image is shown.
            specialImageView.setTag(special.getImageUrl());
            if (!TextUtils.isEmpty(special.getImageUrl())) {
                specialImageView.setImageDefault(true);
                ImageLoader.getInstance().displayImage(special.getImageUrl(), specialImageView);
            } else {
                specialImageView.setImageDefault(true);
            }
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BoardHelper.handleUrl(context, special.getUrl());
                    // Navigation is attempted first; the click event is logged only when the
                    // special has a non-empty URL.
                    if (!TextUtils.isEmpty(special.getUrl())) {
                        StatisticsManager.getInstance().logEvent("" + special.getId(), "2032", "", special.getName());
                    }
                }
            });
            //曝光统计
            StatisticsManager.getInstance().logEvent("" + special.getId(), "2033", "", special.getName());
        }
    }

    /**
     * Hands the tag list to the flow layout; updateTxtTags relies on rebinding through here after
     * changing the tags in place.
     */
    private class TxtTagsViewHolder extends RecyclerView.ViewHolder {
        private FlowTagView tagsView;

        public TxtTagsViewHolder(View itemView) {
            super(itemView);
            tagsView = (FlowTagView) itemView.findViewById(R.id.item_board_txt_tags_view);
        }

        public void bindTxtTags(TxtTagsItem txtTags) {
            tagsView.setTags(txtTags.getTags());
        }
    }

    /**
     * Shows an ad slot through BoardAdView and installs a click handler that matches the kind of
     * ad object delivered.
     */
    private class AdViewHolder extends RecyclerView.ViewHolder {
        private BoardAdView adView;

        public AdViewHolder(View itemView) {
            super(itemView);
            adView = (BoardAdView) itemView.findViewById(R.id.item_board_ad_view);
        }

        public void bindAd(final AdItem adItem) {
            // adListener gives the ad view this adapter's filter over loadingAdIds.
            adView.bindAd(adItem, adListener);
            if (adItem != null) {
                // A slot whose ad has not arrived, or holds an unrecognised object kind, gets no
                // click handler, so a recycled row never keeps the previous ad's listener.
                if (adItem.getAdObject() != null) {
                    // Read at bind time; each click handler uses its id as the show type for the
                    // queued report.
                    final AdvertData advertData = adItem.getAdvertData();
                    // SDK native ad: the SDK records the click first, then the click is reported,
                    // credited and queued for a show report.
                    if (adItem.getAdObject() instanceof NativeADDataRef) {
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                NativeADDataRef adData = (NativeADDataRef) adItem.getAdObject();
                                adData.onClicked(v);
                                AdTracker.reportClick(null, adItem.getAdvId(), advertData);
                                reportAdClick(adData.getIconUrl());
                                queueAdShow(adItem.getAdvId(), advertData.getId());
                            }
                        });
                    } else if (adItem.getAdObject() instanceof AdvertData) {
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AdClickHandler.handleClick((Activity) context, (AdvertData) adItem.getAdObject(), null);
                                queueAdShow(adItem.getAdvId(), advertData.getId());
                            }
                        });
                    } else if (adItem.getAdObject() instanceof TtApiAd) {
                        // API ad: the click is reported before the ad handler runs, then credited
                        // with the ad's own id and queued.
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TtApiAd adData = (TtApiAd) adItem.getAdObject();
                                AdTracker.reportClick((Activity) context, adItem.getAdvId(), advertData);
                                TtApiAds.handleAdClick((Activity) context, adData);
                                reportAdClick(adData.getAdId());
                                queueAdShow(adItem.getAdvId(), advertData.getId());
                            }
                        });
                    } else {
                        itemView.setOnClickListener(null);
                    }
                } else {
                    itemView.setOnClickListener(null);
                }
            }
        }

        /**
         * Queues one show report per advert id: a repeat click on the same id before the flush is
         * ignored, since PendingAd equality compares only the id. Each accepted click posts
         * another flush 2 s later.
         */
        private void queueAdShow(String adId, int showType) {
            if (pendingAds == null) {
                pendingAds = new ArrayList<>();
            }
            PendingAd ad = new PendingAd(adId, showType);
            if (!pendingAds.contains(ad)) {
                pendingAds.add(ad);
                if (mainHandler != null) {
                    mainHandler.postDelayed(flushAdsTask, 2000);
                }
            }
        }

        /**
         * Credits the click only when the context is an EarnMoneyHost in the earn mode; the host's
         * specific id and the ad's source id are passed on.
         */
        private void reportAdClick(String adSourceId) {
            //上报广告点击
            if (context instanceof EarnMoneyUtil.EarnMoneyHost) {
                int hostMode = ((EarnMoneyUtil.EarnMoneyHost) context).getSourceSign();
                int hostValue = ((EarnMoneyUtil.EarnMoneyHost) context).getAdSpecificId();
                if (hostMode == RecommendWebActivity.EARN_HOST_MODE) {
                    EarnIntegralHelper.earnIntegral(hostValue, 0, 9, adSourceId);
                }
            }
        }
    }

    /**
     * Ready hides the footer; failure and no-more show text without progress; loading shows text
     * with a spinner on white.
     */
    private class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        private TextView loadMoreText;
        private ProgressBar loadMoreProgress;

        public LoadMoreViewHolder(View itemView) {
            super(itemView);
            loadMoreText = (TextView) itemView.findViewById(R.id.item_load_more_view);
            loadMoreProgress = (ProgressBar) itemView.findViewById(R.id.item_load_more_pg);
        }

        void bindLoadMore(LoadMoreItem loadItem) {
            if (loadItem.loadState == LoadMoreItem.LOAD_READY) {
                itemView.setVisibility(View.GONE);
            } else if (loadItem.loadState == LoadMoreItem.LOAD_FAIL) {
                itemView.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(Color.TRANSPARENT);
                loadMoreText.setText(R.string.txt_load_fail);
                loadMoreProgress.setVisibility(View.GONE);
            } else if (loadItem.loadState == LoadMoreItem.NO_MORE) {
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

    /**
     * Wraps an image-tag list as one row item so getItemViewType can tell it apart.
     */
    private class TagList {
        private List<BoardTag> tags;

        public TagList(List<BoardTag> tags) {
            this.tags = tags;
        }

        public List<BoardTag> getTags() {
            return tags;
        }
    }

    /**
     * Footer row. Its state drives both the footer's look and the paging queries, and its board
     * info names the board the next page belongs to.
     */
    private class LoadMoreItem {
        public static final int LOAD_READY = 0;
        public static final int LOADING = 1;
        public static final int LOAD_FAIL = 2;
        public static final int NO_MORE = 3;
        private int loadState;
        private IndexEntity boardInfo;

        public LoadMoreItem(int loadState, IndexEntity boardInfo) {
            this.loadState = loadState;
            this.boardInfo = boardInfo;
        }

        public IndexEntity getBoardInfo() {
            return boardInfo;
        }

        public void update(int loadState, IndexEntity boardInfo) {
            this.loadState = loadState;
            this.boardInfo = boardInfo;
        }
    }

    /**
     * Queued show report; equality by advert id only, so contains() in queueAdShow deduplicates
     * clicks.
     */
    private class PendingAd {
        int showType;
        String adId;

        PendingAd(String id, int show) {
            showType = show;
            adId = id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PendingAd ? TextUtils.equals(adId, ((PendingAd) o).adId)
                    : super.equals(o);
        }
    }

    /**
     * Wraps a horizontal section's books as one row item.
     */
    private class ScrollBooksItem {
        private List<BoardBookInfo> books;

        ScrollBooksItem(List<BoardBookInfo> books) {
            this.books = books;
        }

        public List<BoardBookInfo> getBooks() {
            return books;
        }
    }

    /**
     * Receives adverts from the event hub on the main thread. An event is ignored when nothing is
     * cached yet, its id is empty, the id does not belong to this channel, or no AdItem was cached
     * for it.
     */
    public void onEventMainThread(AdvertData ad) {
        if (ad != null && !adCache.isEmpty()
                && !TextUtils.isEmpty(ad.getAdvId())
                && BoardHelper.isAdvertMatch(channel, ad.getAdvId())) {
            AdItem adItem = adCache.containsKey(ad.getAdvId()) ?
                    adCache.get(ad.getAdvId()) : null;
            if (adItem != null) {
                // Visible adverts fill the cached item; ad type 4 routes to an SDK load chosen by
                // sdk id, any other type is shown from the AdvertData itself.
                if (ad.isVisible()) {
                    adItem.setId(ad.getId());
                    adItem.setAdId(ad.getAdId());
                    adItem.setAdvertData(ad);
                    if (ad.getAdType() == 4) {
                        if ("GDT".equals(ad.getSdkId())) {
                            loadGdtAd(adItem);
                        } else if ("TT_API".equals(ad.getSdkId())) {
                            loadTtAd(adItem);
                        }
                    } else {
                        adItem.setAdObject(ad);
                        // Removing the id from loadingAdIds lets it pass the filter again now that
                        // content exists.
                        loadingAdIds.remove(adItem.getAdvId());
                        // The row is found by indexOf, so a slot still only staged is not redrawn
                        // now but binds the filled item once resetItems publishes it.
                        int findIndex = items.indexOf(adItem);
                        if (findIndex != -1) {
                            AdItem findAdItem = (AdItem) items.get(findIndex);
                            findAdItem.setAdObject(adItem.getAdObject());
                            findAdItem.setAdId(adItem.getAdId());
                            findAdItem.setId(adItem.getId());
                            notifyItemChanged(findIndex);
                        }
                    }
                } else {
                    // Invisible advert: its row is removed from the visible list, while the cached
                    // item stays in adCache.
                    int findIndex = items.indexOf(adItem);
                    if (findIndex != -1) {
                        items.remove(findIndex);
                        notifyItemRemoved(findIndex);
                    }
                }
            }
        }
    }

    /**
     * Filter handed to every BoardAdView: empty ids are always filtered, others only while
     * recorded in loadingAdIds.
     */
    private BoardAdView.AdFilter adListener = new BoardAdView.AdFilter() {
        @Override
        public boolean isFiltered(String advertId) {
            return !TextUtils.isEmpty(advertId) ? loadingAdIds.contains(advertId) : true;
        }

        @Override
        public void markUsed(String advertId) {
            if (!TextUtils.isEmpty(advertId)) {
                loadingAdIds.add(advertId);
            }
        }
    };

    /**
     * Maps the advert id to the first or second board slot resource; ids outside both groups
     * request nothing. On success the ad object is stored and its row redrawn; on failure the
     * failure and error code are reported.
     */
    private void loadTtAd(final AdItem adItem) {
        String slotId = null;
        if ("GG-45".equals(adItem.getAdvId())
                 || "GG-58".equals(adItem.getAdvId())
                 || "GG-60".equals(adItem.getAdvId())) {
            slotId = context.getString(R.string.tt_board_first);
        } else if ("GG-57".equals(adItem.getAdvId())
                 || "GG-59".equals(adItem.getAdvId())
                 || "GG-61".equals(adItem.getAdvId())) {
            slotId = context.getString(R.string.tt_board_second);
        }
        if (!TextUtils.isEmpty(slotId)) {
            AdTracker.reportLoad(adItem.getAdvId(), "TT_API");
            TtApiAds.requestBookAd(slotId, context.getString(R.string.tt_app_id), new TtApiAdListener() {
                @Override
                public void onAdResult(TtApiAd tad, int error) {
                    // release nulls context, so a result arriving afterwards is dropped.
                    if (context != null) {
                        if (tad != null) {
                            loadingAdIds.remove(adItem.getAdvId());
                            adItem.setAdObject(tad);
                            int findIndex = items.indexOf(adItem);
                            if (findIndex != -1) {
                                AdItem findAdItem = (AdItem) items.get(findIndex);
                                findAdItem.setAdObject(adItem.getAdObject());
                                findAdItem.setAdvertData(adItem.getAdvertData());
                                findAdItem.setAdId(adItem.getAdId());
                                findAdItem.setId(adItem.getId());
                                notifyItemChanged(findIndex);
                            }
                        } else {
                            AdTracker.reportFail(adItem.getAdvId(), adItem.getAdvertData());
                            AdTracker.logSdkResponse(adItem.getAdvId(), "TT_API", 1, "" + error);
                        }
                    }
                }
            });
        }
    }

    /**
     * Same id mapping as loadTtAd but to this SDK's position ids; loadAD(1) asks for a single ad,
     * and onADLoaded uses the first entry of the list.
     */
    private void loadGdtAd(final AdItem adItem) {
        String posId = null;
        if ("GG-45".equals(adItem.getAdvId())
                 || "GG-58".equals(adItem.getAdvId())
                 || "GG-60".equals(adItem.getAdvId())) {
            posId = context.getString(R.string.gdt_board_first);
        } else if ("GG-57".equals(adItem.getAdvId())
                 || "GG-59".equals(adItem.getAdvId())
                 || "GG-61".equals(adItem.getAdvId())) {
            posId = context.getString(R.string.gdt_board_second);
        }
        if (!TextUtils.isEmpty(posId)) {
            AdTracker.reportLoad(adItem.getAdvId(), "GDT");
            NativeAD nativeAd = new NativeAD(context
                    , context.getString(R.string.gdt_app_id)
                    , posId
                    , new NativeAD.NativeAdListener() {
                @Override
                public void onADLoaded(List<NativeADDataRef> list) {
                    if (context != null) {
                        if (list != null && !list.isEmpty()) {
                            NativeADDataRef ref = list.get(0);
                            adItem.setAdObject(ref);
                            loadingAdIds.remove(adItem.getAdvId());
                            int findIndex = items.indexOf(adItem);
                            if (findIndex != -1) {
                                AdItem findAdItem = (AdItem) items.get(findIndex);
                                findAdItem.setAdObject(adItem.getAdObject());
                                findAdItem.setAdvertData(adItem.getAdvertData());
                                findAdItem.setAdId(adItem.getAdId());
                                findAdItem.setId(adItem.getId());
                                notifyItemChanged(findIndex);
                            }
                        } else {
                            AdTracker.reportFail(adItem.getAdvId(), adItem.getAdvertData());
                        }
                    }

                }

                // No-fill and per-ad errors both report a failure and log the SDK error, each with
                // its own response code.
                @Override
                public void onNoAD(AdError adError) {
                    AdTracker.reportFail(adItem.getAdvId(), adItem.getAdvertData());
                    if (adError != null) {
                        @SuppressLint("DefaultLocale") String errorLog = String.format("showGDT, error code: %d, error msg: %s",
                                adError.getErrorCode(),
                                adError.getErrorMsg());
                        Logger.d(TAG, errorLog);
                        AdTracker.logSdkResponse(adItem.getAdvId(), "GDT", 2,
                                "" + adError.getErrorCode());
                    }
                }

                @Override
                public void onADStatusChanged(NativeADDataRef nativeADDataRef) {

                }

                @Override
                public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
                    AdTracker.reportFail(adItem.getAdvId(), adItem.getAdvertData());
                    if (adError != null) {
                        @SuppressLint("DefaultLocale") String errorLog = String.format("showGDT, error code: %d, error msg: %s",
                                adError.getErrorCode(),
                                adError.getErrorMsg());
                        Logger.d(TAG, errorLog);
                        AdTracker.logSdkResponse(adItem.getAdvId(), "GDT", 1,
                                "" + adError.getErrorCode());
                    }
                }
            });
            nativeAd.loadAD(1);
        }
    }

    /**
     * Shared by every cover load: on success the bitmap goes into BitmapUtil's cache and the view
     * under parentView currently tagged with that URL shows it; if no view carries the tag any
     * more, only the cache is filled. Failures leave the default cover.
     */
    private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (parentView != null) {
                if (!TextUtils.isEmpty(imageUri) && loadedImage != null && !loadedImage.isRecycled()) {
                    // The bitmap returned by cacheBitmap is the one displayed.
                    loadedImage = BitmapUtil.cacheBitmap(imageUri, loadedImage);
                    View targetView = parentView.findViewWithTag(imageUri);
                    if (targetView != null && targetView instanceof ImageView) {
                        ((ImageView) targetView).setImageBitmap(loadedImage);
                    }
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    /**
     * Final call: unregisters from the event hub, drops all rows and the ad cache, nulls context
     * so late SDK callbacks are ignored, and destroys every carousel view.
     */
    public void release() {
        EventBusHub.getDefault().unregister(this);
        items.clear();
        pendingItems.clear();
        adCache.clear();
        context = null;
        refreshListener = null;
        inflater = null;
        if (carouselBanners != null) {
            for (BoardCarouselBannerView view : carouselBanners) {
                view.destroy();
            }
            carouselBanners.clear();
            carouselBanners = null;
        }
    }
}
