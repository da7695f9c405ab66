package com.ixneren.reader.ui.view;

import com.ixneren.reader.util.EarnMoneyUtil;

/**
 * An earn task's web page (AdClickHandler.openUrlForResult: extras "url", "earnId"). As an earn
 * host of mode 256, ad clicks on it earn the task's points.
 */
public class RecommendWebActivity extends StartNewWebActivity implements EarnMoneyUtil.EarnMoneyHost {
    public static final int EARN_HOST_MODE = 256;

    public int getEarnId() {
        return getIntent().getIntExtra("earnId", -1);
    }

    @Override
    public int getSourceSign() {
        return EARN_HOST_MODE;
    }

    @Override
    public int getAdSpecificId() {
        return getEarnId();
    }

    @Override
    public String getPageId() {
        return "web_earn_task";
    }
}
