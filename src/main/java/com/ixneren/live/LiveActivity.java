package com.ixneren.live;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ixneren.reader.ui.AnalyticsSupportedActivity;
import com.ixneren.reader.ui.util.EarnTaskManager;
import com.ixneren.reader.util.EarnMoneyUtil.EarnRecordHelper;

/**
 * The live page: a LiveHomeView showing EXTRA_URL, or the live index / attention page
 * (EXTRA_TYPE, EXTRA_USER_ID). Back goes through the page history first. While the live task
 * runs, the time spent here counts for it in whole minutes (EarnRecordHelper type 3); the seconds
 * short of a minute wait in EarnTaskManager's live time for the next visit.
 */
public class LiveActivity extends AnalyticsSupportedActivity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TYPE = "live_type";
    public static final String EXTRA_USER_ID = "live_user_id";
    private LiveHomeView liveView;
    private long liveStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        liveView = new LiveHomeView(this);
        setContentView(liveView);
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (!TextUtils.isEmpty(url)) {
            liveView.loadUrl(url);
        } else {
            liveView.loadLiveUrl(getIntent().getIntExtra(EXTRA_TYPE, LiveHomeView.TYPE_INDEX), getIntent().getStringExtra(EXTRA_USER_ID));
        }
    }

    @Override
    public String getPageId() {
        return "live";
    }

    @Override
    protected void onResume() {
        super.onResume();
        liveView.onActivityResume();
        liveStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        liveView.onActivityPause();
        EarnTaskManager tasks = EarnTaskManager.getInstance();
        if (tasks.isLiveTaskRunning()) {
            String key = tasks.getReadTimeKey();
            long seconds = tasks.getLiveTime(key) + (SystemClock.elapsedRealtime() - liveStartTime) / 1000;
            EarnRecordHelper.addRecord((int) (seconds / 60), 3);
            tasks.setLiveTime(key, (int) (seconds % 60));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        liveView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (!liveView.goBack()) {
            super.onBackPressed();
        }
    }
}
