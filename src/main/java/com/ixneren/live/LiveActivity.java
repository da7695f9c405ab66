package com.ixneren.live;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixneren.reader.ui.AnalyticsSupportedActivity;

/**
 * The live page: a LiveHomeView showing EXTRA_URL, or the live index / attention page
 * (EXTRA_TYPE, EXTRA_USER_ID). Back goes through the page history first.
 */
public class LiveActivity extends AnalyticsSupportedActivity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TYPE = "live_type";
    public static final String EXTRA_USER_ID = "live_user_id";
    private LiveHomeView liveView;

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
        liveView.hideEmptyView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        liveView.initWebSettings();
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
