/*
 * Shows a pull-to-refresh list of video earn-integral entries from the fragment's "data" argument,
 * with an AyangAdManager handling the video ads. initViews posts the first load 500 ms after the
 * view is built, and a swipe or a tap on a NO_NET or NET_ERR empty view loads again. loadData
 * rebuilds items, replaces any earlier ad manager and passes the adapter, items and data to
 * initVideoAd. The manager follows the fragment's pause and resume, is released together with the
 * adapter in onDestroyView, and refreshAds asks it to show a video.
 */
package com.ixneren.reader.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.ads.ayang.AyangAdManager;
import com.ixneren.reader.index.entity.EarnIntegralData;
import com.ixneren.reader.ui.view.EarnIntegralVideoAdapter;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 積分任務視頻广告
 */
public class EarnIntegralVideoFragment extends Fragment {
    private View contentView;
    private ListView listView;
    private LinearLayout noticeLayout;
    private TextView noticeText;
    private EarnIntegralVideoAdapter adapter;
    private EmptyView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private EarnIntegralData data;
    /**
     * Cleared on each load, recreated by loadData if onDestroyView has set it to null.
     */
    private List<Object> items = new ArrayList<>();


    /**
     * At most one manager is kept; loadData releases and destroys the previous one before creating
     * the next.
     */
    private AyangAdManager adManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.earn_integral_fragment_video_item, container, false);
        initViews();
        return contentView;
    }

    private void loadData() {
        // Once the activity is finishing or gone, nothing is loaded or reset.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        Bundle bundle = getArguments();
        if (items != null) {
            items.clear();
        } else {
            items = new ArrayList<Object>();
        }
        // Stops the spinner 500 ms later, whatever the load finds.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 500);
        if (bundle != null) {
            data = (EarnIntegralData) bundle.getSerializable("data");
            // The ad manager and notice are set up only when there are ZT entries; otherwise items
            // stays empty and the empty view is shown below.
            if (data != null && data.getListZT() != null && !data.getListZT().isEmpty()) {
                items.addAll(data.getListZT());
                //請求广告
                if (adManager != null) {
                    // Tearing down the old manager first keeps a refresh from leaving two managers
                    // attached to the same adapter.
                    adManager.releaseAd();
                    adManager.destroy();
                    adManager = null;
                }
                adManager = new AyangAdManager(getActivity());
                // In this file the loaded items and data reach the adapter only through this call.
                adManager.initVideoAd(adapter, items, data);
                noticeLayout.setVisibility(View.VISIBLE);
                noticeText.setText(getActivity().getString(R.string.earn_video_notice_txt));
                Logger.d("EarnIntegralFeedsFragment", "data.getlistZT:" + data.getListZT().toString());
            }
        }

        // The empty view is refreshed only when nothing was loaded; a non-empty load leaves
        // visibility as it was.
        if (items.isEmpty()) {
            updateEmptyView();
        }
    }

    private void initViews() {
        noticeLayout = (LinearLayout) contentView.findViewById(R.id.earn_integral_list_notice_layout);
        noticeText = (TextView) contentView.findViewById(R.id.earn_integral_list_notice_text);
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.earn_integral_refresh_layout);
        listView = (ListView) contentView.findViewById(R.id.earn_integral_list);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadData();
            }
        }, 500);
        // On the first creation the adapter gets a null list and a null data, because loadData has
        // not run yet.
        adapter = new EarnIntegralVideoAdapter((EarnIntegralActivity) getActivity(),null,data);
        listView.setAdapter(adapter);
        adapter.setFragment(EarnIntegralVideoFragment.this);
        emptyView = (EmptyView) contentView.findViewById(R.id.earn_integral_list_empty_view);
        emptyView.setOnClickListener(new EmptyView.EmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(EmptyView.EmptyViewType viewType) {
                // Only network-type empty views reload; a NO_DATA view ignores taps.
                switch (viewType) {
                    case NO_NET:
                    case NET_ERR:
                        loadData();
                        break;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            MobclickAgent.onPageStart("EarnIntegralVideoFragment");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Resuming and pausing the ad follows the fragment's own lifecycle; before the first load
        // there is no manager and nothing happens.
        if (adManager != null) {
            adManager.resumeAd();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            MobclickAgent.onPageEnd("EarnIntegralVideoFragment");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (adManager != null) {
            adManager.pauseAd();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The ad manager is torn down before items and the adapter it was given are cleared.
        if (adManager != null) {
            adManager.releaseAd();
            adManager.destroy();
            adManager = null;
        }
        if (items != null && !items.isEmpty()) {
            items.clear();
        }
        items = null;
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void updateEmptyView() {
        if (adapter != null) {
            if (adapter.getCount() == 0) {
                // The notice text is hidden with an empty list and shown again once there are
                // rows.
                noticeText.setVisibility(View.GONE);
                emptyView.show(EmptyView.EmptyViewType.NO_DATA, R.drawable.icon_empty_data2,
                        getString(R.string.txt_earn_no_data), "");
            } else {
                noticeText.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Does nothing before the first load with ZT entries or after onDestroyView, when there is no
     * manager.
     */
    public void refreshAds(){
        if (adManager!=null){
            adManager.showVideo();
        }
    }
}
