/*
 * A view group that places child tags left to right and starts a new row when the next tag would
 * not fit the width inside the padding. onMeasure decides the row breaks, the total height and how
 * many leading children fit within maxLines, and stores that count in shownCount. onLayout repeats
 * the same break rule and collapses every child past shownCount to an empty frame. Tags come from
 * setTags or from subclasses through addChip.
 */
package com.ixneren.reader.index.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixneren.reader.index.BoardHelper;
import com.ixneren.reader.index.entity.BoardTag;

import java.util.List;

/**
 * Text tags laid out left to right, wrapping into rows; with maxLines > 0 only that many rows are
 * shown. A tag tap goes to its url through BoardHelper.handleUrl.
 */
public class FlowTagView extends ViewGroup {
    private static final int[] TAG_COLORS = {0xFFF89F20, 0xFF4A90E2, 0xFF50B848, 0xFFE94E77, 0xFF9B59B6};
    /**
     * Gap in pixels, used both between tags in a row and between rows.
     */
    private final int space;
    /**
     * 0 or less means no row limit.
     */
    private int maxLines;
    /**
     * Number of leading children that fit the row limit; onMeasure sets it and onLayout reads it.
     */
    private int shownCount;

    public FlowTagView(Context context) {
        this(context, null);
    }

    public FlowTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        space = dp(10);
        setPadding(dp(15), dp(10), dp(15), dp(10));
    }

    public void setTags(List<BoardTag> tags) {
        removeAllViews();
        if (tags == null) {
            return;
        }
        for (int i = 0; i < tags.size(); i++) {
            final BoardTag tag = tags.get(i);
            // Colors cycle through the palette, so the sixth tag gets the first color again.
            addChip(tag.getName(), TAG_COLORS[i % TAG_COLORS.length], new OnClickListener() {
                @Override
                public void onClick(View v) {
                    BoardHelper.handleUrl(getContext(), tag.getUrl());
                }
            });
        }
    }

    protected TextView addChip(String text, int color, OnClickListener listener) {
        TextView chip = new TextView(getContext());
        chip.setText(text);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        chip.setTextColor(color);
        chip.setSingleLine(true);
        chip.setBackgroundDrawable(BoardHelper.createRoundBackground(color));
        chip.setOnClickListener(listener);
        addView(chip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return chip;
    }

    protected void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        // A layout pass is requested so the new row limit takes effect.
        requestLayout();
    }

    protected int dp(int value) {
        // Adds 0.5 to round to the nearest pixel; for example, 10dp at density 2.75 gives 27.5 +
        // 0.5 = 28.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int avail = width - getPaddingLeft() - getPaddingRight();
        int x = 0, lines = 1, lineHeight = 0, height = 0;
        shownCount = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A tag may be at most the inner width, so a very long single-line tag is cut off
            // instead of overflowing.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(avail, 0), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // A new row starts only when the current row already holds a tag, so the first tag of
            // a row is placed even if it is wider than avail.
            if (x > 0 && x + child.getMeasuredWidth() > avail) {
                // Once the row limit is reached, the remaining children are left out of both the
                // height and shownCount.
                if (maxLines > 0 && lines >= maxLines) {
                    break;
                }
                lines++;
                height += lineHeight + space;
                x = 0;
                lineHeight = 0;
            }
            // x includes a trailing gap. For example, with avail 300 and tags 100 wide, x is 220
            // after two tags, and a third gives 320, so it wraps.
            x += child.getMeasuredWidth() + space;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            shownCount++;
        }
        // Adds the last row's height and the padding; with no children the height is only the
        // padding.
        height += lineHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Right edge of the usable area in this view's own coordinates, compared against x, which
        // starts at the left padding.
        int avail = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (i >= shownCount) {
                // Children past the row limit get an empty frame, so they take no space and draw
                // nothing.
                child.layout(0, 0, 0, 0);
                continue;
            }
            // The same break rule as onMeasure, shifted by the left padding, so rows come out as
            // they were measured.
            if (x > getPaddingLeft() && x + child.getMeasuredWidth() > avail) {
                x = getPaddingLeft();
                y += lineHeight + space;
                lineHeight = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + space;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
    }
}
