package com.ixneren.reader.ui.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Behavior of a tab's AppBarLayout: the title bar scrolls away only while the tab's content can
 * scroll, as its TitleBarListener tells; without a listener it behaves as the plain behavior.
 */
public class TitleBarBehavior extends AppBarLayout.Behavior {

    /**
     * Each tab overrides the question that fits its content; any true answer lets the bar move.
     */
    public interface TitleBarListener {
        default boolean isContentScrollable() {
            return false;
        }

        default boolean canScrollDown() {
            return false;
        }

        default boolean canChildScrollUp() {
            return false;
        }
    }

    private TitleBarListener titleBarListener;

    public TitleBarBehavior() {
        init();
    }

    public TitleBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setDragCallback(new DragCallback() {
            @Override
            public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                return canMove();
            }
        });
    }

    public void setTitleBarListener(TitleBarListener listener) {
        titleBarListener = listener;
    }

    private boolean canMove() {
        TitleBarListener l = titleBarListener;
        return l == null || l.isContentScrollable() || l.canScrollDown() || l.canChildScrollUp();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild,
                                       View target, int nestedScrollAxes, int type) {
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0 && canMove()
                && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type);
    }
}
