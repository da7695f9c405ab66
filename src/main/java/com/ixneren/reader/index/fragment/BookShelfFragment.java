/*
 * Shows the user's book shelf as a three-column grid with pull-to-refresh, a select mode for
 * deleting or moving books, and several ad views. ShelfBookManager owns the book data: this
 * fragment asks it to load, add, delete or move books, and it calls back into refreshShelfData,
 * which hands the new list to the adapter. Other parts of the app reach the fragment through
 * messages that MessageCenter forwards to ShelfMessageHandler; most of these end in another
 * loadBooks call. A pull-to-refresh or onCreate fetches recommended books, stores them in a
 * dedicated recommend group, and adds only those not already on the shelf. The ad views, the
 * banner timer and the marquee run only while the fragment is both resumed and not hidden.
 */
package com.ixneren.reader.index.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;

import com.ak.android.engine.nav.NativeAd;
import com.ixneren.ads.AdvertisementService;
import com.ixneren.ads.listener.AdLoadCallback;
import com.ixneren.ads.ayang.AyangInfoBean;
import com.ixneren.ads.ayang.AyangAdManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.feed.AdClickHandler;
import com.ixneren.ads.feed.AdTracker;
import com.ixneren.ads.view.AdvtisementBannerView;
import com.ixneren.ads.view.AdvtisementFloatView;
import com.ixneren.ads.view.AdvtisementMarqueeLayout;
import com.ixneren.ads.view.AdvertTimerController;
import com.ixneren.push.getui.PushManager;
import com.ixneren.reader.search.SearchActivity;
import com.ixneren.reader.ui.dialog.DeleteShelfBookDialog;
import com.ixneren.reader.ui.dialog.MoveShelfBookDialog;
import com.ixneren.reader.ui.dialog.ShelfDialogListener;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.RecommendManager;
import com.ixneren.reader.ui.util.ShelfBookManager;
import com.ixneren.reader.ui.util.ShelfHelper;
import com.ixneren.reader.ui.util.StatisticsManager;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.ShelfBookAdapter;
import com.ixneren.reader.ui.view.ShelfFloatMenuWidget;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.ixneren.reader.util.BitmapUtil;
import com.ixneren.reader.util.BookDownloadHelper;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.content.ChapterDownloadManager;
import com.ixneren.readerapi.db.CacheDatabase;
import com.ixneren.readerapi.db.ShelfBookDao;
import com.ixneren.readerapi.db.ShelfBookGroupDao;
import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.RecommendBookBean;
import com.ixneren.readerapi.entity.ShelfBook;
import com.ixneren.readerapi.entity.ShelfBookGroup;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.RecommendRequest;
import com.ixneren.readerapi.network.request.ResponseCallback;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.DataCache;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the click target for the title bar, the listener for the delete and move dialogs, and
 * the data callback for ShelfBookManager, so all three feed their results back into the same
 * shelfBooks list and adapter.
 */
public class BookShelfFragment extends BaseMainPageFragment implements View.OnClickListener, ShelfDialogListener, ShelfBookManager.ShelfBookCallback {

    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private ShelfBookAdapter shelfAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Created in initPage and destroyed in onDestroyView, so every use checks it for null.
     */
    private AdvertTimerController bannerManager;

    /**
     * Created once in onCreate and registered with MessageCenter there; onDestroy unregisters it
     * and clears its queue before nulling it.
     */
    private ShelfMessageHandler handler;

    private ShelfFloatMenuWidget floatMenu;

    private BookDownloadHelper downloadHelper;
    private ShelfBookManager shelfBookManager;
    private DataCache objectStore;

    /**
     * Top-level shelf entries, which may be single books or groups; it is replaced wholesale by
     * refreshShelfData and set to null in onDestroy, which makes later callbacks return early.
     */
    private List<IBook> shelfBooks = new ArrayList<>();
    /**
     * A snapshot copy of shelfBooks, refilled in onResume and given to the adapter; edits to
     * shelfBooks reach the screen only after refreshShelfData passes that list to the adapter
     * again.
     */
    private List<IBook> displayBooks = new ArrayList<>();

    private AdvtisementFloatView floatAdView;
    private AdvtisementBannerView bannerAdView;

    /**
     * Read by the title bar handlers, the scroll listener and the offset callback to decide what
     * clicks do and whether pull-to-refresh may start.
     */
    private boolean inSelectMode;
    /**
     * Toggles the right title button between select-all and unselect-all; it is recomputed on
     * entering select mode and reset on leaving it.
     */
    private boolean allSelected;

    /**
     * Remembered even in select mode, where the tips dot stays hidden, so leaving select mode can
     * restore the dot.
     */
    private boolean hasTips = false;

    private AdvtisementMarqueeLayout marqueeLayout;
    /**
     * Last vertical offset of the app bar; 0 means fully expanded, and pull-to-refresh is allowed
     * only while it is 0 or above.
     */
    private int appBarOffset = 0;

    @Override
    public void onSearchChanged(String query) {
    }

    @Override
    public void reload() {
    }

    /**
     * Forwards to StatisticsManager with param as the first argument and the event code and code
     * after it, an order that differs from this method's own parameter list.
     */
    private void logEvent(String eventCode, String code, String param) {
        StatisticsManager.getInstance().logEvent(param, eventCode, code);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Creates the drop-down menu on first use and then shows or dismisses it. The overlay is
     * toggled once when the menu opens and once more from the dismiss listener, so each show is
     * paired with one toggle back.
     */
    private void toggleFloatMenu() {
        if (floatMenu != null && floatMenu.isShowing()) {
            floatMenu.dismiss();
        } else {
            if (floatMenu == null) {
                floatMenu = new ShelfFloatMenuWidget(getActivity());
                floatMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        getFrameActivity().toggleOverlay();
                    }
                });
            }
            if (!floatMenu.isShowing()) {
                getFrameActivity().toggleOverlay();
                floatMenu.refreshMenu();
                // Right-aligns the menu under the title bar with a 15dp margin; for example, a
                // 1080px bar, a 400px menu and 15dp = 45px at density 3 give an x offset of 635.
                floatMenu.showAsDropDown(titleBarView, titleBarView.getWidth() - floatMenu.getWidth() - AppUtils.dip2px(15), 0);
            }
        }
    }

    /**
     * Switches the grid, the title bar and the float ad between normal and select mode; it calls
     * shelfAdapter, swipeRefreshLayout and floatAdView directly, so it is only safe after initPage
     * has created them.
     */
    public void setSelectMode(boolean inMode) {
        inSelectMode = inMode;
        shelfAdapter.setSelectMode(inMode);
        // Refresh is blocked while selecting, and also while the app bar is collapsed, matching
        // the rule used in onTabOffsetChanged and the scroll listener.
        swipeRefreshLayout.setEnabled(!inMode && appBarOffset >= 0);
        floatAdView.setVisibility(inMode ? View.GONE : View.VISIBLE);
        if (inMode) {
            titleBarView.setLeftText(R.string.do_set_done);
            // Recomputed from the current entries so that entering select mode with everything
            // already selected offers unselect-all right away.
            allSelected = ShelfHelper.isAllSelected(shelfBooks);
            titleBarView.setRightText(allSelected ? R.string.do_set_un_all : R.string.do_set_all);
            titleBarView.setRight2Visibility(View.GONE);
            titleBarView.hideTipsDot();
        } else {
            allSelected = false;
            // Called after inSelectMode is already false, because the override below skips the
            // header update while in select mode.
            updateUserHeader();
            titleBarView.setRight2Visibility(View.VISIBLE);
            titleBarView.setRightDrawable(R.drawable.icon_shelf_more_nor);
            if (hasTips) {
                titleBarView.showTipsDot();
            } else {
                titleBarView.hideTipsDot();
            }
        }
    }

    /**
     * Runs as the ShelfBookManager callback after a load or change. The books are fetched before
     * the second guard, and the method returns without updating when the fragment is finishing,
     * the adapter is gone or shelfBooks has been nulled by onDestroy. When a group panel is open
     * it is told to refresh too.
     */
    @Override
    public void refreshShelfData() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        List<IBook> books = shelfBookManager.getBooks();
        if (getFrameActivity() == null || getFrameActivity().isFinishing() || shelfAdapter == null || shelfBooks == null) {
            return;
        }
        shelfBooks = books;
        shelfAdapter.setBooks(shelfBooks);
        if (getFrameActivity().isGroupShow()) {
            getFrameActivity().notifyGroup();
        }
    }

    /**
     * Sets up the data side before any view exists: the data cache, the shared ShelfBookManager
     * with this fragment as its callback, the message handler, a recommend request and the
     * download helper.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(this, ">>>>>>>>>>onCreate");
        objectStore = DataCache.get(getActivity());
        // The callback is attached only when the manager field is empty, which is also the state
        // the message handler repairs for codes 514, 1031 and 1032.
        if (shelfBookManager == null) {
            shelfBookManager = ShelfBookManager.getInstance();
            shelfBookManager.setCallback(this);
        }
        shelfBookManager.loadBooks(false);
        if (handler == null) {
            handler = new ShelfMessageHandler(this);
        }
        requestRecommendBooks();
        // Registering here lets messages sent from anywhere through MessageCenter reach
        // ShelfMessageHandler until onDestroy removes it.
        MessageCenter.addHandler(handler);
        downloadHelper = new BookDownloadHelper(getActivity(), shelfBookManager, this);
        PushManager.init();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tab_content_book_shelf;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posts message code 1282 through MessageCenter with a 200 ms delay instead of handling it
        // directly in this method.
        MessageCenter.sendMessageDelayed(Message.obtain(null, 1282), 200L);
        // Gives the adapter a fresh copy of the current entries on each resume; with an empty or
        // null shelf the adapter keeps what it had.
        if (shelfBooks != null && !shelfBooks.isEmpty()) {
            displayBooks.clear();
            displayBooks.addAll(shelfBooks);
            shelfAdapter.setBooks(displayBooks);
        }
        // A fragment can resume while hidden behind another tab; ads and the marquee start only
        // when it is visible, and onHiddenChanged starts them later otherwise.
        if (!isHidden()) {
            if (floatAdView != null) {
                floatAdView.resumeView();
            }
            if (bannerAdView != null) {
                bannerAdView.resumeView();
            }
            if (bannerManager != null) {
                bannerManager.resume();
            }
            if (marqueeLayout != null) {
                marqueeLayout.startScroll();
            }
            if (shelfAdapter != null) {
                shelfAdapter.setExposureEnabled(true);
            }
        }
    }

    /**
     * Unlike onResume, pauses every ad view without checking isHidden, since pausing a view that
     * is already stopped leaves it stopped.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (floatAdView != null) {
            floatAdView.pauseView();
        }
        if (bannerAdView != null) {
            bannerAdView.pauseView();
        }
        if (bannerManager != null) {
            bannerManager.pause();
        }
        if (marqueeLayout != null) {
            marqueeLayout.stopScroll();
        }
        if (shelfAdapter != null) {
            shelfAdapter.setExposureEnabled(false);
        }
    }

    @Override
    protected boolean useTitleBarHelper() {
        return false;
    }

    @Override
    protected String getCacheKey() {
        return "BookShelfFragment";
    }

    /**
     * Destroys the banner timer together with the views it drives, before the base class tears
     * down the view.
     */
    @Override
    public void onDestroyView() {
        if (bannerManager != null) {
            bannerManager.destroy();
            bannerManager = null;
        }
        super.onDestroyView();
    }

    /**
     * Unregisters the handler first and drops all pending messages, so no queued message can run
     * against the fields cleared below. The handler is created in onCreate, so it is expected to
     * be non-null here.
     */
    @Override
    public void onDestroy() {
        MessageCenter.removeHandler(handler);
        handler.removeCallbacksAndMessages(null);
        handler = null;
        Logger.log(this, "onDestroy");
        if (shelfBookManager != null) {
            shelfBookManager.release();
            shelfBookManager = null;
        }
        if (downloadHelper != null) {
            downloadHelper.release();
            downloadHelper = null;
        }
        if (floatMenu != null) {
            floatMenu.setOnDismissListener(null);
            floatMenu = null;
        }
        if (shelfAdapter != null) {
            shelfAdapter.clear();
            shelfAdapter = null;
        }
        // Nulling both lists makes refreshShelfData and onResume skip their updates if they are
        // reached after this point.
        shelfBooks = null;
        displayBooks = null;
        super.onDestroy();
    }

    @Override
    protected void onTabOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        this.appBarOffset = verticalOffset;
        if (verticalOffset >= 0 && !inSelectMode) {
            swipeRefreshLayout.setEnabled(true);
        } else {
            swipeRefreshLayout.setEnabled(false);
        }
    }

    /**
     * Builds the views in order: grid first, so shelfAdapter exists before setSelectMode or
     * handler messages use it, then the banner timer, title bar actions, tips dot and the two ad
     * views.
     */
    @Override
    protected void initPage() {
        Logger.log(this, "BookshelfFragment initview  method >>>>>>>>>>>>>>>>");
        initRecyclerView();
        bannerManager = new AdvertTimerController(getActivity());
        marqueeLayout = (AdvtisementMarqueeLayout) findView(R.id.v_notice);
        titleBarView.setOnClickListener(this);
        titleBarView.setRightDrawable(R.drawable.icon_shelf_more_nor);
        titleBarView.setRight2Drawable(R.drawable.shelf_search_icon);
        titleBarView.setOnTitleBarClickListener(new TitleBarView.OnTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                if (inSelectMode) {
                    logEvent("2001", "1-78", "");
                    getFrameActivity().endSelectOperate();
                } else {
                    getFrameActivity().closeOrOpenLeftView();
                }
            }

            @Override
            public void onRightClick(int position) {
                // Position 0 is the right button (select-all toggle in select mode, drop-down menu
                // otherwise); any other position opens the search screen.
                if (position == 0) {
                    if (inSelectMode) {
                        logEvent("2001", "1-79", "");
                        if (!allSelected) {
                                // Flattens the shelf into single books, expanding each group
                                // except the recommend group, so select-all never marks
                                // recommended books.
                                List<ShelfBook> selectBooks = new ArrayList<>();
                                for (IBook book : shelfBooks) {
                                    if (book instanceof ShelfBook) {
                                        selectBooks.add((ShelfBook) book);
                                    } else if (book instanceof ShelfBookGroup) {
                                        ShelfBookGroup bookGroup = (ShelfBookGroup) book;
                                        if (!GlobalConstants.RECOMMEND_GROUP_ID.equals(bookGroup.getGroupId())) {
                                            selectBooks.addAll(bookGroup.getBooks());
                                        }
                                    }
                                }
                                ShelfHelper.selectAll(selectBooks);
                                getFrameActivity().doSelectAll();
                        } else {
                            getFrameActivity().doCancelSelectAll();
                        }
                    } else {
                        toggleFloatMenu();
                        logEvent("2001", "1-73", "");
                    }
                } else {
                    getContext().startActivity(SearchActivity.createIntent(getContext()));
                    StatisticsManager.getInstance().logEvent("2001", "1-67");
                }
            }
        });
        setHasTips(getFrameActivity().isHasTips());
        floatAdView = (AdvtisementFloatView) findView(R.id.ad_float_view);
        floatAdView.setAdViewListener(new AdLoadCallback() {
            @Override
            public void onAdShow() {
            }

            @Override
            public void onAdClose() {
            }

            // Ads are shown only while this fragment is not hidden.
            @Override
            public boolean canShow() {
                return !isHidden();
            }

        });
        bannerAdView = (AdvtisementBannerView) findView(R.id.ll_adview);
        bannerAdView.setPageId(getCacheKey());
        bannerAdView.setAdViewListener(new AdLoadCallback() {
            @Override
            public void onAdShow() {
            }

            @Override
            public void onAdClose() {
            }

            @Override
            public boolean canShow() {
                return !isHidden();
            }

        });
    }

    /**
     * Skipped in select mode because the left title slot then shows the done label, which the
     * header would overwrite.
     */
    @Override
    public void updateUserHeader() {
        if (!inSelectMode) {
            super.updateUserHeader();
        }
    }

    /**
     * Mirrors onResume and onPause for tab switches, which change visibility without pausing the
     * fragment.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            if (bannerAdView != null) {
                bannerAdView.pauseView();
            }
            if (floatAdView != null) {
                floatAdView.pauseView();
            }
            if (bannerManager != null) {
                bannerManager.pause();
            }
            if (marqueeLayout != null) {
                marqueeLayout.stopScroll();
            }
        } else {
            if (bannerAdView != null) {
                bannerAdView.resumeView();
            }
            if (floatAdView != null) {
                floatAdView.resumeView();
            }
            if (bannerManager != null) {
                bannerManager.resume();
            }
            if (marqueeLayout != null) {
                marqueeLayout.startScroll();
            }
        }
        if (shelfAdapter != null) {
            // Exposure tracking in the adapter follows visibility on both branches.
            shelfAdapter.setExposureEnabled(!hidden);
        }
    }

    /**
     * Static with a weak reference, so pending messages in the queue do not keep a destroyed
     * fragment alive; every branch reads the fragment again and returns if it has been collected.
     */
    private static class ShelfMessageHandler extends Handler {

        WeakReference<BookShelfFragment> fragmentRef;

        public ShelfMessageHandler(BookShelfFragment fragment) {
            fragmentRef = new WeakReference<BookShelfFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragmentRef == null)
                return;
            if (fragmentRef.get() == null)
                return;

            BookShelfFragment fragment = fragmentRef.get();
            // Moves the book in msg.obj to the front of the shelf. Removing it first keeps it from
            // appearing twice, and a full reload follows anyway to bring the list back in line
            // with the manager.
            if (msg.what == 1283) {
                try {
                    if (msg.obj != null) {
                        fragment.shelfBooks.remove(msg.obj);
                        fragment.shelfBooks.add(0, (ShelfBook)msg.obj);
                        fragment.shelfAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fragment.shelfBookManager.loadBooks(false);
            } else if (msg.what == 518) {
                // Deletes the selected books with onlyRemote set to false.
                fragment.removeSelectedBooks(false);
            } else if (msg.what == 519) {
                // arg1 == 1 asks for the recommend group's cached cover to be cleared before
                // reloading, so the cover is rebuilt from the new group contents.
                if (msg.arg1 == 1) {
                    BitmapUtil.clearGroupCover(GlobalConstants.RECOMMEND_GROUP_ID);
                }
                fragment.shelfBookManager.loadBooks(false);
            } else if (msg.what == 514) {
                // Gets the shared manager again if the field was cleared, then reloads.
                if (fragment.shelfBookManager == null) {
                    fragment.shelfBookManager = ShelfBookManager.getInstance();
                    fragment.shelfBookManager.setCallback(fragment);
                }
                fragment.shelfBookManager.loadBooks(false);
            } else if (msg.what == 520) {
                if (null == msg.obj) {
                    return;
                }
                // Clears the cover of the group that the changed book belongs to, because a group
                // cover depends on its books; a book with no group id skips this step.
                if (msg.obj instanceof ShelfBook) {
                    String groupId = ((ShelfBook) msg.obj).getGroupId();
                    if (!TextUtils.isEmpty(groupId)) {
                        BitmapUtil.clearGroupCover(groupId);
                    }
                }
                fragment.shelfBookManager.loadBooks(false);
            } else if (msg.what == ChapterDownloadManager.MSG_DOWNLOAD_START) {
                ToastUtil.show(R.string.txt_start_down);
                try {
                    fragment.shelfAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == ChapterDownloadManager.MSG_DOWNLOAD_FINISH) {
                ToastUtil.show(R.string.txt_finish_down);
                try {
                    fragment.shelfAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // For this message obj carries a book id, not a book. The lookup builds a probe
                // book with only that id and relies on ShelfBook.equals through contains and
                // indexOf, and it searches top-level entries only, so a book inside a group gets
                // no named toast.
                String bookId = (String) msg.obj;
                ShelfBook temp = new ShelfBook();
                temp.setBookId(bookId);
                if (fragment.shelfBooks.contains(temp)) {
                    ShelfBook realBook = ((ShelfBook) fragment.shelfBooks.get(fragment.shelfBooks.indexOf(temp)));
                    String bookName = realBook.getBookName();
                    ToastUtil.show(GlobalApp.getInstance().getString(R.string.txt_finish_down_string, bookName));
                }
            } else if (msg.what == ChapterDownloadManager.MSG_DOWNLOAD_PROGRESS) {
                try {
                    fragment.shelfAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == 1031) {
                if (fragment.shelfBookManager == null) {
                    fragment.shelfBookManager = ShelfBookManager.getInstance();
                    fragment.shelfBookManager.setCallback(fragment);
                }
                // Hands the ad object from msg.obj to the manager, which places it among the shelf
                // items; 1032 removes it again.
                fragment.shelfBookManager.setShelfAd(msg.obj);
            } else if (msg.what == 1032) {
                if (fragment.shelfBookManager == null) {
                    fragment.shelfBookManager = ShelfBookManager.getInstance();
                    fragment.shelfBookManager.setCallback(fragment);
                }
                fragment.shelfBookManager.clearShelfAd();
            } else if (msg.what == ChapterDownloadManager.MSG_BOOK_UPDATED) {
                if (null != msg.obj) {
                    fragment.shelfBookManager.updateBook((ShelfBook)msg.obj);
                }
            }
        }

    }

    /**
     * Sets up pull-to-refresh and the three-column grid. The adapter starts with the shelfBooks
     * list, which may still be empty until the first load finishes.
     */
    private void initRecyclerView() {
        swipeRefreshLayout = (SwipeRefreshLayout) findView(R.id.content_grid_view_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                logEvent("2012", "1-1", "");
                // Offline, the spinner is stopped at once because no request will finish to stop
                // it; online, the recommend cache is cleared first so the request fetches new
                // data.
                if (AppUtils.isNetworkAvailable()) {
                    RecommendManager.getInstance().clearCache();
                    requestRecommendBooks();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        recyclerView = (RecyclerView) findView(R.id.content_grid_view);
        gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        shelfAdapter = new ShelfBookAdapter(getActivity(), shelfBooks);
        recyclerView.setAdapter(shelfAdapter);
        shelfAdapter.notifyDataSetChanged();
        // The listener decides whether pull-to-refresh may start on each scroll.
        recyclerView.setOnScrollListener(scrollListener);
    }

    /**
     * Takes the selection from ShelfHelper instead of the adapter; an empty selection makes no
     * manager call.
     */
    private void removeSelectedBooks(boolean onlyRemote) {
        List<ShelfBook> selectBooks = ShelfHelper.getSelectedBooks();
        if (!selectBooks.isEmpty()) {
            shelfBookManager.deleteBooks(selectBooks, onlyRemote);
        }
    }

    /**
     * Needs writable external storage; the helper is created again if it was released, since
     * onDestroy sets it to null.
     */
    public void downloadBook(ShelfBook book) {
        if (AppUtils.isSdCardWritable()) {
            if (downloadHelper == null) {
                downloadHelper = new BookDownloadHelper(getActivity(), shelfBookManager, this);
            }
            downloadHelper.download(book);
        } else {
            ToastUtil.show(R.string.txt_not_get_SDCard);
        }
    }

    /**
     * Dispatches by SDK id. GDT and JUXIAO clicks fire only when the extra has the matching SDK
     * type. Every path reports the click to AdTracker (an own ad's through AdClickHandler, within
     * its click limit) and schedules the banner timeout.
     */
    public void handleAdClick(AdvertData ad) {
        if (ad != null) {
            boolean ownAd = false;
            if ("GDT".equals(ad.getSdkId())) {
                if (ad.getExtra() != null && ad.getExtra() instanceof NativeADDataRef) {
                    ((NativeADDataRef) ad.getExtra()).onClicked(rootView);
                }
            } else if ("JUXIAO".equals(ad.getSdkId())) {
                if (ad.getExtra() != null && ad.getExtra() instanceof NativeAd) {
                    ((NativeAd) ad.getExtra()).onAdClick(getActivity(), rootView);
                }
            } else if ("AYANG".equals(ad.getSdkId())) {
                if (ad.getExtra() != null && ad.getExtra() instanceof AyangInfoBean) {

                    AyangInfoBean bean = ((AyangInfoBean) ad.getExtra());

                    AyangAdManager ayangAdManager = new AyangAdManager();
                    ayangAdManager.reportClick(bean,null);

                    // interactionType selects the action: DOWNLOAD sends the URL to
                    // AdvertisementService, SURFING opens it in a browser, and OPTIONAL opens it
                    // after filling the placeholder. An empty click URL does nothing beyond the
                    // click report above.
                    String interactionType = bean.getInteractionType();
                    String completedClickUrl = bean.getClickUrl();
                    //下载
                    if (interactionType.equals("DOWNLOAD") && !TextUtils.isEmpty(completedClickUrl)) {
                        Intent intent = new Intent(getActivity(), AdvertisementService.class);
                        intent.putExtra("Down_App_Action", completedClickUrl);
                        getActivity().startService(intent);
                        ToastUtil.show(R.string.txt_app_downing);
                        //打开网页
                    } else if (interactionType.equals("SURFING") && !TextUtils.isEmpty(completedClickUrl)) {
                        Uri uri = Uri.parse(completedClickUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(intent);
                        //启动app
                    } else if (interactionType.equals("OPTIONAL") && !TextUtils.isEmpty(completedClickUrl)) {
                        // Replaces every occurrence of the placeholder with 0; for example, a URL
                        // ending in type=${ACCT_TYPE} ends in type=0.
                        String url = completedClickUrl.replace("${ACCT_TYPE}", "0");

                        Logger.debug("zxing", "newurl>>>>>>>>>====" + url);

                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(intent);
                    }
                }
            } else {
                ownAd = true;
                AdClickHandler.handleClick(getActivity(), ad, null);
            }
            // Ads from the three SDKs are reported here, while any other ad is passed to
            // AdClickHandler and not reported here.
            if (!ownAd) AdTracker.reportClick(null, ad.getAdvId(), ad);
            if (bannerManager != null) {
                // The timeout is keyed by ad.getId(), not by the advertiser id used for reporting.
                bannerManager.scheduleTimeout(ad.getId());
            }
        }
    }

    public void showDeleteDialog() {
        DeleteShelfBookDialog.newInstance(this).show(getActivity());
    }

    public void showMoveDialog() {
        MoveShelfBookDialog.newInstance(this).show(getActivity());
    }

    /**
     * Asks for recommendations only when online. The stored response's update time is sent so the
     * server can tell what the client already has; with no stored response -1 is sent.
     */
    private void requestRecommendBooks() {
        if (AppUtils.isNetworkAvailable()) {
            if (objectStore == null) {
                objectStore = DataCache.get(GlobalApp.getInstance());
            }
            RecommendBookBean bookBean = (RecommendBookBean) objectStore.getAsObject(RecommendBookBean.class.getName());
            RecommendRequest.getRecommendBooks(bookBean != null ? bookBean.getUpdatetime() : -1L, new ResponseCallback<RecommendBookBean>() {
                @Override
                public void onResponse(RecommendBookBean resp, RequestDataException e) {
                    // Stopped before any other check, so the spinner ends on errors and empty
                    // responses too.
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    if (getActivity() == null || getActivity().isFinishing() || e != null || resp == null || resp.getCode() != 0) {
                        return;
                    }
                    // The response is stored before the data check, so its update time is used by
                    // the next request even when it carries no books.
                    objectStore.put(RecommendBookBean.class.getName(), resp);
                    List<ShelfBook> books = resp.getData();
                    if (books == null || books.isEmpty()) {
                        return;
                    }
                    ShelfBookGroupDao shelfBookGroupDao = CacheDatabase.getShelfBookGroupDao();
                    // When the recommend group exists, its current books are deleted with the
                    // onlyRemote flag set before the new set is added. Otherwise the group is
                    // created with the current time and the localized recommend name, so the books
                    // added below have a group to join.
                    if (shelfBookGroupDao.hasGroup(GlobalConstants.RECOMMEND_GROUP_ID)) {
                        ShelfBookGroup bookGroup = shelfBookGroupDao.getGroup(GlobalConstants.RECOMMEND_GROUP_ID);
                        List<ShelfBook> groupBooks = bookGroup.getBooks();
                        if (groupBooks != null && !groupBooks.isEmpty()) {
                            shelfBookManager.deleteBooks(groupBooks,true);
                        }
                    } else {
                        ShelfBookGroup bookGroup = new ShelfBookGroup();
                        bookGroup.setGroupId(GlobalConstants.RECOMMEND_GROUP_ID);
                        bookGroup.setGroupCreateTime(System.currentTimeMillis());
                        bookGroup.setLastReadTime(System.currentTimeMillis());
                        bookGroup.setGroupName(GlobalApp.getInstance().getString(R.string.txt_today_recommond));
                        shelfBookGroupDao.insertGroup(bookGroup);
                    }

                    ShelfBookDao shelfBookDao = CacheDatabase.getShelfBookDao();
                    // Drops books that are already on the shelf and tags the rest with the
                    // recommend group and the current time; for example, with A, B and C returned
                    // and B already stored, only A and C are added.
                    Iterator<ShelfBook> iterator = books.iterator();
                    while (iterator.hasNext()) {
                        ShelfBook book = iterator.next();
                        if (!shelfBookDao.hasBook(book.getBookId())) {
                            book.setLastReadTime(System.currentTimeMillis());
                            book.setGroupId(GlobalConstants.RECOMMEND_GROUP_ID);
                        } else {
                            iterator.remove();
                        }
                    }
                    if (shelfBookManager != null) {
                        shelfBookManager.addBooks(books);
                    }
                }
            });
        }
    }

    @Override
    public void onDeleteConfirmed(boolean onlyRemote) {
        getFrameActivity().setGroupHide();
        removeSelectedBooks(onlyRemote);
        getFrameActivity().endSelectOperate();
    }

    @Override
    public void onDialogCancel() {
    }

    @Override
    public void onMoveToGroup(String groupId) {
        getFrameActivity().setGroupHide();
        List<ShelfBook> books = ShelfHelper.getSelectedBooks();
        shelfBookManager.moveToGroup(books, groupId);
        getFrameActivity().endSelectOperate();
    }

    /**
     * Pull-to-refresh is enabled only while item 0 is the first visible item and its top has not
     * moved above the list, outside select mode and with the app bar expanded. With no
     * children, top stays 0, but findFirstVisibleItemPosition returns -1, so refresh stays
     * disabled.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        private int firstVisible;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int top = 0;
            if (null == recyclerView || recyclerView.getChildCount() == 0) {
            } else {
                View child = recyclerView.getChildAt(0);
                top = child.getTop();
            }
            // Stored in a field but only read within this call.
            firstVisible = gridLayoutManager.findFirstVisibleItemPosition();
            // Combines the first-visible check with the same select-mode and app bar rules used
            // elsewhere.
            swipeRefreshLayout.setEnabled(top >= 0 && firstVisible == 0 && !inSelectMode && appBarOffset >= 0);
        }
    };

    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * Finds the on-screen view for a book, first in an open group panel and otherwise in the grid.
     */
    public View findBookView(IBook book) {
        View target = null;
        if (book == null || shelfAdapter == null) {
            return null;
        }
        if (getFrameActivity().isGroupShow()) {
            target = getFrameActivity().getBookItemView(book);
        }
        if (target == null) {
            int index = shelfAdapter.indexOfBook(book);
            if (index >= 0) {
                // Converts the adapter position to a child index by subtracting the first visible
                // position; for example, index 7 with position 3 first gives child 4. A book
                // outside the visible range gives an out-of-range index, for which getChildAt
                // returns null.
                target = recyclerView.getChildAt(index - gridLayoutManager.findFirstVisibleItemPosition());
            }
        }
        return target;
    }

    /**
     * Always stores the flag but changes the dot only outside select mode; setSelectMode applies
     * the stored value when selection ends.
     */
    public void setHasTips(boolean hasTips) {
        this.hasTips = hasTips;
        if (titleBarView != null && !inSelectMode) {
            if (hasTips) {
                titleBarView.showTipsDot();
            } else {
                titleBarView.hideTipsDot();
            }
        }
    }

    /**
     * Reused by canChildScrollUp for each screen-location lookup, so the check does not allocate
     * on every call.
     */
    private int[] locationBuffer = new int[2];

    // True while the grid still has content hidden above its top or below its bottom edge.
    @Override
    public boolean canChildScrollUp() {
        int firstPos = gridLayoutManager.findFirstVisibleItemPosition();
        int lastPos = gridLayoutManager.findLastVisibleItemPosition();
        // Position check first: anything before position 0 or after the last visible item means
        // hidden content. With an empty adapter both positions are -1 and itemCount - 1 is -1, so
        // this is false and findViewByPosition(-1) returns null, giving false.
        boolean scrollable = (firstPos > 0 || lastPos != shelfAdapter.getItemCount() - 1);
        boolean lastBelowBottom = false;
        if (!scrollable) {
            View firstChild = gridLayoutManager.findViewByPosition(firstPos);
            if (firstChild != null) {
                firstChild.getLocationOnScreen(locationBuffer);
                int top = locationBuffer[1];
                recyclerView.getLocationOnScreen(locationBuffer);
                int listTop = locationBuffer[1];
                // Screen y values compare the first child with the grid itself; for example, a
                // child at y 300 under a grid at y 310 is cut off at the top.
                scrollable = top < listTop;
                if (!scrollable) {
                    View lastChild = gridLayoutManager.findViewByPosition(lastPos);
                    if (lastChild != null) {
                        lastChild.getLocationOnScreen(locationBuffer);
                        // Catches a last row hanging past the grid bottom: a child at y 1500 with
                        // height 300 ends at 1800, beyond 310 + 1400 = 1710, so the grid can still
                        // scroll.
                        lastBelowBottom = locationBuffer[1] + lastChild.getHeight() > listTop + recyclerView.getHeight();
                    }
                }
            }
        }
        return scrollable || lastBelowBottom;
    }
}
