package com.ixneren.reader.ui;

import java.util.List;

/** Results of a feeds ad load: the ads (non-empty), or none (empty answer or failure). */
public interface FeedsCallback {
    void onAdsLoaded(List<Object> ads);

    void onAdsEmpty();
}
