package com.ixneren.ads.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The container an ad is put into. It counts as showing an ad from the moment a view is added
 * until setAdShowing(false) (the controllers call it when they clear the ad); while no ad shows it
 * takes no touches, so a click listener left on it from an earlier ad cannot fire.
 */
public class AdRelativeLayout extends RelativeLayout {
    private boolean adShowing;

    public AdRelativeLayout(Context context) {
        this(context, null);
    }

    public AdRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                adShowing = true;
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    public void setAdShowing(boolean showing) {
        adShowing = showing;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return adShowing && super.dispatchTouchEvent(ev);
    }
}
