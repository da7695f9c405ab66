/*
 * Shows a brief text folded to COLLAPSED_LINES lines, with a toggle line under it when the text
 * runs longer, and the full text after a tap anywhere on the view. setString resets to folded and
 * calls update twice: once at once and once posted to run after layout, because the line count
 * exists only after the TextView is laid out. onClick flips expanded and calls update again.
 * update picks the toggle's visibility, its label and the line limit from the current line count.
 */
package com.ixneren.reader.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The book brief: shows COLLAPSED_LINES lines with a "展开" toggle when the text is longer, and
 * the whole text after a tap ("收起" folds it again).
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {
    static final int COLLAPSED_LINES = 3;
    private final TextView contentView;
    private final TextView toggleView;
    private boolean expanded;

    public ExpandableTextView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // 15dp in pixels; top and bottom get half of it.
        int pad = (int) (15 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
        contentView = new TextView(context);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        contentView.setTextColor(0xFF666666);
        contentView.setLineSpacing(0, 1.2f);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        toggleView = new TextView(context);
        toggleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        toggleView.setTextColor(0xFFFF8A00);
        toggleView.setGravity(Gravity.END);
        addView(toggleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The whole view takes the tap, so tapping the text itself folds and unfolds it just as
        // tapping the toggle does.
        setOnClickListener(this);
    }

    public void setString(String text) {
        expanded = false;
        contentView.setText(text == null ? "" : text);
        update();
        // The line count is known only after layout; update once more then.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while the text fits, because the toggle is GONE then.
        if (toggleView.getVisibility() == VISIBLE) {
            expanded = !expanded;
            update();
        }
    }

    private void update() {
        contentView.setMaxLines(Integer.MAX_VALUE);
        int lines = contentView.getLineCount();
        // Before the first layout the count is 0, so a text over 60 characters counts as long for
        // now: 80 characters fold to 3 lines with the toggle until the posted update sees the real
        // count.
        boolean longText = lines > COLLAPSED_LINES || (lines == 0 && contentView.getText().length() > 60);
        toggleView.setVisibility(longText ? VISIBLE : GONE);
        toggleView.setText(expanded ? "收起" : "展开");
        // The limit applies only to a long, folded text; a short text or an expanded one shows
        // every line.
        contentView.setMaxLines(expanded || !longText ? Integer.MAX_VALUE : COLLAPSED_LINES);
    }
}
