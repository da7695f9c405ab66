/*
 * Builds the earn screen from one server list. loadLists fetches it, and showLists keeps the feeds
 * and video entries, makes one equal-width tab per entry and opens the requested tab or the first
 * one. selectTab adds each tab's fragment once, tagged by its index, and afterwards only hides and
 * shows fragments; the current field records the visible index. The fragments call back into
 * indexOfLog, receiveIntegral and completeTask. Both point methods go through requestIntegral,
 * which saves the earn log and then runs an adapter refresh passed by the caller.
 */
package com.ixneren.reader.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.reader.constants.ReaderConstants;
import com.ixneren.reader.index.entity.EarnIntegralBean;
import com.ixneren.reader.index.entity.EarnIntegralData;
import com.ixneren.reader.index.entity.EarnLogBean;
import com.ixneren.reader.ui.util.InstallorUnstallAppBroadcastReceiver;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.EarnIntegralAdapter;
import com.ixneren.reader.ui.view.EarnIntegralVideoAdapter;
import com.ixneren.reader.ui.view.EmptyView;
import com.ixneren.reader.util.EarnMoneyUtil;
import com.ixneren.readerapi.entity.EarnIntegralAddBean;
import com.ixneren.readerapi.network.request.RecommendRequest;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseCallback;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.DataCache;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The earn screen: one tab per feeds or video list of the server (the task and app groups of the
 * same answer are the make-money page's), the tab named by extra "earn_integral_tab_value" (its
 * id or name) shown first. The rows' clicks come back here to ask the server for the points.
 */
public class EarnIntegralActivity extends AnalyticsSupportedActivity {
    /**
     * These are the modelType values kept as tabs; showLists drops entries of any other type.
     */
    private static final int FEEDS_MODEL_TYPE = 1;
    private static final int VIDEO_MODEL_TYPE = 2;

    private LinearLayout tabLayout;
    private EmptyView emptyView;
    private final List<EarnIntegralData> lists = new ArrayList<>();
    /**
     * This is -1 before any tab is shown, so the first selectTab finds no old fragment to hide.
     */
    private int current = -1;

    @Override
    public String getPageId() {
        return "EarnIntegralActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.earn_integral_act);
        EarnMoneyUtil.registerInstallReceiver(this);
        initTitleBar(R.id.earn_integral_title_bar, getString(R.string.txt_earn_integral_title));
        tabLayout = (LinearLayout) findViewById(R.id.earn_integral_tabs);
        emptyView = (EmptyView) findViewById(R.id.earn_integral_empty_view);
        emptyView.setOnClickListener(new EmptyView.EmptyViewClickListener() {
            @Override
            public void onEmptyViewClick(EmptyView.EmptyViewType type) {
                // A tap retries only for error states, not for an empty list.
                if (type != EmptyView.EmptyViewType.NO_DATA) {
                    loadLists();
                }
            }
        });
        loadLists();
    }

    private void loadLists() {
        // Without a network, no request is sent and the empty view shows the no-network state.
        if (!AppUtils.isNetworkAvailable()) {
            emptyView.show(EmptyView.EmptyViewType.NO_NET);
            return;
        }
        emptyView.setVisibility(View.GONE);
        showLoading();
        RecommendRequest.getEarnIntegralList(new ResponseCallback<EarnIntegralBean>() {
            @Override
            public void onResponse(EarnIntegralBean bean, RequestDataException e) {
                if (isFinishing()) {
                    return;
                }
                dismissLoading();
                // A missing body and a non-zero code both show the network-error state.
                if (bean == null || bean.getCode() != 0) {
                    emptyView.show(EmptyView.EmptyViewType.NET_ERR);
                } else {
                    showLists(bean);
                }
            }
        });
    }

    /** The list's day keys the finished earn logs the rows read. */
    private void showLists(EarnIntegralBean bean) {
        // The day is cached only when the answer carries one; otherwise the earlier cached value
        // stays.
        if (!TextUtils.isEmpty(bean.getDataTime())) {
            DataCache.get(this).put("earn_integral_data_key", bean.getDataTime());
        }
        // lists is cleared and refilled on each load, and the tab indices used from here on index
        // into it.
        lists.clear();
        if (bean.getListObj() != null) {
            for (EarnIntegralData data : bean.getListObj()) {
                if (data.getModelType() == FEEDS_MODEL_TYPE || data.getModelType() == VIDEO_MODEL_TYPE) {
                    lists.add(data);
                }
            }
        }
        // When no entry survives the filter, the no-data state shows and no tabs are built.
        if (lists.isEmpty()) {
            emptyView.show(EmptyView.EmptyViewType.NO_DATA, R.drawable.icon_empty_data2, getString(R.string.txt_earn_no_data), "");
            return;
        }
        String wanted = getIntent().getStringExtra(ReaderConstants.EXTRA_EARN_INTEGRAL_TAB);
        int first = 0;
        tabLayout.removeAllViews();
        for (int i = 0; i < lists.size(); i++) {
            EarnIntegralData data = lists.get(i);
            // The extra matches an entry by its id as text or by its name; for example, "7" picks
            // the entry with id 7. When several entries match, the last one wins, and without a
            // match tab 0 opens.
            if (wanted != null && (wanted.equals("" + data.getId()) || wanted.equals(data.getHdname()))) {
                first = i;
            }
            TextView tab = new TextView(this);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setText(data.getHdname());
            tab.setTextColor(getResources().getColorStateList(R.color.tab_indicate_text));
            tab.setBackgroundResource(R.drawable.tab_indicate_bg);
            final int index = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
            // Zero width with weight 1 shares the bar equally among the tabs.
            tabLayout.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        selectTab(first);
    }

    /** Shows tab index (its fragment made on first use) and hides the others. */
    public void selectTab(int index) {
        // Out-of-range indices, the tab already shown and a finishing screen are ignored, so
        // repeated taps on the current tab do nothing.
        if (index < 0 || index >= lists.size() || index == current || isFinishing()) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Fragments are found by "earn_tab_" plus the index, so each tab's fragment and its state
        // are kept while it is hidden.
        Fragment old = fm.findFragmentByTag("earn_tab_" + current);
        if (old != null) {
            ft.hide(old);
        }
        Fragment target = fm.findFragmentByTag("earn_tab_" + index);
        if (target == null) {
            EarnIntegralData data = lists.get(index);
            // Video entries get the video fragment and every other kept type gets the feeds
            // fragment; the entry is passed as the "data" argument.
            target = data.getModelType() == VIDEO_MODEL_TYPE ? new EarnIntegralVideoFragment() : new EarnIntegralFeedsFragment();
            Bundle args = new Bundle();
            args.putSerializable("data", data);
            target.setArguments(args);
            ft.add(R.id.earn_integral_content, target, "earn_tab_" + index);
        } else {
            ft.show(target);
        }
        // commitAllowingStateLoss lets a switch go through even after the state is saved, at the
        // cost of that switch being lost if the activity is restored.
        ft.commitAllowingStateLoss();
        current = index;
        // Each tab's selected state follows the index, so the selector background and text colours
        // mark the tab shown.
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            tabLayout.getChildAt(i).setSelected(i == index);
        }
    }

    public int indexOfLog(List<EarnLogBean> logs, String key) {
        // This delegates so the fragments' rows can find an earn log by its key.
        return InstallorUnstallAppBroadcastReceiver.findEarnLogIndex(logs, key);
    }

    /** Points for a feeds row; once given (or given before) the row is logged as finished. */
    public void receiveIntegral(final EarnIntegralAdapter adapter, int earnId, int id, int mode, final String key) {
        // After a success, the rows are copied out and handed back to updateItems so the adapter
        // rebuilds them against the saved log.
        requestIntegral(earnId, id, mode, key, new Runnable() {
            @Override
            public void run() {
                List<Object> rows = new ArrayList<>();
                for (int i = 0; i < adapter.getCount(); i++) {
                    rows.add(adapter.getItem(i));
                }
                adapter.updateItems(rows);
            }
        });
    }

    /** Points for a video watched to the end. */
    public void completeTask(final EarnIntegralVideoAdapter adapter, int earnId, int id, int mode, String token) {
        // The video token serves as the log key passed to the server and saveEarnLog.
        requestIntegral(earnId, id, mode, token, new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void requestIntegral(int earnId, int id, int mode, final String key, final Runnable refresh) {
        // Offline, only a toast shows and no request is sent.
        if (!AppUtils.isNetworkAvailable()) {
            ToastUtil.show(R.string.txt_network_exception);
            return;
        }
        RecommendRequest.requestEarnIntegral(earnId, key, id, mode, new ResponseCallback<EarnIntegralAddBean>() {
            @Override
            public void onResponse(EarnIntegralAddBean bean, RequestDataException e) {
                // An exception or a missing body toasts a network error; codes other than 0 and 2
                // produce no toast and no log.
                if (e != null || bean == null) {
                    ToastUtil.show(R.string.txt_network_exception);
                } else if (bean.getCode() == 0 || bean.getCode() == 2) {
                    // Codes 0 and 2 both save the log under the row's key. Code 0 toasts a fresh
                    // award and code 2 an award already given.
                    InstallorUnstallAppBroadcastReceiver.saveEarnLog(bean, key, 1);
                    ToastUtil.show(bean.getCode() == 0 ? R.string.txt_earn_integral_success : R.string.txt_earn_integral_again);
                    // The refresh runs only while the screen is alive; the log and the toast
                    // happen regardless.
                    if (!isFinishing()) {
                        refresh.run();
                    }
                }
            }
        });
    }
}
