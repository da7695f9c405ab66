package com.ixneren.reader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A horizontal row inside a vertical list: while the finger moves sideways the parents (list,
 * pull-to-refresh) are told not to take the gesture.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {
    private float downX;
    private float downY;

    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            boolean sideways = Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY);
            getParent().requestDisallowInterceptTouchEvent(sideways);
        }
        return super.onInterceptTouchEvent(ev);
    }
}
