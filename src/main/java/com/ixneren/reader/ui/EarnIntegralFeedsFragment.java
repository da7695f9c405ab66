/*
 * Shows a pull-to-refresh list of earn-integral entries taken from the fragment's "data" argument,
 * followed by ad items that arrive later. initViews posts a first load 500 ms after the view is
 * built, and a swipe removes a cache entry and loads again. loadData rebuilds items and starts ad
 * requests with this fragment as the FeedsCallback, and onAdsLoaded or onAdsEmpty then appends any
 * results, stops the spinner and repaints the adapter and empty view. A FeedsHandler, registered
 * with MessageCenter in onCreate and removed in onDestroy, redraws the list when message 1027
 * arrives.
 */
package com.ixneren.reader.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixneren.ads.ayang.AyangAdManager;
import com.ixneren.reader.index.entity.EarnIntegralData;
import com.ixneren.reader.index.entity.EarnIntegralDataInfo;
import com.ixneren.reader.ui.view.EarnIntegralAdapter;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.utils.DataCache;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 积分任務頁面頭結構
 */
public class EarnIntegralFeedsFragment extends Fragment implements FeedsCallback {
    private ListView listView;
    private EarnIntegralAdapter adapter;
    private EmptyView emptyView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Created in onCreate and reused by each swipe refresh; the refresh listener rebuilds it from
     * the activity if it is null.
     */
    private DataCache cache;
    /**
     * Last EarnIntegralData read from the arguments; it is handed to the adapter with items on
     * every update.
     */
    private EarnIntegralData data;
    /**
     * Main-looper handler that only carries the delayed first load, so onDestroyView can cancel
     * that load without touching other queues.
     */
    private Handler mainHandler;
    private View contentView;
    /**
     * Registered with MessageCenter from onCreate until onDestroy.
     */
    private FeedsHandler handler;
    /**
     * Rows shown in the list: entries from the "data" argument first, then ad items appended by
     * onAdsLoaded. Cleared on each load so a refresh does not duplicate rows, and set to null in
     * onDestroy.
     */
    private List<Object> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler keeps only a weak reference, so being registered in MessageCenter does not
        // keep the fragment from being collected.
        handler = new FeedsHandler(EarnIntegralFeedsFragment.this);
        MessageCenter.addHandler(handler);
        cache = DataCache.get(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.earn_integral_fragment_item, container, false);
        initViews();

        return contentView;
    }

    /**
     * Rebuilds items from the "data" argument. Without arguments only items is cleared and the
     * adapter is not updated. Ad results arrive later through onAdsLoaded and are appended after
     * the ZT entries.
     */
    private void loadData() {
        Bundle bundle = getArguments();
        if (items != null) {
            items.clear();
        }
        if (bundle != null) {
            // data is replaced on every load, so a refresh picks up whatever arguments the
            // fragment holds now.
            data = (EarnIntegralData) bundle.getSerializable("data");
            if (data!=null) {
                if (data.getListZT()!= null && !data.getListZT().isEmpty()) {
                    items.addAll(data.getListZT());
                    Logger.d("EarnIntegralFeedsFragment", "data.getlistZT:" + data.getListZT().toString());
                }
            Logger.d("EarnIntegralFeedsFragment", "data:" + data.toString());
            //請求广告
                if (data.getListSDK() != null && !data.getListSDK().isEmpty()) {
                    Logger.d("EarnIntegralFeedsFragment","data.getListSDK:"+data.getListSDK());
                    // Each SDK entry whose advId equals "AYANG" starts its own AyangAdManager
                    // request, and each request answers through onAdsLoaded or onAdsEmpty.
                    for (EarnIntegralDataInfo infoSDK : data.getListSDK()) {
                        if (infoSDK.getAdvId().equals("AYANG")) {
                            Logger.d("zxing","Handler 中curentThread Name:"+Thread.currentThread().getName());
                            AyangAdManager adManager = new AyangAdManager(getActivity(), "ay_integral_feeds_ad");
                            adManager.loadAds(EarnIntegralFeedsFragment.this);
                        }
                    }

                }
            }

            // The spinner is stopped after 500 ms whether or not the ad callbacks have answered
            // yet.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            }, 500);

            // The adapter shows the ZT entries at once; ad items appear only when a later callback
            // updates it again.
            adapter.updateData(items, data);
            updateEmptyView();
        }
    }

    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.earn_integral_refresh_layout);
        listView = (ListView) contentView.findViewById(R.id.earn_integral_list);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The cached entry is dropped before reloading, so the refresh does not reuse
                // stored results under that key.
                if (cache != null) {
                    cache.remove("acache_feeds_ay");
                } else {
                    cache = DataCache.get(getActivity());
                    cache.remove("acache_feeds_ay");
                }
                loadData();
            }
        });
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        // By the time this runs 500 ms later, the adapter created below already exists, which
        // loadData needs for updateData.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadData();
            }
        }, 500);
        // The cast requires the fragment to be hosted by EarnIntegralActivity; any other host
        // throws ClassCastException here.
        adapter = new EarnIntegralAdapter((EarnIntegralActivity) getActivity());
        listView.setAdapter(adapter);
        emptyView = (EmptyView) contentView.findViewById(R.id.earn_integral_list_empty_view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAdsLoaded(List<Object> objects) {
        // Ad results can arrive after the activity is finishing or gone; they are dropped then.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        refreshLayout.setRefreshing(false);
        if (objects != null && !objects.isEmpty()) {
            // Ads are appended after the ZT entries; with several AYANG requests each callback
            // adds its own batch in arrival order.
            items.addAll(objects);
        }

        if (adapter != null) {
            adapter.updateData(items, data);
        }
        updateEmptyView();
    }

    @Override
    public void onAdsEmpty() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        refreshLayout.setRefreshing(false);
        if (adapter != null) {
            adapter.updateData(items, data);
        }
        updateEmptyView();
    }

    /**
     * Decides from the adapter's count rather than from items, and does nothing while there is no
     * adapter.
     */
    public void updateEmptyView() {
        if (adapter != null) {
            if (adapter.getCount() == 0) {
                emptyView.show(EmptyView.EmptyViewType.NO_DATA, R.drawable.icon_empty_data2,
                        getString(R.string.txt_earn_no_data), "");
            } else {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pushes the current rows back to the adapter on return; skipped before the first load,
        // when data is null, and after onDestroy, when items is null.
        if (adapter != null && items != null && data != null) {
            adapter.updateData(items, data);
        }

        try {
            MobclickAgent.onPageStart("EarnIntegralFeedsFragment");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            MobclickAgent.onPageEnd("EarnIntegralFeedsFragment");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A first load still waiting would find no adapter; onCreateView posts it again.
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        // Later callbacks and FeedsHandler check adapter for null, so releasing it here turns
        // their updates into no-ops.
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered first, so MessageCenter holds no reference to the handler once its queue is
        // cleared and the field is nulled.
        MessageCenter.removeHandler(handler);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        if (mainHandler!=null){
            mainHandler.removeCallbacksAndMessages(null);
        }
        mainHandler = null;

        if (items!=null && !items.isEmpty()){
            items.clear();
        }
        items= null;
    }

    /**
     * Runs on the main looper so notifyDataSetChanged happens on the UI thread; a collected
     * fragment makes every message a no-op.
     */
    private static class FeedsHandler extends Handler {
        private WeakReference<EarnIntegralFeedsFragment> fragmentRef;

        public FeedsHandler(EarnIntegralFeedsFragment fragment) {
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }
            EarnIntegralFeedsFragment fragment = fragmentRef.get();
            // Only message 1027 is acted on, and only while the fragment still has an adapter;
            // other codes are ignored.
            if (msg.what == 1027 && fragment.adapter != null) {
                fragment.adapter.notifyDataSetChanged();
            }
        }
    }
}
