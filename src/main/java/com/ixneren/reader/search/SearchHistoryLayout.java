/*
 * Shows the search history as grey tags with FlowTagView's row wrapping, limited to the first row
 * when folded. Tapping a tag hands its keyword to the callback, if one is set.
 */
package com.ixneren.reader.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixneren.reader.index.view.FlowTagView;

import java.util.List;

/**
 * The searched keywords as tags; folded it shows one row, open every row. A tap hands the
 * keyword to the callback.
 */
public class SearchHistoryLayout extends FlowTagView {
    public interface Callback {
        void onHistoryClick(String key);
    }

    private Callback callback;

    public SearchHistoryLayout(Context context) {
        super(context);
    }

    public SearchHistoryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setHistory(List<String> history, boolean open) {
        // Old tags are removed first, so repeated calls replace the list instead of adding to it.
        removeAllViews();
        // 0 lifts the row limit; 1 keeps only the tags that fit the first row.
        setMaxLines(open ? 0 : 1);
        if (history == null) {
            return;
        }
        for (final String key : history) {
            addChip(key, 0xFF666666, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tag can be tapped before any callback is set, and the tap is then ignored.
                    if (callback != null) {
                        callback.onHistoryClick(key);
                    }
                }
            });
        }
    }
}
