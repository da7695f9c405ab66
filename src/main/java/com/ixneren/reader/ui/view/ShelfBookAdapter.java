/*
 * RecyclerView adapter for the bookshelf grid. It shows shelf books, book groups, an advert item
 * and an add-to-shelf tile from a private copy of the list. Binding first resets every reused part
 * of the view, then fills it by item type. Covers come from a bitmap cache or are loaded
 * asynchronously, then matched back to their ImageView by a URL tag, searched under the parent
 * kept from the first onCreateViewHolder. Ad exposure is reported through exposeAd only when it is
 * enabled, an ad and its view are known, and the ad differs by hash from the last one reported.
 * Clicks are forwarded to the hosting FrameActivity.
 */
package com.ixneren.reader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ak.android.engine.nav.NativeAd;
import com.ixneren.ads.ayang.AyangAdManager;
import com.ixneren.ads.ayang.AyangInfoBean;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.feed.AdTracker;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ShelfHelper;
import com.ixneren.reader.util.BitmapUtil;
import com.ixneren.reader.util.CoverUtil;
import com.ixneren.readerapi.content.DownloadState;
import com.ixneren.readerapi.entity.AddShelfData;
import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.ShelfBook;
import com.ixneren.readerapi.entity.ShelfBookGroup;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.AppUtils;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.ArrayList;
import java.util.List;

public class ShelfBookAdapter extends RecyclerView.Adapter<ShelfBookAdapter.BookViewHolder> {
    /**
     * Private copy: setBooks replaces its contents, so later changes to the caller's list have no
     * effect here.
     */
    private List<IBook> books;
    private Context context;
    private int coverWidth;
    private int coverHeight;

    private boolean selectMode = false;

    /**
     * Together with exposedView and lastExposedHash, this is the exposure state: the ad being
     * shown, its item view, and the hash of the last ad reported, which prevents duplicate
     * reports.
     */
    private AdvertData advertData;
    private boolean exposureEnabled;
    private int lastExposedHash;

    private View exposedView;

    public ShelfBookAdapter(Context context, List<IBook> books) {
        this.context = context;
        this.books = new ArrayList<>();
        exposureEnabled = false;
        // Cover width is 26% of the first screen-size value, and height is 1.4 times the width.
        // For example, 1080 gives 280 by 392 after truncation.
        coverWidth = (int) (AppUtils.getScreenSize().first * 0.26f);
        coverHeight = (int) (coverWidth * 1.4);
        setBooks(books);
    }

    /**
     * Only the first item is checked for an advert. If it is not one, exposure state is reset so
     * that a later ad is reported afresh. An ad at any other position is picked up only when it is
     * bound.
     */
    public void setBooks(List<IBook> books) {
        this.books.clear();
        if (books != null && !books.isEmpty()) {
            this.books.addAll(books);
            IBook book = books.get(0);
            if (book instanceof AdvertData) {
                advertData = (AdvertData) book;
            } else {
                advertData = null;
                lastExposedHash = 0;
                exposedView = null;
            }
        } else {
            advertData = null;
            lastExposedHash = 0;
            exposedView = null;
        }
        notifyDataSetChanged();
    }

    public void setBooksInSelectMode(List<IBook> books, boolean selectMode) {
        this.selectMode = selectMode;
        setBooks(books);
    }

    /**
     * Enabling reports at once if an ad and its view are already bound.
     */
    public void setExposureEnabled(boolean enabled) {
        this.exposureEnabled = enabled;
        exposeAd();
    }

    /**
     * Finds a shelf book by book id rather than by identity, and returns its position or -1. The
     * argument is cast to ShelfBook, so it is expected to be one.
     */
    public int indexOfBook(IBook book) {
        ShelfBook shelfBook = (ShelfBook) book;
        if (books != null && books.size() > 0) {
            for (IBook item : books) {
                if (item instanceof ShelfBook &&
                        shelfBook.getBookId().equals(((ShelfBook) item).getBookId())) {
                    return books.indexOf(item);
                }
            }
        }
        return -1;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The first parent seen is kept so the image listener can search it for tagged covers.
        if (listContainer == null) listContainer = parent;
        return new BookViewHolder(LayoutInflater.from(
                context).inflate(R.layout.shelf_book_gird_item_layout, parent, false));
    }

    private IBook getBook(int position) {
        return books.get(position);
    }

    private void setDefaultCover(ImageView imageView) {
        imageView.setImageBitmap(BitmapUtil.getDefaultCover());
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        final IBook item = getBook(position);
        // Holders are reused, so every optional part is hidden and its text cleared before
        // binding; otherwise a previous item's badges would still show.
        holder.progressLayout.setVisibility(View.GONE);
        holder.downloadBar.setVisibility(View.GONE);
        holder.updateTipView.setVisibility(View.GONE);
        holder.checkBox.setVisibility(View.GONE);
        holder.checkBox.setText("");
        holder.nameView.setVisibility(View.VISIBLE);
        holder.itemView.setVisibility(View.VISIBLE);

        if (null != item) {
            // Cleared so that a reused cover is not updated by a load started for its previous
            // item.
            holder.coverView.setTag(null);
            if (item instanceof ShelfBook) {
                ShelfBook sbook = (ShelfBook) item;
                // The tag is the cover URL, which is how onLoadingComplete finds this view.
                holder.coverView.setTag(sbook.getBookImg());
                // Text books always use the default cover.
                if (sbook.getBookType() == IBook.BookType.Type_Txt.ordinal()) {
                    setDefaultCover(holder.coverView);
                } else {
                    Bitmap bitmap = BitmapUtil.getCachedBitmap(sbook.getBookImg());
                    if (bitmap != null && !bitmap.isRecycled()) {
                        holder.coverView.setImageBitmap(bitmap);
                    } else {
                        // The default cover shows while loading, and the listener replaces it when
                        // the load is done.
                        this.setDefaultCover(holder.coverView);
                        ImageLoader.getInstance().loadImage(sbook.getBookImg(), GlobalApp.getInstance().getBookCoverOptions(), imageLoadListener);
                    }
                }
                holder.nameView.setText(sbook.getBookName());

                holder.nameView.setTextColor(context.getResources().getColor(R.color.shelfcolor));

                //更新提示
                if (sbook.getUpdateCount() > 0) {
                    // The tip is moved by a margin from BitmapUtil. Counts above 99 show as "99+",
                    // so 150 becomes "99+".
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.updateTipView.getLayoutParams();
                    params.rightMargin = BitmapUtil.getTipMargin();
                    holder.updateTipView.setVisibility(View.VISIBLE);
                    holder.updateTipView.setText(
                            context.getString(R.string.txt_upd_chapter_count,
                                    sbook.getUpdateCount() > 99 ? "99+" : sbook.getUpdateCount()));
                }

                if (selectMode) {
                    holder.checkBox.setBackgroundResource(R.drawable.shelf_book_checkbox_selector);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setSelected(ShelfHelper.isBookSelected(sbook));
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }

                // Download progress is shown only for a FrameActivity host that has a state for
                // this book id.
                if (context instanceof FrameActivity) {
                    DownloadState state = FrameActivity.fetchDownloadState(sbook.getBookId());
                    if (state != null) {
                        // Percent done, multiplied before dividing so integer math does not
                        // truncate to 0. For example, 30 of 120 gives 3000 / 120 = 25; 0 while
                        // the chapter count is not known yet.
                        int progress = state.getMax() > 0 ? state.getProgress() * 100 / state.getMax() : 0;
                        holder.progressLayout.setVisibility(View.VISIBLE);
                        holder.downloadBar.setVisibility(View.VISIBLE);
                        // The bar's max is fixed at 100 because progress is already a percentage.
                        holder.downloadBar.setMax(100);
                        holder.downloadBar.setProgress(progress);
                    }
                }
            } else if (item instanceof ShelfBookGroup) {
                ShelfBookGroup group = (ShelfBookGroup) item;
                // The group cover is rebuilt from the group on each bind.
                Bitmap bitmap = BitmapUtil.createGroupCover(group);
                holder.coverView.setImageBitmap(bitmap);
                holder.nameView.setText(group.getGroupName());

                holder.nameView.setTextColor(context.getResources().getColor(R.color.shelfcolor));
                holder.checkBox.setVisibility(View.GONE);
                // The recommend group never shows a count. Other groups show their unread count
                // only in select mode and only when it is above zero.
                if (!"freebook_recommend".equals(group.getGroupId())) {
                    int count = ShelfHelper.getUnreadCount(group.getGroupId());
                    if (selectMode && count > 0) {
                        holder.checkBox.setBackgroundResource(R.drawable.bg_num);
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.checkBox.setText(String.valueOf(count));
                    }
                }
            } else if (item instanceof AdvertData) {
                holder.checkBox.setVisibility(View.GONE);
                AdvertData adBook = (AdvertData) item;
                // Binding an ad makes it the current one and its item view the exposure target, so
                // the report fires when the ad comes on screen, if exposure is enabled.
                advertData = adBook;
                exposedView = holder.itemView;
                exposeAd();

                String imageUrl = adBook.getImageUrl();
                if (!TextUtils.isEmpty(imageUrl)) {
                    //若是juxiao或gdt，则不需要组装图片url
                    if (TextUtils.isEmpty(adBook.getSdkId()) && !imageUrl.startsWith("http")) {
                        // For ads without an SDK id, an image path not starting with http is
                        // turned into a full URL by UrlManager.
                        imageUrl = UrlManager.getShelfAdImageUrl(imageUrl);
                    }
                    // Tagged with the final URL so the async load can find this cover.
                    holder.coverView.setTag(imageUrl);
                    Bitmap bitmap = BitmapUtil.getCachedBitmap(imageUrl);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        holder.coverView.setImageBitmap(bitmap);
                    } else {
                        this.setDefaultCover(holder.coverView);
                        ImageLoader.getInstance().loadImage(imageUrl, GlobalApp.getInstance().getDefaultImageOptions(), imageLoadListener);
                    }
                } else {
                    setDefaultCover(holder.coverView);
                }

                // Type 4 is labelled by SDK id; any other SDK id shows no label.
                if (adBook.getAdType() == 4) {
                    if ("GDT".equals(adBook.getSdkId())) {
                        holder.nameView.setText("推广");
                    } else if ("JUXIAO".equals(adBook.getSdkId())) {
                        holder.nameView.setText("广告");
                    } else if ("AYANG".equals(adBook.getSdkId())) {
                        holder.nameView.setText("推广");
                    } else {
                        holder.nameView.setText("");
                    }
                } else {
                    // Ad types other than 4 show the SDK id itself, or a generic label when the id
                    // is empty.
                    if (TextUtils.isEmpty(adBook.getSdkId())) {
                        holder.nameView.setText("广告");
                    } else {
                        holder.nameView.setText(adBook.getSdkId());
                    }
                }
                // The ad label is gray, which sets it apart from book names.
                holder.nameView.setTextColor(context.getResources().getColor(R.color.gray_cc));
            } else if (item instanceof AddShelfData) {
                holder.coverView.setImageBitmap(CoverUtil.getAddShelfCover());
                // INVISIBLE keeps the name's space, so this tile lines up with the others.
                holder.nameView.setVisibility(View.INVISIBLE);
            }

            // Each bind sets new listeners that capture this item, replacing the holder's old
            // ones.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After clear() the context is null, so this check fails and clicks do
                    // nothing.
                    if (context instanceof FrameActivity) {
                        FrameActivity activity = (FrameActivity) context;
                        if (activity != null) {
                            activity.onItemClick(item);
                        }
                    }
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Items other than shelf books return false, leaving the long press
                    // unconsumed.
                    FrameActivity activity = (FrameActivity) context;
                    if (activity != null && item instanceof ShelfBook) {
                        activity.onItemLongClick((ShelfBook) item);
                    }
                    // A book's long press selects it itself: consumed, so no click follows to
                    // toggle it off again.
                    return item instanceof ShelfBook;
                }
            });

        } else {
            // A null entry hides its cell.
            holder.itemView.setVisibility(View.GONE);
        }
    }

    private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String s, View view) {

        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            // A load that finishes before any holder was created has no container to search.
            if (listContainer == null) return;
            if (!TextUtils.isEmpty(imageUri) && bitmap != null && !bitmap.isRecycled()) {
                // The bitmap returned by cacheBitmap is the one used.
                bitmap = BitmapUtil.cacheBitmap(imageUri, bitmap);
                // The view is found by its URL tag because one listener serves all cells. A
                // recycled view that was retagged or cleared no longer matches, so the stale image
                // is dropped.
                View tagged = listContainer.findViewWithTag(imageUri);
                if (tagged != null && tagged instanceof ImageView) {
                    final ImageView imageView = (ImageView) tagged;
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }
    };


    /**
     * When the ad has an SDK object, that object's hash is the key; the SDK's own exposure call is
     * made for the three handled types, then AdTracker is told once per new key. Without an
     * object, the AdvertData's own hash is the key. Repeated binds of the same ad therefore report
     * only once.
     */
    private void exposeAd() {
        if (exposureEnabled && advertData != null && exposedView != null) {
            Object adObj = advertData.getExtra();
            if (adObj != null) {
                int id = adObj.hashCode();
                if (id != lastExposedHash) {
                    if (adObj instanceof NativeADDataRef) {
                        ((NativeADDataRef) adObj).onExposured(exposedView);
                    } else if (adObj instanceof AyangInfoBean) {
                        AyangAdManager.sendWinNotice(context, (AyangInfoBean) adObj, null);
                    } else if (adObj instanceof NativeAd) {
                        ((NativeAd) adObj).onAdShowed(exposedView);
                    }
                    AdTracker.reportShow(null, advertData.getAdvId(), advertData);
                    // Recorded after reporting, so the next bind of the same object is skipped.
                    lastExposedHash = id;
                }
            } else {
                int id = advertData.hashCode();
                if (id != lastExposedHash) {
                    lastExposedHash = id;
                    AdTracker.reportShow(null, advertData.getAdvId(), advertData);
                }
            }
        }
    }


    /**
     * Looks up its parts once and sizes the cover and the name width to the computed cover size,
     * so all cells match.
     */
    class BookViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private RelativeLayout progressLayout;
        private RoundProgressBar downloadBar;
        private ImageView coverView;
        private TextView checkBox;
        private TextView updateTipView;

        public BookViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.txt_book_name);
            progressLayout = itemView.findViewById(R.id.layout_progress);
            downloadBar = itemView.findViewById(R.id.download_progress_bar);
            coverView = itemView.findViewById(R.id.img_book_cover);
            checkBox = itemView.findViewById(R.id.book_select_checkbox);
            updateTipView = itemView.findViewById(R.id.shelf_book_chapter_update_tip);

            RelativeLayout.LayoutParams coverLP = (RelativeLayout.LayoutParams) coverView.getLayoutParams();
            coverLP.width = coverWidth;
            coverLP.height = coverHeight;
            coverView.setLayoutParams(coverLP);

            // The name width matches the cover, so names stay within the cover's width.
            LinearLayout.LayoutParams nameLP = (LinearLayout.LayoutParams) nameView.getLayoutParams();
            nameLP.width = coverWidth;
            nameView.setLayoutParams(nameLP);
        }
    }


    @Override
    public int getItemCount() {

        return books.size();
    }


    /**
     * Set once in onCreateViewHolder and not reset by clear().
     */
    private ViewGroup listContainer;


    /**
     * Drops the context, ad state and items, but does not notify the RecyclerView. Afterwards
     * clicks do nothing and exposeAd reports nothing.
     */
    public void clear() {
        context = null;
        exposureEnabled = false;
        advertData = null;
        exposedView = null;
        books.clear();
    }
}
