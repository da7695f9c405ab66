/*
 * Shows a pull-to-refresh grid of content boards for channel 0 and wires it to an IndexPresenter,
 * which fills the shared BoardAdapter and reports back through presenterCallback. The scroll
 * listener loads the next board when the list comes to rest on its last item, and it turns
 * pull-to-refresh on or off based on the list's scroll position. The refresh control's enabled
 * state is also set by the app bar offset, the load-more state and each data callback, so all four
 * must agree. Banner and floating ad views, together with the adapter, are paused and resumed as
 * the fragment's visibility changes.
 */
package com.ixneren.reader.index.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.ads.listener.AdLoadCallback;
import com.ixneren.ads.view.AdvtisementBannerView;
import com.ixneren.ads.view.AdvtisementFloatView;
import com.ixneren.ads.view.AdvtisementPlaqueView;
import com.ixneren.reader.index.BoardHelper;
import com.ixneren.reader.index.IndexPresenter;
import com.ixneren.reader.index.adapter.BoardAdapter;
import com.ixneren.reader.index.entity.IndexEntity;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.readerapi.utils.AppUtils;
import com.mianfeia.book.R;

public class CompetitiveFragment extends BaseMainPageFragment implements View.OnClickListener {
    private Handler uiHandler;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView listView;
    private BoardHelper.BoardItemDecoration itemDecoration;
    private BoardAdapter adapter;
    private EmptyView emptyView;
    private GridLayoutManager layoutManager;
    private AdvtisementPlaqueView plaqueAdView;
    private AdvtisementBannerView bannerAdView;
    private AdvtisementFloatView floatAdView;
    private IndexPresenter presenter;
    /**
     * Last offset passed to onTabOffsetChanged; 0 or more means the app bar is fully expanded, and
     * onDataLoaded reads it before re-enabling refresh.
     */
    private int appBarOffset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (uiHandler == null) {
            // Handler on the main looper; the shown code only clears its pending messages in
            // onDestroy.
            uiHandler = new Handler(Looper.getMainLooper());
        }
        plaqueAdView = (AdvtisementPlaqueView) findView(R.id.ad_plaque_view);
        bannerAdView = (AdvtisementBannerView) findView(R.id.ll_adview);
        // Uses the same key as the adapter, so both ads and boards are tied to this page.
        bannerAdView.setPageId(getCacheKey());
        bannerAdView.setAdViewListener(new AdLoadCallback() {
            @Override
            public boolean canShow() {
                // Ads may show only while this fragment is not hidden.
                return !isHidden();
            }

            @Override
            public void onAdShow() {
            }

            @Override
            public void onAdClose() {
            }
        });
        floatAdView = (AdvtisementFloatView) findView(R.id.ad_float_view);
        floatAdView.setAdViewListener(new AdLoadCallback() {
            @Override
            public boolean canShow() {
                return !isHidden();
            }

            @Override
            public void onAdShow() {
            }

            @Override
            public void onAdClose() {
            }
        });
        return v;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tab_content_competitive;
    }

    @Override
    protected String getCacheKey() {
        return "CompetitiveFragment";
    }

    @Override
    protected void initPage() {
        refreshLayout = (SwipeRefreshLayout) findView(R.id.tab_competitive_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                presenter.refresh();
            }
        });
        adapter = new BoardAdapter(getActivity(), new BoardAdapter.OnRefreshListener() {
            @Override
            public void onRefresh(IndexEntity boardInfo) {
                // A board's own refresh action reloads just that board by its id.
                presenter.loadBoard(boardInfo.getId());
            }
        }, BoardHelper.CHANNEL_0, getCacheKey());
        listView = (RecyclerView) findView(R.id.tab_competitive_list_view);
        // The layout manager and item decoration are both built from the adapter, so they must be
        // created after it.
        layoutManager = BoardHelper.createLayoutManager(getActivity(), adapter);
        listView.setLayoutManager(layoutManager);
        itemDecoration = BoardHelper.createItemDecoration(adapter);
        listView.addItemDecoration(itemDecoration);
        listView.setAdapter(adapter);
        listView.addOnScrollListener(scrollListener);
        emptyView = (EmptyView) findView(R.id.board_no_data_view);
        emptyView.setVisibility(View.GONE);
        emptyView.setOnClickListener(new EmptyView.EmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(EmptyView.EmptyViewType type) {
                if (presenter != null) {
                    presenter.load();
                }
            }
        });
        // The loading indicator shown here is dismissed in onDataLoaded once the first result
        // arrives.
        getFrameActivity().showLoading();
        // The refresh listener above reads this field only when it fires, so assigning the
        // presenter after registering the listeners still works.
        presenter = new IndexPresenter(BoardHelper.CHANNEL_0, presenterCallback);
        presenter.load();
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // Updated in onScrolled and read when scrolling stops, because onScrollStateChanged has no
        // positions of its own.
        private int lastVisiblePos;
        private int firstVisiblePos;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Loads more only when scrolling has stopped, no refresh is running, and the last
            // completely visible item is the final one. For example, with 20 items the last
            // visible index must be 19.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && !refreshLayout.isRefreshing()
                    && lastVisiblePos == adapter.getItemCount() - 1 && adapter.canLoadMore()) {
                IndexEntity boardEntity = adapter.getLastBoardInfo();
                if (boardEntity != null) {
                    // Pull-to-refresh is disabled while the next board loads; onTabOffsetChanged
                    // will not re-enable it while the adapter reports loading more.
                    refreshLayout.setEnabled(false);
                    adapter.showLoadingMore();
                    presenter.loadNext(boardEntity);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            lastVisiblePos = layoutManager.findLastCompletelyVisibleItemPosition();
            firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
            View firstItem = null;
            int firstItemTop = 0;
            // With no children, firstItemTop stays 0, so an empty list still allows refresh when
            // position 0 counts as first.
            if (recyclerView != null && recyclerView.getChildCount() != 0) {
                firstItem = recyclerView.getChildAt(0);
                firstItemTop = firstItem.getTop();
            }
            // Refresh is allowed only when item 0 is the first visible item and its top is not
            // clipped. A top of -12, for example, disables it.
            refreshLayout.setEnabled(firstItemTop >= 0 && firstVisiblePos == 0);
        }
    };
    private IndexPresenter.PresenterCallback presenterCallback = new IndexPresenter.PresenterCallback() {
        @Override
        public BoardAdapter getAdapter() {
            return adapter;
        }

        @Override
        public void onDataLoaded(boolean topBoard) {
            // The callback can arrive after the activity has started finishing, so the UI is left
            // untouched in that case.
            if (getActivity() == null || getActivity().isFinishing()) return;
            if (getFrameActivity() != null) getFrameActivity().dismissLoading();
            if (adapter != null) {
                refreshLayout.setRefreshing(false);
                // Refresh is turned back on only when the app bar is fully expanded, matching the
                // rule in onTabOffsetChanged.
                if (appBarOffset >= 0) {
                    refreshLayout.setEnabled(true);
                }
                if (adapter.getItemCount() == 0) {
                    // An empty result shows "no data" when the network is up, and the offline view
                    // otherwise.
                    if (AppUtils.isNetworkAvailable()) {
                        emptyView.show(EmptyView.EmptyViewType.NO_DATA, -1, getString(R.string.txt_board_no_data), "");
                    } else {
                        emptyView.show(EmptyView.EmptyViewType.NO_NET);
                    }
                } else {
                    emptyView.setVisibility(View.GONE);
                    // When topBoard is false, the app bar is expanded and the list jumps back to
                    // its first item.
                    if (!topBoard) {
                        CompetitiveFragment.this.appBarLayout.setExpanded(true, true);
                        layoutManager.scrollToPosition(0);
                    }
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.pause();
        }
        if (floatAdView != null) floatAdView.pauseView();
        if (bannerAdView != null) bannerAdView.pauseView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            if (adapter != null) {
                adapter.resume();
            }
            if (floatAdView != null) floatAdView.resumeView();
            if (bannerAdView != null) bannerAdView.resumeView();
        }
    }

    @Override
    public void reload() {

    }


    @Override
    protected void onTabOffsetChanged(AppBarLayout layout, int offset) {
        // Stored so that onDataLoaded can apply the same expanded-bar rule later.
        appBarOffset = offset;
        if (offset >= 0) {
            // Leaves refresh disabled while a load-more started by the scroll listener is still in
            // progress.
            if (!adapter.isLoadingMore()) {
                refreshLayout.setEnabled(true);
            }
        } else {
            refreshLayout.setEnabled(false);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            if (bannerAdView != null) bannerAdView.pauseView();
            if (floatAdView != null) floatAdView.pauseView();
            if (adapter != null) {
                adapter.pause();
            }
        } else {
            if (bannerAdView != null) bannerAdView.resumeView();
            if (floatAdView != null) floatAdView.resumeView();
            if (adapter != null) {
                adapter.resume();
            }
            // The data is reloaded each time the fragment becomes visible again.
            presenter.load();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.release();
        // The empty view's click handler checks for this null before calling load.
        presenter = null;
        listView.removeOnScrollListener(scrollListener);
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
        if (itemDecoration != null) {
            itemDecoration.release();
            itemDecoration = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uiHandler != null) {
            // A null token removes every pending callback and message on this handler.
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onClick(View v) {

    }

    // True unless the whole list is already visible inside the list view.
    @Override
    public boolean canScrollDown() {
        // An empty list cannot scroll, so this returns false.
        if (adapter.getItemCount() == 0) return false;
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        // If the first visible item is not 0, or the last visible item is not the final one, some
        // items are off-screen. With 10 items, only a visible range of 0..9 falls through to the
        // pixel checks.
        boolean scrollable = first > 0 || last != adapter.getItemCount() - 1;
        if (scrollable) return true;
        int[] location = new int[2];
        View child = layoutManager.findViewByPosition(first);
        // Screen coordinates are compared because the first item may be partly clipped above the
        // list's top edge.
        child.getLocationOnScreen(location);
        int firstTop = location[1];
        listView.getLocationOnScreen(location);
        int listTop = location[1];
        scrollable = firstTop < listTop;
        if (scrollable) return true;
        child = layoutManager.findViewByPosition(last);
        child.getLocationOnScreen(location);
        // Bottom edge of the last item. For example, with listTop 200 and a list height of 1000,
        // an item bottom of 1210 exceeds 1200, so the list can scroll.
        int lastHeight = location[1] + child.getHeight();
        return lastHeight > listTop + listView.getHeight();
    }
}
