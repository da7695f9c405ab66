/*
 * Base for main-page fragments that share a title bar, an optional search box fed by the search
 * manager, a collapsing app bar and a status-bar placeholder. onCreateView inflates the subclass
 * layout, wires the title bar, the app bar behavior and the offset listener, registers for search
 * hint changes, and only then calls initPage, so subclasses can rely on those fields there. As the
 * app bar scrolls, the offset listener forwards each new offset to onTabOffsetChanged and resizes
 * the placeholder. onDestroyView undoes the registrations and drops the subclass's cache entry.
 */
package com.ixneren.reader.index.fragment;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.reader.search.SearchManager;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.dialog.LoadingDialog;
import com.ixneren.reader.ui.view.TitleBarBehavior;
import com.ixneren.reader.ui.view.widget.SearchInputView;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.ixneren.readerapi.db.CacheDatabase;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseMainPageFragment extends Fragment implements SearchManager.SearchHintListener, TitleBarBehavior.TitleBarListener {

    protected View rootView;
    protected TitleBarView titleBarView;
    protected SearchInputView titleBarHelper;
    protected AppBarLayout appBarLayout;
    private LoadingDialog loadingDialog;
    /**
     * Starts at -1 so the first reported offset, normally 0, is treated as a change; repeated
     * identical offsets are ignored.
     */
    private int lastOffset = -1;
    private int statusBarHeight;
    private AppBarLayout.LayoutParams statusLayoutParams;
    private View tabStatusView;

    protected boolean useTitleBarHelper() {
        return true;
    }

    protected boolean isLeftDrawerEnabled() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), null);

        // The layout must contain title_bar_view, since it is used below without a null check.
        titleBarView = (TitleBarView) findView(R.id.title_bar_view);
        if (useTitleBarHelper()) {
            titleBarHelper = new SearchInputView(getActivity(), false);
            titleBarHelper.setSearchHint(SearchManager.getInstance().getHistory(), true);
            titleBarView.setCenterView(titleBarHelper, false, false);
        }
        titleBarView.setOnTitleBarClickListener(new TitleBarView.OnTitleBarClickListener() {

            @Override
            public void onRightClick(int buttonType) {

            }

            @Override
            public void onLeftClick() {
                if (isLeftDrawerEnabled())
                    getFrameActivity().closeOrOpenLeftView();
            }
        });
        if (isLeftDrawerEnabled())
            updateUserHeader();
        appBarLayout = (AppBarLayout) findView(R.id.tab_bar_layout);
        if (appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(offsetListener);
            // Any exception from the cast, such as when the app bar's parent is not a
            // CoordinatorLayout, is ignored so the page still builds without the title bar link.
            try {
                CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams())
                        .getBehavior();
                if (behavior instanceof TitleBarBehavior) {
                    ((TitleBarBehavior) behavior).setTitleBarListener(this);
                }
            } catch (Exception e) {
                ;
            }
        }
        tabStatusView = findView(R.id.tab_status_view);
        if (tabStatusView != null) {
            statusLayoutParams = (AppBarLayout.LayoutParams) tabStatusView.getLayoutParams();
            // The placeholder height is later changed through these params, so they are kept once
            // here.
            statusBarHeight = AppUtils.getStatusBarHeight();
        }
        SearchManager.getInstance().addListener(this);
        initPage();
        return rootView;
    }

    public void updateUserHeader() {
        // Does nothing before the view exists or while detached; a missing or recycled bitmap
        // falls back to the default head icon.
        if (isLeftDrawerEnabled() && getFrameActivity() != null && titleBarView != null) {
            Bitmap bm = getFrameActivity().getUserHeader();
            if (bm != null && !bm.isRecycled())
                titleBarView.setLeftRoundImage(bm);
            else
                titleBarView.setLeftRoundImage(R.drawable.icon_dft_user_head);
        }
    }

    protected View findView(int viewId) {
        return rootView.findViewById(viewId);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(this, "onResume getClassName is " + getClass().getSimpleName());
        try {
            // Page tracking uses the fully qualified class name; failures are printed and not
            // rethrown, so the lifecycle call still completes.
            MobclickAgent.onPageStart(getClass().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log(this, "onPause getClassName is " + getClass().getSimpleName());
        try {
            MobclickAgent.onPageEnd(getClass().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSearchChanged(String hint) {
        // Null when useTitleBarHelper returns false or before the view is created, in which case
        // hints are ignored.
        if (titleBarHelper != null) {
            titleBarHelper.setSearchHint(hint, true);
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the registrations from onCreateView, so the SearchManager singleton and the app
        // bar behavior stop referring to this fragment once its view is gone.
        super.onDestroyView();
        if (appBarLayout != null) {
            CoordinatorLayout.Behavior behavior = appBarLayout.getLayoutParams() instanceof CoordinatorLayout.LayoutParams
                    ? ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior() : null;
            if (behavior instanceof TitleBarBehavior) {
                ((TitleBarBehavior) behavior).setTitleBarListener(null);
            }
            appBarLayout.removeOnOffsetChangedListener(offsetListener);
        }
        SearchManager.getInstance().removeListener(this);
        // A null or empty key skips the removal, so subclasses with no cache can return either.
        String key = getCacheKey();
        if (!TextUtils.isEmpty(key)) {
            CacheDatabase.getInstance().remove(key);
        }
    }

    protected abstract String getCacheKey();

    protected void showLoadingDialog(String msg) {
        // Each call creates a new dialog and replaces the reference, so hideLoading only dismisses
        // the most recent one.
        loadingDialog = LoadingDialog.newInstance(msg);
        loadingDialog.show(getActivity());
    }

    protected void showLoading() {
        showLoadingDialog(getString(R.string.txt_loading));
    }

    protected void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    protected abstract int getLayoutId();

    protected abstract void initPage();

    public abstract void reload();

    protected FrameActivity getFrameActivity() {
        // Requires the host activity to be a FrameActivity; returns null while the fragment is
        // detached.
        return (FrameActivity) getActivity();
    }

    private AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
            // Skipping unchanged offsets avoids repeated requestLayout calls for the same
            // position.
            if (lastOffset != offset) {
                lastOffset = offset;
                onTabOffsetChanged(appBarLayout, offset);
                // grow the status placeholder as the title bar scrolls out of view
                if (tabStatusView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (offset >= 0) {
                        statusLayoutParams.height = 0;
                        tabStatusView.requestLayout();
                    } else {
                        // Only the visible part of the title bar matters: with a 120px title bar
                        // and a 60px status bar, offset -30 leaves 90 visible and changes nothing,
                        // -80 leaves 40 so the placeholder becomes 20, -120 makes it 60, and past
                        // -120 it keeps its last height; offset 0 or above resets it to 0.
                        int absOffset = Math.abs(offset);
                        if (titleBarView.getHeight() >= absOffset) {
                            int visible = titleBarView.getHeight() - absOffset;
                            if (visible <= statusBarHeight) {
                                statusLayoutParams.height = statusBarHeight - visible;
                                tabStatusView.requestLayout();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Called before the placeholder is resized, and only when the offset differs from the last one
     * seen.
     */
    protected abstract void onTabOffsetChanged(AppBarLayout appBarLayout, int offset);
}
