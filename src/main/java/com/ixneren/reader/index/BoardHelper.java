/*
 * Static helpers for the board screens. They provide a six-span grid whose span for each item
 * comes from the adapter's view type, an item decoration for gaps and dividers, routing of tapped
 * URLs, lookup of advert ids by channel and slot, and a drawable with a rounded outline. The span
 * lookup and the decoration both take a position from the RecyclerView and ask the given
 * BoardAdapter for its view type, so they should be given the adapter that backs that
 * RecyclerView. CatchGridLayoutManager logs layout and scroll exceptions instead of letting them
 * escape.
 */
package com.ixneren.reader.index;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.ixneren.live.LivePageLauncher;
import com.ixneren.reader.constants.ReaderConstants;
import com.ixneren.reader.index.adapter.BoardAdapter;
import com.ixneren.reader.ui.BoardActivity;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.ixneren.readerapi.content.BookOpener;
import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.ShelfBook;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;

import java.util.HashMap;
import java.util.Map;

public class BoardHelper {
    public static final int CHANNEL_0 = 0;
    public static final int CHANNEL_1 = 1;
    public static final int CHANNEL_2 = 2;
    public static final int CHANNEL_3 = 3;
    public static final int CHANNEL_4 = 4;
    public static final int CHANNEL_5 = 5;

    /**
     * Each key is a channel and a slot joined by an underscore, such as "1_2". Only channels 0 to
     * 2, with slots 1 and 2, have entries.
     */
    private static final Map<String, String> advertIdMap = new HashMap<>();

    static {
        advertIdMap.put("0_1", "GG-45");
        advertIdMap.put("0_2", "GG-57");
        advertIdMap.put("1_1", "GG-58");
        advertIdMap.put("1_2", "GG-59");
        advertIdMap.put("2_1", "GG-60");
        advertIdMap.put("2_2", "GG-61");
    }

    private BoardHelper() {
    }

    public static GridLayoutManager createLayoutManager(Context context, final BoardAdapter adapter) {
        // The grid has 6 spans. A small banner takes 3, giving two per row; a recommend book takes
        // 2, giving three per row; every other type fills the row.
        GridLayoutManager manager = new CatchGridLayoutManager(context, 6);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int spanSize;
                // The span is worked out again for each position at layout time, so it follows the
                // adapter's current view types.
                int viewType = adapter.getItemViewType(position);
                if (viewType == BoardAdapter.TYPE_SMALL_BANNER) {
                    spanSize = 3;
                } else if (viewType != BoardAdapter.TYPE_SEARCH_RECOMMEND) {
                    spanSize = 6;
                } else {
                    spanSize = 2;
                }
                return spanSize;
            }
        });
        return manager;
    }

    public static BoardItemDecoration createItemDecoration(BoardAdapter adapter) {
        return new BoardItemDecoration(adapter);
    }

    /**
     * Routing runs in this order: live URLs, then readBook: links, then client-scheme hosts, then
     * book-detail and VIP URLs, and last a web page. An empty or null url does nothing. Live and
     * book links cast context to Activity, so they need an Activity context.
     */
    public static void handleUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (LivePageLauncher.isLiveUrl(url)) {
            LivePageLauncher.launch((Activity) context, url);
        } else if (url.startsWith("readBook:")) {
            // Everything after readBook: has to split into exactly three comma-separated fields:
            // id, name and author. For example, "readBook:123,Name,Writer" opens book 123. A name
            // that contains a comma gives four fields, and nothing is opened.
            String bookInfo = url.substring("readBook:".length());
            String[] infoList = bookInfo.split(",");
            if (infoList != null && infoList.length == 3) {
                ShelfBook shelfBook = new ShelfBook();
                shelfBook.setBookId(infoList[0]);
                shelfBook.setBookName(infoList[1]);
                shelfBook.setAuthorName(infoList[2]);
                // The book type is stored as the enum's ordinal number.
                shelfBook.setBookType(IBook.BookType.Type_IxneRen.ordinal());
                BookOpener.open((Activity) context, shelfBook, null);
            }
        } else {
            Uri uri = Uri.parse(url);
            Intent intent = null;
            // A client URL with a host not listed here leaves intent null, so no activity starts.
            if ("client".equals(uri.getScheme())) {
                String host = uri.getHost();
                if ("channel_0".equals(host)) {
                    intent = BoardActivity.createIntent(context, CHANNEL_0);
                } else if ("channel_1".equals(host)) {
                    intent = BoardActivity.createIntent(context, CHANNEL_1);
                } else if ("channel_2".equals(host)) {
                    intent = BoardActivity.createIntent(context, CHANNEL_2);
                } else if ("channel_3".equals(host)) {
                    intent = BoardActivity.createIntent(context, CHANNEL_3);
                } else if ("channel_4".equals(host)) {
                    intent = BoardActivity.createIntent(context, CHANNEL_4);
                } else if ("channel_5".equals(host)) {
                    intent = BoardActivity.createIntent(context, CHANNEL_5);
                } else if ("make_money".equals(host)) {
                    intent = new Intent(context, FrameActivity.class);
                    intent.putExtra(ReaderConstants.EXTRA_OTHER_ACTIVITY, "FrameActivity.SearchFragment");
                }
            } else {

                // A true result ends the routing here, and no web page is opened.
                if (ReaderNavigator.openBookDetailFromUrl(context, url)) {
                    return;
                }

                if (UrlManager.isMyVipUrl(url)) {
                    ReaderNavigator.openMonthly(context);
                    return;
                }
                // Any URL not handled by the earlier checks opens in StartNewWebActivity, with the
                // URL passed as an extra.
                intent = new Intent(context, StartNewWebActivity.class);
                intent.putExtra(ReaderConstants.EXTRA_URL, url);
            }
            if (intent != null) {
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Returns null for any pair that has no entry. For example, getAdvertId(3, 1) is null because
     * channel 3 has no adverts.
     */
    public static String getAdvertId(int channel, int position) {
        return advertIdMap.containsKey(channel + "_" + position) ? advertIdMap.get(channel + "_" + position) : null;
    }

    /**
     * Only slots 1 and 2 of the channel are checked. A null advertId never matches: the stored ids
     * are not empty, and equals(null) is false. A channel with no entries returns false.
     */
    public static boolean isAdvertMatch(int channel, String advertId) {
        String id = getAdvertId(channel, 1);
        if (!TextUtils.isEmpty(id) && id.equals(advertId)) {
            return true;
        }
        id = getAdvertId(channel, 2);
        if (!TextUtils.isEmpty(id) && id.equals(advertId)) {
            return true;
        }
        return false;
    }

    /**
     * The padding of 5dp left and right and 2dp top and bottom is reported to any view that uses
     * this drawable. The outline is a 1-pixel stroke with a 9dp corner radius drawn around the
     * full canvas.
     */
    public static Drawable createRoundBackground(int color) {
        int x = AppUtils.dip2px(5);
        int y = AppUtils.dip2px(2);
        int radius = AppUtils.dip2px(9);

        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setPadding(x, y, x, y);
        drawable.setShape(new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                paint.setAntiAlias(true);
                paint.setColor(color);
                RectF rectF = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
                // STROKE draws only the outline, so the inside stays transparent and the view
                // behind it shows through.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                canvas.drawRoundRect(rectF, radius, radius, paint);
            }
        });
        return drawable;
    }

    public static Drawable createDefaultBackground() {
        return createRoundBackground(Color.parseColor("#999999"));
    }

    /**
     * Layout catches any Exception, but vertical scrolling catches only IndexOutOfBoundsException.
     * A failed scroll reports 0 pixels moved, so the RecyclerView treats it as no scroll.
     */
    static class CatchGridLayoutManager extends GridLayoutManager {

        CatchGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
            int move = 0;
            try {
                move = super.scrollVerticallyBy(dy, recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Logger.error("CatchGridLayoutManager", "scrollVerticallyBy error:" + e);
            }
            return move;
        }
    }

    /**
     * Adds a top gap above titles, specials and load-more rows, a 1-pixel gap under each search
     * result after position 0, and space under the last item. It then paints gray dividers into
     * those 1-pixel gaps.
     */
    public static class BoardItemDecoration extends RecyclerView.ItemDecoration {
        private int spaceHeight;
        private Paint dividerPaint;
        private BoardAdapter adapter;

        BoardItemDecoration(BoardAdapter adapter) {
            this.adapter = adapter;
            spaceHeight = GlobalApp.getInstance().getResources().getDimensionPixelSize(R.dimen.board_space_height);

            dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dividerPaint.setStyle(Paint.Style.FILL);
            dividerPaint.setColor(GlobalApp.getInstance().getResources().getColor(R.color.gray_e3));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int top, bottom;
            int viewType = adapter.getItemViewType(position);
            // Titles and specials next to a small banner get the board_left gap on top instead of
            // spaceHeight.
            if (viewType == BoardAdapter.TYPE_TITLE || viewType == BoardAdapter.TYPE_SPECIAL) {
                // The item before is checked first. A title with a small banner on either side
                // gets the board_left height on top and nothing below, and otherwise it gets
                // spaceHeight on top.
                if (position > 0 && adapter.getItemViewType(position - 1) == BoardAdapter.TYPE_SMALL_BANNER) {
                    top = GlobalApp.getInstance().getResources().getDimensionPixelSize(R.dimen.board_left);
                    bottom = 0;
                } else if (position < adapter.getItemCount() - 1 && adapter.getItemViewType(position + 1) == BoardAdapter.TYPE_SMALL_BANNER) {
                    top = GlobalApp.getInstance().getResources().getDimensionPixelSize(R.dimen.board_left);
                    bottom = 0;
                } else {
                    top = spaceHeight;
                    bottom = 0;
                }
            } else if (viewType == BoardAdapter.TYPE_LOAD_MORE) {
                top = spaceHeight;
                bottom = 0;
            } else if (position > 0 && viewType == BoardAdapter.TYPE_SEARCH_RESULT) {
                top = 0;
                bottom = 1;
            } else {
                top = 0;
                bottom = 0;
            }
            // The last item always gets spaceHeight below it, which overrides the bottom chosen
            // above. For example, a search result in the last place gets spaceHeight instead of 1.
            if (position == adapter.getItemCount() - 1) {
                bottom = spaceHeight;
            }

            outRect.top = top;
            outRect.right = 0;
            outRect.bottom = bottom;
            outRect.left = 0;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Only attached children are walked, so dividers are painted for rows that are on
            // screen.
            int itemCount = parent.getChildCount();
            for (int i = 0; i < itemCount; i++) {
                View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                int viewType = adapter.getItemViewType(position);
                if (viewType == BoardAdapter.TYPE_SEARCH_RESULT) {
                    int nextViewType = BoardAdapter.TYPE_NONE;
                    if (position + 1 < adapter.getItemCount()) {
                        nextViewType = adapter.getItemViewType(position + 1);
                    }
                    // A divider is drawn under a search result only when the next item is also
                    // one or is an ad. For the last item nextViewType stays TYPE_NONE, so no
                    // divider is drawn.
                    if (viewType != nextViewType && nextViewType != BoardAdapter.TYPE_AD) {
                        continue;
                    }
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    float left = parent.getLeft();
                    // The rect is one pixel tall and starts at the child's bottom margin, which
                    // fills the 1-pixel gap that getItemOffsets left under a search result.
                    float top = child.getBottom() + params.bottomMargin;
                    float right = parent.getRight() + spaceHeight * 2;
                    float bottom = child.getBottom() + params.bottomMargin + 1;
                    c.drawRect(left, top, right, bottom, dividerPaint);
                }
            }
        }

        /**
         * Clears the adapter. getItemOffsets and onDraw read it, so they must not run after this
         * call.
         */
        public void release() {
            adapter = null;
        }
    }
}
