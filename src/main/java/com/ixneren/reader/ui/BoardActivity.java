/*
 * Loads one channel's board list through IndexPresenter, which fills the BoardAdapter returned by
 * getAdapter and reports back through onDataLoaded. The activity decides when to load and what
 * state to show. Loads start from four places: the first load in onCreate, pull-to-refresh, a
 * section's own refresh (loadBoard with that board's id), and reaching the list end while idle
 * (loadNext). onDataLoaded ends both the loading dialog and the refresh spinner, then picks the
 * list, the no-data view or the no-network view. Adapter pause and resume follow the activity, and
 * presenter, adapter and decoration are released in onDestroy.
 */
package com.ixneren.reader.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixneren.reader.index.BoardHelper;
import com.ixneren.reader.index.IndexPresenter;
import com.ixneren.reader.index.adapter.BoardAdapter;
import com.ixneren.reader.index.entity.IndexEntity;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.readerapi.utils.AppUtils;
import com.mianfeia.book.R;

/**
 * The board page of one channel (0..5, e.g. opened by client://channel_N): the same sections,
 * paging and text-tag refresh as the board tab, under a title bar with a back button.
 */
public class BoardActivity extends AnalyticsSupportedActivity implements IndexPresenter.PresenterCallback {
    private static final String EXTRA_CHANNEL = "channel";
    private SwipeRefreshLayout refreshLayout;
    private GridLayoutManager layoutManager;
    private BoardAdapter adapter;
    private BoardHelper.BoardItemDecoration decoration;
    private EmptyView emptyView;
    private IndexPresenter presenter;

    public static Intent createIntent(Context context, int channel) {
        Intent intent = new Intent(context, BoardActivity.class);
        intent.putExtra(EXTRA_CHANNEL, channel);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_board_layout);
        // A missing extra falls back to CHANNEL_0.
        int channel = getIntent().getIntExtra(EXTRA_CHANNEL, BoardHelper.CHANNEL_0);
        String[] names = getResources().getStringArray(R.array.board_channel_names);
        // The title index is clamped to the name array, so an out-of-range channel gets the
        // nearest name: with 6 names, channel 9 uses names[5] and -1 uses names[0]. The channel
        // itself is still passed unclamped to the adapter and presenter.
        initTitleBar(R.id.title_bar_view, names[Math.max(0, Math.min(channel, names.length - 1))]);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.board_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The listeners use presenter even though it is only created at the end of
                // onCreate; they fire on user action, after that point.
                presenter.refresh();
            }
        });
        adapter = new BoardAdapter(this, new BoardAdapter.OnRefreshListener() {
            @Override
            public void onRefresh(IndexEntity boardInfo) {
                presenter.loadBoard(boardInfo.getId());
            }
        }, channel, getPageId() + channel);
        RecyclerView listView = (RecyclerView) findViewById(R.id.board_list_view);
        layoutManager = BoardHelper.createLayoutManager(this, adapter);
        listView.setLayoutManager(layoutManager);
        decoration = BoardHelper.createItemDecoration(adapter);
        listView.addItemDecoration(decoration);
        listView.setAdapter(adapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Paging starts only when scrolling stops with the last item fully visible, no
                // pull-refresh running, the adapter allowing more, and a last board to continue
                // from. The refresh check keeps a page load from overlapping a full reload.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !refreshLayout.isRefreshing()
                        && layoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1
                        && adapter.canLoadMore() && adapter.getLastBoardInfo() != null) {
                    adapter.showLoadingMore();
                    presenter.loadNext(adapter.getLastBoardInfo());
                }
            }
        });
        emptyView = (EmptyView) findViewById(R.id.empty_view);
        emptyView.setOnClickListener(new EmptyView.EmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(EmptyView.EmptyViewType type) {
                showLoading();
                presenter.load();
            }
        });
        // The dialog is shown before the first load; onDataLoaded dismisses it, and the empty
        // view's retry shows it again.
        showLoading();
        presenter = new IndexPresenter(channel, this);
        presenter.load();
    }

    @Override
    public BoardAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onDataLoaded(boolean topBoard) {
        // Results that arrive after finish are dropped, so no view of a closing screen is touched.
        if (isFinishing()) {
            return;
        }
        dismissLoading();
        refreshLayout.setRefreshing(false);
        if (adapter.getItemCount() > 0) {
            emptyView.setVisibility(View.GONE);
            // Top-board results keep the scroll position; every other non-empty result jumps back
            // to the first item.
            if (!topBoard) {
                layoutManager.scrollToPosition(0);
            }
        } else if (AppUtils.isNetworkAvailable()) {
            // An empty list shows the no-data text while the network is up, and the no-network
            // state otherwise.
            emptyView.show(EmptyView.EmptyViewType.NO_DATA, -1, getString(R.string.txt_board_no_data), "");
        } else {
            emptyView.show(EmptyView.EmptyViewType.NO_NET);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adapter.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These are released after super.onDestroy(), which has already dismissed the loading
        // dialog.
        presenter.release();
        adapter.release();
        decoration.release();
    }

    @Override
    public String getPageId() {
        return "BoardActivity";
    }
}
