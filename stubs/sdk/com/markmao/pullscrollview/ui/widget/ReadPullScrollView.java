// Stand-in for com.markmao.pullscrollview's ReadPullScrollView (outside widget): a ScrollView whose
// content can be pulled down at the top to show a header; pulling to the full depth and releasing
// "turns" (OnTurnListener.onTurn).
package com.markmao.pullscrollview.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ScrollView;

public class ReadPullScrollView extends ScrollView {
    public interface OnTurnListener {
        void onTurn();

        void onScrollStart();

        void onScrollEnd();

        void onMoved2Max();
    }

    private ImageView myHeader;
    private OnTurnListener myListener;
    private float myStartY;
    private boolean myPulling;
    private boolean myAtMax;

    public ReadPullScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeader(ImageView header) {
        myHeader = header;
    }

    public void setOnTurnListener(OnTurnListener listener) {
        myListener = listener;
    }

    private float maxPull() {
        return 64 * getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            myStartY = event.getY();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE && getScrollY() == 0
                && event.getY() - myStartY > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final View content = getChildAt(0);
        final float pull = Math.min((event.getY() - myStartY) / 2, maxPull());
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (!myPulling && (getScrollY() != 0 || pull <= 0)) {
                    break;
                }
                if (!myPulling) {
                    myPulling = true;
                    if (myListener != null) myListener.onScrollStart();
                }
                content.setTranslationY(Math.max(pull, 0));
                if (myHeader != null) myHeader.setAlpha(Math.max(pull, 0) / maxPull());
                if (pull >= maxPull() && !myAtMax) {
                    myAtMax = true;
                    if (myListener != null) myListener.onMoved2Max();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!myPulling) {
                    break;
                }
                content.setTranslationY(0);
                final boolean turn = myAtMax && pull >= maxPull() && event.getAction() == MotionEvent.ACTION_UP;
                myPulling = false;
                myAtMax = false;
                if (myListener != null) {
                    if (turn) myListener.onTurn();
                    myListener.onScrollEnd();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
