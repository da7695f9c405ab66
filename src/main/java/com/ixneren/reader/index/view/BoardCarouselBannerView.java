/*
 * Shows a home-page carousel of banner pages in a ViewPager, with a dot indicator under it and
 * timed auto-scrolling, and can splice up to three ad slots into the page list. setData builds
 * CarouselItem pages from BoardBanner data and turns on the ad slots for channel 0. AdvertData
 * events from the event bus then load an ad through one of three SDKs, or use the event data
 * itself, and insertAd or removeAd rebuilds the page list and adapter. The auto-scroll timer and
 * the per-slot report timers run on one main-looper Handler, which follows the attach, visibility,
 * focus, pause and resume callbacks. Images are rounded, cached by URL and matched back to pages
 * through the ImageView tag.
 */
package com.ixneren.reader.index.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixneren.ads.AdvertManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.dianguan.DianGuanManager;
import com.ixneren.ads.feed.AdClickHandler;
import com.ixneren.ads.feed.AdTracker;
import com.ixneren.ads.ttapi.TtApiAds;
import com.ixneren.ads.ttapi.TtApiAd;
import com.ixneren.ads.ttapi.TtApiAdListener;
import com.ixneren.reader.index.BoardHelper;
import com.ixneren.reader.index.entity.BoardBanner;
import com.ixneren.reader.ui.util.StatisticsManager;
import com.ixneren.readerapi.EventBus.EventBusHub;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.Logger;
import com.iclicash.advlib.core.AdRequest;
import com.iclicash.advlib.core.ICliBundle;
import com.iclicash.advlib.core.ICliFactory;
import com.iclicash.advlib.core.ICliUtils;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 首页横向轮播图 View
 */

public class BoardCarouselBannerView extends LinearLayout implements ViewPager
        .OnPageChangeListener {

    private static final String TAG = BoardCarouselBannerView.class.getSimpleName();
    /**
     * Static, so it is shared by every instance, but each initView replaces it with a new cache.
     * With the default sizeOf of 1 per entry, the cache holds up to 1024 bitmaps, keyed by image
     * URL.
     */
    private static LruCache<String, Bitmap> bitmapCache;
    private static final String ADV_ID_FIRST = "GG-62"; // 广告位ID-第一个广告位ID
    private static final String ADV_ID_SECOND = "GG-63"; // 广告位ID-第二个广告位ID
    private static final String ADV_ID_THIRD = "GG-64"; // 广告位ID-第三个广告位ID
    private ViewPager viewPager;
    private LinearLayout pointLayout; // 底部圆点容器布局
    private CarouselAdapter adapter;
    private List<CarouselItem> originalItems; // 数据源原始数据
    private List<CarouselItem> items; // 实际显示的数据，可能包含广告
    /**
     * Ad slot ids enabled for the current data, kept in the order first, second, third; insertAd
     * walks them in that order. It stays empty when setData gets a channel other than 0.
     */
    private List<String> advIds;
    /**
     * Ads that have been loaded, keyed by slot id. insertAd uses it to rebuild items from
     * originalItems, and scheduleAllReports uses it to see which slots already show an ad.
     */
    private Map<String, CarouselItem> injectedAds;
    /**
     * Direction of the ping-pong auto-scroll. It flips at either end of the list rather than
     * wrapping around.
     */
    private boolean scrollingBackward;
    private static final long AUTO_SCROLL_DELAY = 5000L; // 自动循环滑动延时 5S
    /**
     * Moves one page per run, bouncing at the ends. With 3 items going forward from index 2, the
     * task moves to 1 and turns backward; going backward from index 0, it moves to 1 and turns
     * forward.
     */
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (items.size() > 1) {
                int current = viewPager.getCurrentItem();
                if (scrollingBackward) {
                    if (current == 0) {
                        scrollingBackward = false;
                        current = 1;
                    } else {
                        current -= 1;
                    }
                } else {
                    if (current == items.size() - 1) {
                        current -= 1;
                        scrollingBackward = true;
                    } else {
                        current += 1;
                    }
                }
                // The task does not post itself again; the next run is scheduled by
                // startAutoScroll from onPageSelected or from the idle scroll state that this move
                // triggers.
                viewPager.setCurrentItem(current, true);
            }
        }
    }; // 自动滑动
    /**
     * Page size in pixels, set once in initView. It also sizes each page's image area, the
     * placeholder and every rounded bitmap.
     */
    private int carouselWidth;
    private int carouselHeight;
    private int dotSize;
    private int dotMargin;
    private Handler handler;
    private Drawable dotNormal;
    private Drawable dotSelected;
    private LayoutInflater inflater;
    /**
     * Set by pause and cleared by resume; while true, startAutoScroll does nothing.
     */
    private boolean paused;

    public BoardCarouselBannerView(Context context) {
        super(context);
        initView(context);
    }

    public BoardCarouselBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BoardCarouselBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * 视图可视状态改变回调
     *
     * @param visibility
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            // Auto-scroll restarts only once setData has installed an adapter and there are pages;
            // any other visibility stops it.
            if (adapter != null && items != null && !items.isEmpty()) {
                startAutoScroll();
            }
        } else {
            stopAutoScroll();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Gaining window focus restarts auto-scroll and losing it stops it, under the same
        // condition as the visibility callback.
        if (hasWindowFocus) {
            if (adapter != null && items != null && !items.isEmpty()) {
                startAutoScroll();
            }
        } else {
            stopAutoScroll();
        }
    }

    /**
     * 初始化View
     *
     * @param context
     */
    private void initView(Context context) {
        paused = false;
        // All timers post to the main looper, so autoScrollTask and the report tasks run on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
        bitmapCache = new LruCache<String, Bitmap>(1024) {
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap
                    newValue) {
                onEntryRemoved(evicted, key, oldValue, newValue);
            }

            protected void onEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap
                    newValue) {
            }
        };
        originalItems = new ArrayList<>();
        items = new ArrayList<>();
        // For example, a 1080 px screen gives a 945 px wide page and a 360 px high page (945 ×
        // 0.381 = 360.045, truncated).
        int screenWidth = AppUtils.getScreenSize().first;
        carouselWidth = (int) (screenWidth * 0.875);
        carouselHeight = (int) (carouselWidth * 0.381);
        dotSize = AppUtils.dip2px(6);
        dotMargin = AppUtils.dip2px(9);
        setOrientation(LinearLayout.VERTICAL);
        setClipChildren(false);
        setBackgroundColor(context.getResources().getColor(R.color.gray_fb));
        // Both dots are drawn as dotSize circles; only the fill color differs between the normal
        // and the selected dot.
        dotNormal = new ShapeDrawable(new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.parseColor("#DDDDDD"));
                RectF oval = new RectF(0, 0, dotSize, dotSize);
                canvas.drawOval(oval, paint);
            }
        });
        dotSelected = new ShapeDrawable(new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.parseColor("#F89F20"));
                RectF oval = new RectF(0, 0, dotSize, dotSize);
                canvas.drawOval(oval, paint);
            }
        });
        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.wgt_board_carousel_banner_view, this, true);
        viewPager = (ViewPager) findViewById(R.id.board_carousel_pager);
        // On a 1080 px screen the gap between pages is 38 px (38.88 truncated). With clipChildren
        // off, the scaled neighbor pages can be drawn outside the pager's own bounds.
        viewPager.setPageMargin((int) (screenWidth * 0.036));
        viewPager.setClipChildren(false);
        viewPager.setPageTransformer(false, new ScalePageTransformer());
        // Keeps up to 15 pages on each side attached. This lets onLoadingComplete find a page's
        // ImageView by tag even when that page is not the one showing.
        viewPager.setOffscreenPageLimit(15);
        // The pager is narrower than the screen and centered, so the pages beside it show at the
        // edges.
        LinearLayout.LayoutParams layoutParams = (LayoutParams) viewPager.getLayoutParams();
        layoutParams.height = carouselHeight;
        layoutParams.width = carouselWidth;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        viewPager.requestLayout();
        pointLayout = (LinearLayout) findViewById(R.id.wgt_board_carousel_point_layout);
        // Needed for onEventMainThread to receive AdvertData events; destroy unregisters it.
        EventBusHub.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops both auto-scroll and the report timers. onAttachedToWindow starts them again.
        stopAutoScroll();
        cancelReports();
    }

    public void resume() {
        // Does nothing unless pause was called first. It then restarts auto-scroll and all three
        // slot report timers.
        if (paused) {
            paused = false;
            startAutoScroll();
            scheduleAllReports();
        }
    }

    public void pause() {
        paused = true;
        stopAutoScroll();
        cancelReports();
    }

    /**
     * 重置数据
     */
    private void reset() {
        if (handler != null) {
            // Clears every pending runnable on the handler, both the auto-scroll and the three
            // report tasks.
            handler.removeCallbacksAndMessages(null);
        }
        pointLayout.removeAllViews();
        viewPager.removeAllViews();
        if (items != null) {
            items.clear();
        }
        if (viewPager != null) {
            viewPager.setAdapter(null);
            // setData adds the listener again at its end, so removing it here keeps it from being
            // registered twice.
            viewPager.removeOnPageChangeListener(this);
        }
        if (originalItems != null) {
            originalItems.clear();
        }
        if (advIds != null) {
            advIds.clear();
        }
        if (injectedAds != null) {
            injectedAds.clear();
        }
    }

    /**
     * 销毁操作
     */
    public void destroy() {
        // After this the view cannot be used again: setData would add to the nulled lists. With
        // handler set to null, the timer methods and scheduleReport do nothing.
        EventBusHub.getDefault().unregister(this);
        reset();
        handler = null;
        items = null;
        originalItems = null;
        advIds = null;
        injectedAds = null;
        // The shared cache is emptied as well, so other instances that use it lose their cached
        // images.
        recycleBitmap(placeholderBitmap);
        bitmapCache.evictAll();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoScroll();
        scheduleAllReports();
    }

    /**
     * Last position value given to each slot's report task, used by AdvertManager.showAd. It is -1
     * until scheduleReport gives it a value; a later -1 keeps the earlier one.
     */
    private int adPosition1 = -1;
    private int adPosition2 = -1;
    private int adPosition3 = -1;

    /**
     * 接收到增加或删除广告位的事件
     *
     * @param data 广告数据
     */
    public void onEventMainThread(final AdvertData data) {
        // Events for slots that setData did not enable are ignored, so on channels other than 0 no
        // ad is ever loaded or removed.
        if (items == null || adapter == null || data == null || TextUtils.isEmpty(data.getAdvId
                ()) || advIds == null || !advIds.contains(data.getAdvId())) {
            return;
        }
        if (data.isVisible()) { // 显示
            // Ad type 4 is fetched from an SDK chosen by the event's sdk id; an unknown sdk id
            // does nothing. Any other visible type is shown straight from the AdvertData, which is
            // both the tracking record and the page data.
            if (data.getAdType() == 4) { // 信息流广告
                if ("GDT".equals(data.getSdkId())) {
                    loadGdtAd(data);
                } else if ("TT_API".equals(data.getSdkId())) {
                    loadTtAd(data);
                } else if ("DIAN_GUAN".equals(data.getSdkId())) {
                    loadDianGuanAd(data);
                }
            } else {
                insertAd(data, data); // 插入轮播图广告
            }
        } else {
            removeAd(data);
        }
    }

    /**
     * 加载广点通广告
     *
     * @param data
     */
    private void loadGdtAd(final AdvertData data) {
        // Each slot maps to its own SDK placement id string; a slot id outside the three leaves
        // posId null and the load is skipped.
        String posId = null;
        if (ADV_ID_FIRST.equals(data.getAdvId())) {
            posId = getContext().getString(R.string.gdt_board_carousel_banner_1);
        } else if (ADV_ID_SECOND.equals(data.getAdvId())) {
            posId = getContext().getString(R.string.gdt_board_carousel_banner_2);
        } else if (ADV_ID_THIRD.equals(data.getAdvId())) {
            posId = getContext().getString(R.string.gdt_board_carousel_banner_3);
        }
        if (TextUtils.isEmpty(posId)) return;
        AdTracker.reportLoad(data.getAdvId(), "GDT");
        NativeAD nativeAd = new NativeAD(getContext(), getContext().getString(R
                .string.gdt_app_id), posId, new NativeADListener(data));
        // Asks for a single ad; onADLoaded uses only the first element of the list.
        nativeAd.loadAD(1);
    }

    /**
     * 广点通广告加载回调类
     */
    private class NativeADListener implements NativeAD.NativeAdListener {
        /**
         * The slot's AdvertData, kept so that each callback knows which slot to fill or clear.
         */
        private final AdvertData data;

        /**
         * 构造函数
         *
         * @param advertData 广告数据
         */
        NativeADListener(AdvertData advertData) {
            this.data = advertData;
        }

        @Override
        public void onADLoaded(List<NativeADDataRef> list) {
            // An empty reply, or a reply that comes after reset or destroy, clears the slot and
            // counts as a failure.
            if (items == null || items.isEmpty() || list == null || list.isEmpty()) {
                removeAd(data);
                AdTracker.reportFail(data.getAdvId(), data);
                return;
            }
            insertAd(data, list.get(0));
        }

        @Override
        public void onADStatusChanged(NativeADDataRef ref) {

        }

        @Override
        @SuppressLint("DefaultLocale")
        public void onADError(NativeADDataRef ref, AdError error) {
            // Clears the slot, reports the failure, and queues the slot's show report after its
            // carousel time.
            removeAd(data);
            scheduleReport(data);
            AdTracker.reportFail(data.getAdvId(), data);
            if (error != null) {
                Logger.d(TAG, String.format(data.getAdvId() + " showGDT, error code: %d, " +
                        "error msg: %s", error.getErrorCode(), error.getErrorMsg()));
                // The response is logged with code 1 here and code 2 in onNoAD, which tells the
                // two failure callbacks apart.
                AdTracker.logSdkResponse(data.getAdvId(), "GDT", 1,
                        error.getErrorCode() + "");
            }
        }

        @Override
        @SuppressLint("DefaultLocale")
        public void onNoAD(AdError error) {
            removeAd(data);
            scheduleReport(data);
            AdTracker.reportFail(data.getAdvId(), data);
            if (error != null) {
                Logger.d(TAG, String.format(data.getAdvId() + " showGDT, error code: %d, " +
                        "error msg: %s", error.getErrorCode(), error.getErrorMsg()));
                AdTracker.logSdkResponse(data.getAdvId(), "GDT", 2,
                        error.getErrorCode() + "");
            }
        }
    }

    /**
     * 加载头条广告
     *
     * @param data
     */
    private void loadTtAd(final AdvertData data) {
        // Same slot-to-placement mapping as the other loaders, using this SDK's placement strings.
        String posId = null;
        if (ADV_ID_FIRST.equals(data.getAdvId())) {
            posId = getContext().getString(R.string.tt_board_carousel_banner_1);
        } else if (ADV_ID_SECOND.equals(data.getAdvId())) {
            posId = getContext().getString(R.string.tt_board_carousel_banner_2);
        } else if (ADV_ID_THIRD.equals(data.getAdvId())) {
            posId = getContext().getString(R.string.tt_board_carousel_banner_3);
        }
        if (TextUtils.isEmpty(posId)) return;
        AdTracker.reportLoad(data.getAdvId(), "TT_API");
        TtApiAds.requestBookAd(posId, getContext().getString(R.string.tt_app_id), new
                TtApiAdListener() {
                    @Override
                    public void onAdResult(TtApiAd ttApiAd, int errCode) {
                        // A result that comes after reset or destroy is dropped. A null ad clears
                        // the slot, queues its report and logs errCode.
                        if (items == null || items.isEmpty()) return;
                        if (ttApiAd == null) {
                            removeAd(data);
                            scheduleReport(data);
                            AdTracker.reportFail(data.getAdvId(), data);
                            AdTracker.logSdkResponse(data.getAdvId(), "TT_API",
                                    1, errCode + "");
                        } else {
                            insertAd(data, ttApiAd);
                        }
                    }
                });
    }


    /**
     * 加载点掼广告
     *
     * @param data        广告数据
     */
    private void loadDianGuanAd(final AdvertData data) {
        // The view's context must be an Activity: the cast needs it, and so do the runOnUiThread
        // calls below. Without a factory from the manager, nothing is loaded.
        final Activity activity = (Activity) getContext();
        final ICliFactory iCliFactory = DianGuanManager.getFactory(activity);
        if (iCliFactory == null) {
            return;
        }
        String posId = null;
        if (ADV_ID_FIRST.equals(data.getAdvId())) {
            posId = getContext().getString(R.string.dg_board_carousel_banner_1);
        } else if (ADV_ID_SECOND.equals(data.getAdvId())) {
            posId = getContext().getString(R.string.dg_board_carousel_banner_2);
        } else if (ADV_ID_THIRD.equals(data.getAdvId())) {
            posId = getContext().getString(R.string.dg_board_carousel_banner_3);
        }
        if (TextUtils.isEmpty(posId)) return;

        AdTracker.reportLoad(data.getAdvId(), "DIAN_GUAN");
        final AdRequest adRequest = iCliFactory.getADRequest();
        adRequest.bindAdContentListener(new ICliUtils.AdContentListener() {
            @Override
            public void onContentDelivered(final ICliBundle iCliBundle) { // 多线程操作

                // This callback may run on another thread, so it only checks state and logs here;
                // every change to the list is posted to the UI thread.
                if (items == null || items.isEmpty()) return;

                AdTracker.logSdkResponse(data.getAdvId(), "DIAN_GUAN", 0,
                        iCliBundle == null ? "null" : iCliBundle.lastError);

                // 不论是否渲染成功，如果有lastError 就认为是未填充广告
                if (iCliBundle != null) {
                    Logger.log(TAG, "DianGuan Delivered:" + iCliBundle.lastError);
                    // The ad is inserted only when the bundle exists and lastError is empty; a
                    // null bundle or any error text falls through to the failure path below.
                    if (TextUtils.isEmpty(iCliBundle.lastError)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The request is kept with the bundle because the click and show
                                // reports later call back through that same AdRequest.
                                insertAd(data, new DianGuanAd(adRequest, iCliBundle));
                            }
                        });
                        return;
                    }
                }

                // Failure path: queues the slot's report and removes any ad already in that slot.
                activity.runOnUiThread(new Runnable() { // 广告填充失败
                    @Override
                    public void run() {
                        scheduleReport(data);
                        removeAd(data);
                    }
                });
            }
        });
        // Asks for one ad sized to the carousel page.
        adRequest.InvokeADV(posId, 1, carouselWidth, carouselHeight);
    }

    /**
     * Pairs the SDK request with its delivered bundle, so that CarouselItem can render it and
     * report its shows and clicks.
     */
    private class DianGuanAd {
        AdRequest adRequest;
        ICliBundle bundle;

        DianGuanAd(AdRequest adRequest, ICliBundle bundle) {
            this.adRequest = adRequest;
            this.bundle = bundle;
        }
    }

    /**
     * 设置数据
     *
     * @param datas    轮播图数据
     * @param channel  频道
     */
    public void setData(List<BoardBanner> datas, int channel) {
        // Clears the pages, timers, slot ids and injected ads from any earlier call before
        // building new ones.
        reset();
        adapter = new CarouselAdapter();
        viewPager.setAdapter(adapter);
        // With no banners, an empty adapter is still installed, so later insertAd and removeAd
        // calls return early on the empty items list.
        if (datas == null || datas.isEmpty()) {
            viewPager.addOnPageChangeListener(BoardCarouselBannerView.this);
            return;
        }
        // Ad slots are enabled only for channel 0. Otherwise reset() has left advIds empty, and
        // every ad event and insert is ignored. The first two slots need one banner and the third
        // needs two.
        if (channel == BoardHelper.CHANNEL_0) {
            if (advIds == null) {
                advIds = new ArrayList<>();
            } else {
                advIds.clear();
            }
            if (datas.size() >= 1) {
                advIds.add(ADV_ID_FIRST);
                advIds.add(ADV_ID_SECOND);
            }
            if (datas.size() >= 2) {
                advIds.add(ADV_ID_THIRD);
            }
        }

        pointLayout.removeAllViews();
        // Each banner gets its own CarouselItem. The same instances go into both lists, so
        // insertAd can rebuild items from originalItems without inflating them again.
        for (BoardBanner item : datas) {
            CarouselItem carouselItem = createItem(item);
            items.add(carouselItem);
            originalItems.add(carouselItem);
        }
        adapter.notifyDataSetChanged();
        refreshDots();
        startAutoScroll();
        // Queues each enabled slot's show report at once (delay 0). A position of -1 keeps the
        // value each slot had before.
        if (advIds != null && !advIds.isEmpty()) {
            for (String advId : advIds) {
                scheduleReportFor(advId, -1, 0);
            }
        }
        viewPager.addOnPageChangeListener(BoardCarouselBannerView.this);
    }

    private CarouselItem createItem(BoardBanner item) {
        CarouselItem carouselItem = new CarouselItem();
        carouselItem.bind(null, item, null);
        return carouselItem;
    }

    private void insertAd(AdvertData data, Object obj) {
        // Returns at once when there are no banners or the slot is not enabled, so an ad can never
        // be the only page.
        if (items == null || items.isEmpty() || adapter == null || advIds == null || advIds
                .isEmpty() || !advIds.contains(data.getAdvId())) {
            return;
        }
        if (injectedAds == null) {
            injectedAds = new HashMap<>();
        }
        // The index is kept so that the pager can stay on the same position after the list is
        // rebuilt.
        int current = viewPager.getCurrentItem();
        int index = 0;
        // If the slot already has a page, that page is rebound in place and nothing is rebuilt.
        // Its exposure is reported only when it is the page on screen.
        for (CarouselItem item : items) {
            if (data.getAdvId().equals(item.getAdId())) {
                item.bind(data.getAdvId(), obj, data);
                if (index == current) item.reportExposure();
                return;
            }
            index++;
        }
        CarouselItem item = new CarouselItem();
        item.bind(data.getAdvId(), obj, data);
        injectedAds.put(data.getAdvId(), item);

        stopAutoScroll();
        // The list is rebuilt from the banners each time, so slot positions are worked out afresh
        // rather than shifted by earlier inserts.
        items.clear();
        items.addAll(originalItems);
        // 按广告位把广告插入到对应位置
        for (String advId : advIds) {
            if (injectedAds.containsKey(advId)) {
                // With banners B0 and B1 and all three slots filled, the list grows to A1 B0 B1,
                // then A1 A2 B0 B1, then A1 A2 B0 A3 B1. With only the third slot filled it
                // becomes B0 B1 A3, because a list shorter than 3 gets it appended.
                if (ADV_ID_FIRST.equals(advId)) {
                    items.add(0, injectedAds.get(advId));
                } else if (ADV_ID_SECOND.equals(advId)) {
                    items.add(1, injectedAds.get(advId));
                } else if (ADV_ID_THIRD.equals(advId)) {
                    if (items.size() < 3) {
                        items.add(injectedAds.get(advId));
                    } else {
                        items.add(3, injectedAds.get(advId));
                    }
                }
            }
        }
        // A new adapter is installed so that the pager rebuilds every page from the new list.
        adapter = new CarouselAdapter();
        viewPager.setAdapter(adapter);
        // Keeps the same index, not the same item, so after an insert in front the page at that
        // index can be a different one. That page's exposure is then reported.
        viewPager.setCurrentItem(current, false);
        if (current >= 0 && current < items.size()) {
            items.get(current).reportExposure();
        }
        refreshDots();
        startAutoScroll();
    }

    private void removeAd(AdvertData data) {
        // Clearing the slot from injectedAds first means a later insertAd for another slot
        // rebuilds the list without this ad.
        if (items == null || items.isEmpty() || adapter == null) return;
        if (injectedAds != null && injectedAds.containsKey(data.getAdvId())) {
            injectedAds.remove(data.getAdvId());
        }
        int current = viewPager.getCurrentItem();
        // The page on screen is taken before the list changes, so that it can be found again by
        // identity after the removal.
        CarouselItem currentItem = items.get(current);
        boolean needSelect = false;
        boolean success = false;
        for (CarouselItem item : items) {
            if (data.getAdvId().equals(item.getAdId())) {
                items.remove(item);
                needSelect = item == currentItem;
                success = true;
                break;
            }
        }
        if (success) {
            // If the removed page was showing, the next page in the scroll direction is taken (going
            // forward it has moved into the removed page's index), bounded to the shrunken list.
            // Otherwise the previously shown item is found again by identity.
            if (needSelect) {
                if (scrollingBackward) {
                    current -= 1;
                }
                if (current < 0) {
                    current = 0;
                } else if (current >= items.size()) {
                    current = items.size() - 1;
                }
            } else {
                current = items.indexOf(currentItem);
            }
            adapter = new CarouselAdapter();
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(current);
            refreshDots();
        }
    }


    /**
     * Rebuilds one dot per page and marks the dot at the pager's current index. It must run after
     * each change to items, or the dots and pages get out of step.
     */
    private void refreshDots() {
        pointLayout.removeAllViews();
        int size = items.size();
        for (int i = 0; i < size; i++) {
            ImageView imageView = new ImageView(getContext());
            if (i == viewPager.getCurrentItem()) {
                imageView.setBackgroundDrawable(dotSelected);
            } else {
                imageView.setBackgroundDrawable(dotNormal);
            }
            LayoutParams layoutParams = new LayoutParams(dotSize, dotSize);
            layoutParams.leftMargin = dotMargin;
            pointLayout.addView(imageView, layoutParams);
        }
    }

    private void startAutoScroll() {
        // Restarts the delay from zero each time, so a page change resets the 5 s timer. It never
        // runs with one page or none, and does nothing while paused, hidden or destroyed.
        if (!paused && handler != null && getWindowVisibility() == View.VISIBLE) {
            handler.removeCallbacks(autoScrollTask);
            if (viewPager != null && items.size() > 1) {
                handler.postDelayed(autoScrollTask, AUTO_SCROLL_DELAY);
            }
        }
    }

    private void stopAutoScroll() {
        if (handler != null) {
            handler.removeCallbacks(autoScrollTask);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Each page selection, whether by the user or by auto-scroll, reports that page's
        // exposure, marks its dot and restarts the timer.
        items.get(position).reportExposure();
        int childCount = pointLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = pointLayout.getChildAt(i);
            if (i == position) {
                view.setBackgroundDrawable(dotSelected);
            } else {
                view.setBackgroundDrawable(dotNormal);
            }
        }
        startAutoScroll();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The timer is held while the user drags and restarted once the pager settles.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) { // 触摸滑动
            if (handler != null) {
                handler.removeCallbacks(autoScrollTask);
            }
        } else if (state == ViewPager.SCROLL_STATE_IDLE) {
            startAutoScroll();
        }
    }

    private class CarouselAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Reads the live items list, so a change to the list shows up only after
            // notifyDataSetChanged or a new adapter.
            return items == null ? 0 : items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each CarouselItem owns one root view that is reused across adapters, so it may still
            // be inside the pager from an earlier adapter and is detached before it is added.
            View view = items.get(position).getView();
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is treated as changed, so notifyDataSetChanged rebuilds all the pages.
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Shrinks the pages beside the current one vertically and leaves their alpha at 1.
     */
    private class ScalePageTransformer implements ViewPager.PageTransformer {
        final float MIN_SCALE = 0.8f;
        final float MAX_SCALE = 1f;

        @Override
        public void transformPage(View page, float position) {
            float scaleFactor;
            float alphaFactor;
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                page.setScaleY(MIN_SCALE);
                page.setAlpha(1f);
            } else if (position <= 0) { // [-1,0]
                // Height scale grows linearly from 0.8 at one page away to 1 at the center; at
                // position -0.5 it is 0.8 + 0.2 × 0.5 = 0.9.
                scaleFactor = MIN_SCALE + (MAX_SCALE - MIN_SCALE) * (1 - Math.abs(position));
                // Works out to exactly 1, since (1 - 1f) is zero.
                alphaFactor = 1f + (1 - 1f) * (1 - Math.abs(position));
                page.setScaleY(scaleFactor);
                page.setAlpha(alphaFactor);
            } else if (position <= 1) { // (0,1]
                scaleFactor = MIN_SCALE + (MAX_SCALE - MIN_SCALE) * (1 - Math.abs(position));
                alphaFactor = 1f + (1 - 1f) * (1 - Math.abs(position));
                page.setScaleY(scaleFactor);
                page.setAlpha(alphaFactor);
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                page.setScaleY(MIN_SCALE);
                page.setAlpha(1f);
            }
        }
    }

    /**
     * Each slot has its own runnable, so that scheduleReportFor can cancel and re-post one slot
     * without touching the others. It does nothing after reset or destroy, once the items are
     * empty.
     */
    private Runnable report1Task = new Runnable() {
        @Override
        public void run() {
            if (items == null || items.isEmpty()) return;
            AdvertManager.showAd(ADV_ID_FIRST, adPosition1);
        }
    };

    private Runnable report2Task = new Runnable() {
        @Override
        public void run() {
            if (items == null || items.isEmpty()) return;
            AdvertManager.showAd(ADV_ID_SECOND, adPosition2);
        }
    };

    private Runnable report3Task = new Runnable() {
        @Override
        public void run() {
            if (items == null || items.isEmpty()) return;
            AdvertManager.showAd(ADV_ID_THIRD, adPosition3);
        }
    };

    /**
     * 定时上报曝光值
     *
     * @param data
     */
    private void scheduleReport(AdvertData data) {
        // Does nothing after destroy, once the handler is null.
        if (data == null || handler == null) return;
        long delay = data.getCarouselTime();
        // The delay is in seconds. A missing or zero carousel time becomes 30 s, so the slot is
        // asked again 30 s later.
        if (delay <= 0) delay = 30;
        // The ad's id is stored as the slot's report position.
        scheduleReportFor(data.getAdvId(), data.getId(), delay);
    }

    private void cancelReports() {
        if (handler != null) {
            handler.removeCallbacks(report1Task);
            handler.removeCallbacks(report2Task);
            handler.removeCallbacks(report3Task);
        }
    }

    private void scheduleAllReports() {
        if (handler == null || items == null || items.isEmpty()) return;
        // For a slot whose ad has been shown, or that has no ad, a report is queued after 1 s. A
        // slot whose ad has not been shown yet is left alone, because reportExposure will queue it
        // when the ad appears.
        if (injectedAds != null && !injectedAds.isEmpty()) {
            if (injectedAds.containsKey(ADV_ID_FIRST)) {
                if (injectedAds.get(ADV_ID_FIRST).reported) { // 已经上报则重新开始上报
                    scheduleReportFor(ADV_ID_FIRST, -1, 1);
                }
            } else {
                scheduleReportFor(ADV_ID_FIRST, -1, 1); // 开始上报
            }
            if (injectedAds.containsKey(ADV_ID_SECOND)) {
                if (injectedAds.get(ADV_ID_SECOND).reported) {
                    scheduleReportFor(ADV_ID_SECOND, -1, 1);
                }
            } else {
                scheduleReportFor(ADV_ID_SECOND, -1, 1);
            }
            if (injectedAds.containsKey(ADV_ID_THIRD)) {
                if (injectedAds.get(ADV_ID_THIRD).reported) {
                    scheduleReportFor(ADV_ID_THIRD, -1, 1);
                }
            } else {
                scheduleReportFor(ADV_ID_THIRD, -1, 1);
            }
        } else {
            scheduleReportFor(ADV_ID_FIRST, -1, 1);
            scheduleReportFor(ADV_ID_SECOND, -1, 1);
            scheduleReportFor(ADV_ID_THIRD, -1, 1);
        }
    }

    /**
     * The delay is in seconds and converted to milliseconds. Each call cancels that slot's pending
     * task before posting, so there is at most one pending report per slot. Unknown slot ids are
     * ignored.
     */
    private void scheduleReportFor(String advId, int position, long delay) {
        if (handler != null) {
            if (ADV_ID_FIRST.equals(advId)) {
                if (position != -1) {
                    adPosition1 = position;
                }
                handler.removeCallbacks(report1Task);
                handler.postDelayed(report1Task, delay * 1000);
            } else if (ADV_ID_SECOND.equals(advId)) {
                if (position != -1) {
                    adPosition2 = position;
                }
                handler.removeCallbacks(report2Task);
                handler.postDelayed(report2Task, delay * 1000);
            } else if (ADV_ID_THIRD.equals(advId)) {
                if (position != -1) {
                    adPosition3 = position;
                }
                handler.removeCallbacks(report3Task);
                handler.postDelayed(report3Task, delay * 1000);
            }
        }
    }

    /**
     * One carousel page: its inflated views plus the object it shows. That object is a
     * BoardBanner, an AdvertData, a native SDK ad reference, an API ad or a DianGuanAd. bind can
     * rebind the same page to a new object.
     */
    private class CarouselItem {

        private boolean reported = false; // 是否已上报
        /**
         * Tracking record of the ad slot; it is null for banner pages.
         */
        private AdvertData advert;
        private String adId;
        /**
         * The object shown; the click, bind and exposure code choose their branch by its runtime
         * type.
         */
        private Object data;
        private View rootView;
        private ImageView bigImage;
        private ImageView logoImage;
        private View adLayout;
        private ImageView adImage;
        private TextView adDesc;
        private TextView adTitle;

        CarouselItem() {
            // Inflated without a parent, so that the pager adapter can add the view to and remove
            // it from any container.
            rootView = inflater.inflate(R.layout.item_board_carousel_banner_layout, null);
            rootView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (data == null) return;
                    // A banner click opens its link and logs event 2038, labeled with the board
                    // name and the 1-based image index.
                    if (data instanceof BoardBanner) {
                        BoardBanner item = (BoardBanner) data;
                        BoardHelper.handleUrl(getContext(), item.getLinkUrl());
                        StatisticsManager.getInstance().logEvent(String.valueOf(item.getId()), "2038", "",
                                item.getBoardName() + " " + "图片" + (item.getIndex() + 1));
                    } else {
                        // An ad page reacts to a click only when it was bound with a slot id and a
                        // tracking record.
                        if (TextUtils.isEmpty(adId) || advert == null) return;
                        Activity activity = (Activity) getContext();
                        if (data instanceof AdvertData) {
                            AdClickHandler.handleClick(activity, (AdvertData) data, null);
                        } else if (data instanceof NativeADDataRef) {
                            ((NativeADDataRef) data).onClicked(rootView);
                            AdTracker.reportClick(null, adId, advert);
                        } else if (data instanceof TtApiAd) {
                            TtApiAds.handleAdClick(activity, (TtApiAd) data);
                            AdTracker.reportClick(activity, adId, advert);
                        } else if (data instanceof DianGuanAd) {
                            DianGuanManager.onAdClick(activity, ((DianGuanAd) data).adRequest,
                                    ((DianGuanAd) data).bundle);
                            AdTracker.reportClick(activity, adId, advert);
                        }
                    }
                }
            });
            bigImage = (ImageView) rootView.findViewById(R.id.carousel_big_image_view);
            View shaderView = rootView.findViewById(R.id.carousel_btm_shader_view);
            // The bottom shade is measured unconstrained so that its height can be taken from the
            // image area. For example, a 360 px page with a 40 px shade leaves a 320 px image
            // area.
            shaderView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int shaderHeight = shaderView.getMeasuredHeight();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bigImage.getLayoutParams();
            layoutParams.width = carouselWidth;
            layoutParams.height = carouselHeight - shaderHeight;
            logoImage = (ImageView) rootView.findViewById(R.id.icon_ad_log);
            logoImage.setVisibility(GONE);
            adLayout = rootView.findViewById(R.id.carousel_ad_layout);
            layoutParams = (FrameLayout.LayoutParams) adLayout.getLayoutParams();
            layoutParams.width = carouselWidth;
            layoutParams.height = carouselHeight - shaderHeight;
            adImage = (ImageView) rootView.findViewById(R.id.carousel_ad_image_view);
            RelativeLayout.LayoutParams adImageParams = (RelativeLayout.LayoutParams) adImage
                    .getLayoutParams();
            // On a 945 px page the ad image is 557 px wide (557.55 truncated) and 267 px high (557
            // × 0.48 = 267.36).
            adImageParams.width = (int) (carouselWidth * 0.59);
            adImageParams.height = (int) (adImageParams.width * 0.48);
            adDesc = (TextView) rootView.findViewById(R.id.carousel_ad_des_view);
            adTitle = (TextView) rootView.findViewById(R.id.carousel_ad_title_view);
        }

        public void bind(String advId, Object data, AdvertData advert) {
            // Rebinding clears the exposure flag, so a new ad in an existing page is reported
            // again.
            reported = false;
            this.adId = advId;
            this.data = data;
            this.advert = advert;
            // The tag is cleared first so that a late image load for the old URL cannot find this
            // ImageView.
            bigImage.setTag(null);
            // The placeholder is shared by all pages and built again only if it is missing or has
            // been recycled.
            if (placeholderBitmap == null || placeholderBitmap.isRecycled()) {
                placeholderBitmap = createPlaceholder();
            }
            logoImage.setVisibility(GONE);
            if (data instanceof BoardBanner) {
                BoardBanner item = (BoardBanner) data;
                adLayout.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(item.getImageUrl())) {
                    // On a cache miss, the placeholder shows and the URL is set as the tag.
                    // onLoadingComplete then finds this ImageView by that tag and swaps in the
                    // rounded image.
                    Bitmap bitmap = bitmapCache.get(item.getImageUrl());
                    if (bitmap == null || bitmap.isRecycled()) {
                        bigImage.setImageBitmap(placeholderBitmap);
                        bigImage.setTag(item.getImageUrl());
                        ImageLoader.getInstance().loadImage(item.getImageUrl(), imageLoadListener);
                    } else {
                        bigImage.setImageBitmap(bitmap);
                    }
                } else {
                    bigImage.setImageBitmap(placeholderBitmap);
                }
            } else if (data instanceof AdvertData) {
                AdvertData adData = (AdvertData) data;
                // Ad type 1 uses the image-and-text layout; any other type fills the full-width
                // image the same way a banner does.
                if (adData.getAdType() == 1) { // 图片
                    bigImage.setVisibility(View.GONE);
                    adLayout.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(adData.getImageUrl())) {
                        ImageLoader.getInstance().displayImage(adData.getImageUrl(), adImage);
                    }
                    adTitle.setVisibility(View.VISIBLE);
                    adTitle.setText(adData.getAdName());
                    adDesc.setText(adData.getAdText());
                } else {
                    adLayout.setVisibility(View.GONE);
                    bigImage.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(adData.getImageUrl())) {
                        Bitmap bitmap = bitmapCache.get(adData.getImageUrl());
                        if (bitmap == null || bitmap.isRecycled()) {
                            bigImage.setImageBitmap(placeholderBitmap);
                            bigImage.setTag(adData.getImageUrl());
                            ImageLoader.getInstance().loadImage(adData.getImageUrl(),
                                    imageLoadListener);
                        } else {
                            bigImage.setImageBitmap(bitmap);
                        }
                    } else {
                        bigImage.setImageBitmap(placeholderBitmap);
                    }
                }
            } else if (data instanceof NativeADDataRef) {
                // The SDK ad mark sits flush with the bottom-right corner here; the other two SDK
                // marks are inset by 4 dp and 2 dp.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) logoImage.getLayoutParams();
                layoutParams.rightMargin = 0;
                layoutParams.bottomMargin = 0;
                logoImage.setImageResource(R.drawable.icon_ad_gdt_sign);
                logoImage.setVisibility(VISIBLE);
                NativeADDataRef item = (NativeADDataRef) data;
                bigImage.setVisibility(View.GONE);
                bigImage.setImageBitmap(null);
                adLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(item.getImgUrl())) {
                    ImageLoader.getInstance().displayImage(item.getImgUrl(), adImage);
                }
                adTitle.setVisibility(View.VISIBLE);
                adTitle.setText(item.getTitle());
                adDesc.setText(item.getDesc());
            } else if (data instanceof TtApiAd) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) logoImage.getLayoutParams();
                layoutParams.rightMargin = AppUtils.dip2px(4);
                layoutParams.bottomMargin = AppUtils.dip2px(2);
                logoImage.setImageResource(R.drawable.icon_ad_tt_sign);
                logoImage.setVisibility(VISIBLE);
                TtApiAd item = (TtApiAd) data;
                bigImage.setVisibility(View.GONE);
                bigImage.setImageBitmap(null);
                adLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(item.getImageUrl())) {
                    ImageLoader.getInstance().displayImage(item.getImageUrl(), adImage);
                }
                adTitle.setVisibility(View.VISIBLE);
                adTitle.setText(item.getTitle());
                adDesc.setText(item.getDescription());
            } else if (data instanceof DianGuanAd) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) logoImage.getLayoutParams();
                layoutParams.rightMargin = AppUtils.dip2px(4);
                layoutParams.bottomMargin = AppUtils.dip2px(2);
                logoImage.setImageResource(R.drawable.icon_ad_dg_sign);
                logoImage.setVisibility(VISIBLE);
                DianGuanAd item = (DianGuanAd) data;
                bigImage.setVisibility(View.GONE);
                bigImage.setImageBitmap(null);
                adLayout.setVisibility(View.VISIBLE);
                // Only the first image URL in the bundle is shown; with no URLs, the ad image
                // keeps whatever it showed before.
                if (item.bundle.bmpurlarr != null && item.bundle.bmpurlarr.length > 0) {
                    ImageLoader.getInstance().displayImage(item.bundle.bmpurlarr[0], adImage);
                }
                String descText = item.bundle.img_extra_desc;
                boolean showTitle = true;
                // Text falls back from description to extra title to title. The title line is
                // shown only when a description exists; for example, an empty description with
                // extra title "X" shows "X" and hides the title line.
                if (TextUtils.isEmpty(descText)) {
                    descText = item.bundle.img_extra_title;
                    showTitle = false;
                }
                if (TextUtils.isEmpty(descText)) {
                    descText = item.bundle.title;
                    showTitle = false;
                }
                this.adTitle.setText(showTitle ? item.bundle.title : "");
                this.adTitle.setVisibility(showTitle ? View.VISIBLE : View.GONE);
                this.adDesc.setText(descText);
            }
        }

        View getView() {
            return rootView;
        }

        String getAdId() {
            return adId;
        }

        /**
         * Banner pages log event 2037 on every call, since only the ad branch sets reported. Ad
         * pages report their show once per bind, through the SDK's own exposure call and the
         * tracker.
         */
        void reportExposure() {
            if (data == null) return;
            if (data instanceof BoardBanner) {
                if (!reported) {
                    BoardBanner item = (BoardBanner) data;
                    StatisticsManager.getInstance().logEvent(String.valueOf(item.getId()), "2037", "",
                            item.getBoardName() + " 图片" + (item.getIndex() + 1));
                }
            } else {
                if (TextUtils.isEmpty(adId) || advert == null || reported) return;
                if (data instanceof AdvertData) {

                } else if (data instanceof NativeADDataRef) {
                    ((NativeADDataRef) data).onExposured(rootView);
                } else if (data instanceof TtApiAd) {
                    TtApiAds.reportUrls(((TtApiAd) data).getImpressionUrls());
                } else if (data instanceof DianGuanAd) {
                    ((DianGuanAd) data).adRequest.onShowedReport();
                }
                AdTracker.reportShow(null, adId, advert);
                // Showing an ad also queues its slot report after the ad's carousel time.
                scheduleReport(advert);
                reported = true;
            }
        }
    }

    /**
     * Shared placeholder bitmap. It is built lazily by bind and recycled by destroy.
     */
    private Bitmap placeholderBitmap;

    private Bitmap createPlaceholder() {
        // The light-gray base is the size of the page, with the default icon centered; integer
        // division rounds the offsets down.
        Bitmap bitmap = Bitmap.createBitmap(carouselWidth, carouselHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(getResources().getColor(R.color.light_gray));
        Bitmap iconBit = BitmapFactory.decodeResource(getResources(), R.drawable
                .icon_default_big);
        canvas.drawBitmap(iconBit, (carouselWidth - iconBit.getWidth()) / 2, (carouselHeight -
                iconBit.getHeight()) / 2, null);
        recycleBitmap(iconBit);
        // The square base is passed through roundCorners, so the placeholder has the same rounded
        // shape as the loaded images.
        return roundCorners(bitmap);
    }

    private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Loads that finish after reset or destroy are ignored.
            if (items == null || items.isEmpty()) return;
            if (TextUtils.isEmpty(imageUri) || loadedImage == null || loadedImage.isRecycled())
                return;
            // Only a page that is still in the pager and still tagged with this URL is updated; if
            // none is found, the image is not cached either.
            ImageView iv = (ImageView) viewPager.findViewWithTag(imageUri);
            if (iv != null) {
                Bitmap bitmap = roundCorners(loadedImage);
                // The rounded copy is what gets cached, so later binds of the same URL skip both
                // the load and the rounding.
                bitmapCache.put(imageUri, bitmap);
                iv.setImageBitmap(bitmap);
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    /**
     * Safe to call with null or with a bitmap that has already been recycled.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Always returns a new ARGB_8888 bitmap of page size, whatever the size of the input; the
     * input is scaled to fit without keeping its aspect ratio.
     */
    private Bitmap roundCorners(Bitmap loadedImage) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        Bitmap bitmap = Bitmap.createBitmap(carouselWidth, carouselHeight, Bitmap.Config
                .ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        RectF rectF = new RectF(0, 0, carouselWidth, carouselHeight);
        float rx = 8;
        float ry = 8;
        // Draws the opaque rounded rectangle (8 px radius) that serves as the mask.
        canvas.drawRoundRect(rectF, rx, ry, paint);
        Bitmap newBitmap = Bitmap.createScaledBitmap(loadedImage, carouselWidth, carouselHeight,
                false);
        // SRC_IN keeps the source pixels only where the mask is opaque, which cuts the image to
        // the rounded corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(newBitmap, 0, 0, paint);
        // The scaled copy is freed once it has been drawn into the result.
        recycleBitmap(newBitmap);
        return bitmap;
    }
}
