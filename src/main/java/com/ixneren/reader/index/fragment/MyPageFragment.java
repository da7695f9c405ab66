/*
 * The "my" tab of the main screen. Each time it is created or shown again, it asks the host
 * activity to bind the user panel from its layout, so the panel shows the current user state.
 */
package com.ixneren.reader.index.fragment;

import android.support.design.widget.AppBarLayout;

import com.mianfeia.book.R;

/**
 * The "my" tab: the user panel (head, name, my points, VIP, local import, clear cache).
 */
public class MyPageFragment extends BaseMainPageFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.tab_content_my;
    }

    @Override
    protected boolean useTitleBarHelper() {
        return false;
    }

    @Override
    protected boolean isLeftDrawerEnabled() {
        return false;
    }

    @Override
    protected void initPage() {
        titleBarView.setTitle(R.string.txt_tab_my);
        reload();
    }

    @Override
    public void reload() {
        // The host activity can be absent, for example while the fragment is detached, and binding
        // is skipped then.
        if (getFrameActivity() != null) {
            getFrameActivity().bindUserPanel(findView(R.id.my_user_panel));
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding and showing a fragment does not recreate its views, so the panel is rebound
        // whenever the tab becomes visible again.
        if (!hidden) reload();
    }

    @Override
    protected String getCacheKey() {
        return null;
    }

    @Override
    protected void onTabOffsetChanged(AppBarLayout appBarLayout, int offset) {
    }
}
