/*
 * Shows the earn list from three sources in turn. initPage draws the stored EarnIntegralBean at
 * once and then calls reload. reload asks the server and, on code 0, stores the answer and
 * redraws. A message 1287 from MessageCenter redraws from the store again. Every path ends in
 * showData, which flattens all groups into one item list. It creates the adapter on the first call
 * and only updates it afterwards.
 */
package com.ixneren.reader.index.fragment;

import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixneren.reader.index.adapter.EarnIntegralAdapter;
import com.ixneren.reader.index.entity.EarnIntegralBean;
import com.ixneren.reader.index.entity.EarnIntegralData;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.network.request.RecommendRequest;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseCallback;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.DataCache;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The make-money tab: my earn entries and tasks of every earn group in one list (the task group
 * names the list's events), from the stored earn data; pull to refresh asks the server again, and
 * a task change (message 1287) redraws the list.
 */
public class MakeMoneyFragment extends BaseMainPageFragment {
    /**
     * The same key is read at start, written after a good answer and read again on a task change,
     * so the list always reflects the last stored answer.
     */
    static final String CACHE_KEY = "my_integral_data_key";
    private static final int MSG_TASK_CHANGED = 1287;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView listView;
    private EmptyView emptyView;
    private EarnIntegralAdapter adapter;
    /**
     * The handler is added to MessageCenter in initPage and removed in onDestroyView. The adapter
     * check ignores a 1287 that arrives before the first showData.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TASK_CHANGED && adapter != null) {
                showData((EarnIntegralBean) DataCache.get(getActivity()).getAsObject(CACHE_KEY));
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.tab_content_make_money;
    }

    @Override
    protected boolean useTitleBarHelper() {
        return false;
    }

    @Override
    protected void initPage() {
        titleBarView.setTitle(R.string.txt_tab_make_money);
        refreshLayout = (SwipeRefreshLayout) findView(R.id.make_money_refresh_layout);
        listView = (RecyclerView) findView(R.id.make_money_list_view);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyView = (EmptyView) findView(R.id.make_money_empty_view);
        emptyView.setOnClickListener(new EmptyView.EmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(EmptyView.EmptyViewType type) {
                reload();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        // The handler is registered before the first draw. A missing cache passes null to
        // showData, which yields an empty list but does not show the no-data view.
        MessageCenter.addHandler(handler);
        showData((EarnIntegralBean) DataCache.get(getActivity()).getAsObject(CACHE_KEY));
        reload();
    }

    @Override
    public void reload() {
        if (!AppUtils.isNetworkAvailable()) {
            refreshLayout.setRefreshing(false);
            // Without network, the no-net view only covers an empty list. Rows already shown stay,
            // and the spinner is stopped.
            if (adapter == null || adapter.getItemCount() == 0) emptyView.show(EmptyView.EmptyViewType.NO_NET);
            return;
        }
        refreshLayout.setRefreshing(true);
        RecommendRequest.getEarnIntegralList(new ResponseCallback<EarnIntegralBean>() {
            @Override
            public void onResponse(EarnIntegralBean bean, RequestDataException e) {
                // The answer can arrive after the fragment lost its activity or view, and touching
                // refreshLayout then would fail, so the answer is dropped.
                if (getActivity() == null || getView() == null) return;
                refreshLayout.setRefreshing(false);
                // Only code 0 is stored and drawn. code defaults to -1, so an answer with no code
                // counts as failed. A failure keeps the current rows and shows NET_ERR only when
                // the list is empty.
                if (bean != null && bean.getCode() == 0) {
                    DataCache.get(getActivity()).put(CACHE_KEY, bean);
                    showData(bean);
                } else if (adapter == null || adapter.getItemCount() == 0) {
                    emptyView.show(EmptyView.EmptyViewType.NET_ERR);
                }
            }
        });
    }

    private void showData(EarnIntegralBean bean) {
        List<Object> items = new ArrayList<>();
        EarnIntegralData named = null;
        if (bean != null && bean.getListObj() != null) {
            for (EarnIntegralData data : bean.getListObj()) {
                // named starts as the first group and is replaced by every later group with
                // modelType 3, so the last task group wins. For example, types 1, 3, 2 pick the
                // type-3 group, while types 1, 2 keep the first group.
                if (named == null || data.getModelType() == 3) named = data;
                // Within each group, own entries come before tasks. listSDK entries are never
                // added to this list.
                if (data.getListZT() != null) items.addAll(data.getListZT());
                if (data.getListTask() != null) items.addAll(data.getListTask());
            }
        }
        if (adapter == null) {
            // The adapter is built once with the first named group. Later calls hand the new group
            // to updateData instead.
            adapter = new EarnIntegralAdapter(getFrameActivity(), named);
            listView.setAdapter(adapter);
        }
        adapter.updateData(items, named);
        if (adapter.getItemCount() == 0) {
            // NO_DATA shows only for a real bean, so an empty start with no cache leaves the empty
            // view as it was.
            if (bean != null) emptyView.show(EmptyView.EmptyViewType.NO_DATA);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        MessageCenter.removeHandler(handler);
        // Clears pending 1287 messages so that none redraws the list after its views are gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    protected String getCacheKey() {
        return null;
    }

    @Override
    protected void onTabOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // AppBarLayout offsets run from 0 (fully open) down to negative values, so pull-to-refresh
        // works only while the bar is fully expanded.
        refreshLayout.setEnabled(offset >= 0);
    }
}
