/*
 * Base activity the screens here extend. onResume and onPause pair MobclickAgent session calls
 * with page start and end under getPageId(). onCreate builds a fling detector that
 * dispatchTouchEvent consults before normal dispatch, so a qualifying edge swipe finishes the
 * screen. finish() follows super.finish() with overrideExitAnimation(). The one loading dialog
 * kept in a field is dismissed in onDestroy.
 */
package com.ixneren.reader.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ixneren.reader.ui.dialog.LoadingDialog;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.mianfeia.book.R;
import com.umeng.analytics.MobclickAgent;

/**
 * Base of the app's screens: reports the page to the analytics on resume/pause under
 * getPageId(), shows the loading dialog, closes on a swipe from the left edge (not for the task's
 * root screen) and plays the exit animation when finishing.
 */
public abstract class AnalyticsSupportedActivity extends FragmentActivity implements PageIdProvider {
    /**
     * Only one dialog is tracked. showLoading makes a new one only when none is showing, and
     * dismissLoading clears the field so the next call builds a fresh instance.
     */
    private LoadingDialog loadingDialog;
    private GestureDetector swipeDetector;

    @Override
    public abstract String getPageId();

    protected boolean isSwipeBackEnabled() {
        return true;
    }

    protected void overrideExitAnimation() {
        overridePendingTransition(R.anim.anim_myself, R.anim.anim_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The edge width is 30 dp converted to pixels; on a density-3 screen a fling must start
        // within 90 px of the left side.
        final float edge = 30 * getResources().getDisplayMetrics().density;
        swipeDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling counts as a swipe back when it starts in that edge strip, moves right
                // faster than 1000 px/s, and its horizontal travel is more than twice its vertical
                // travel. For example, 300 px right with 100 px down passes (300 > 200), while 300
                // px right with 160 px down fails (300 > 320 is false). The null check guards
                // against a fling with no recorded down event.
                if (e1 != null && e1.getX() <= edge && velocityX > 1000
                        && e2.getX() - e1.getX() > 2 * Math.abs(e2.getY() - e1.getY())) {
                    finish();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector only sees events when swipe back is allowed and the screen is not its
        // task's root, so the root screen cannot be closed by a swipe. When the detector reports
        // the event handled, it is not passed on to the views.
        if (swipeDetector != null && isSwipeBackEnabled() && !isTaskRoot() && swipeDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Page start and end are sent only for a non-empty id; the same check in onPause keeps the
        // two calls paired.
        if (!TextUtils.isEmpty(getPageId())) {
            MobclickAgent.onPageStart(getPageId());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (!TextUtils.isEmpty(getPageId())) {
            MobclickAgent.onPageEnd(getPageId());
        }
    }

    /** Shows the title in the title bar viewId, whose back button closes the screen. */
    protected TitleBarView initTitleBar(int viewId, String title) {
        // viewId must name a TitleBarView in the layout already set by setContentView; otherwise
        // the cast or setTitle fails.
        TitleBarView titleBar = (TitleBarView) findViewById(viewId);
        titleBar.setTitle(title);
        titleBar.setLeftDrawable(R.drawable.icon_back);
        titleBar.setOnTitleBarClickListener(new TitleBarView.OnTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick(int position) {
            }
        });
        return titleBar;
    }

    public void showLoading() {
        showLoading(getString(R.string.txt_loading));
    }

    public void showLoading(String message) {
        // While a dialog is showing, a second call keeps that dialog and ignores the new message.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = LoadingDialog.newInstance(message);
            loadingDialog.show(this);
        }
    }

    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void finish() {
        // The transition is set right after super.finish(), which is when
        // overridePendingTransition applies it to this exit.
        super.finish();
        overrideExitAnimation();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy(), so it is gone before the window it
        // sits on.
        dismissLoading();
        super.onDestroy();
    }
}
