/*
 * Fills in the hooks of the main-page web fragment base class: its layout, the category page URL
 * and the tab title. It turns off the title-bar helper, returns no cache key and ignores app-bar
 * scrolling.
 */
package com.ixneren.reader.index.fragment;

import android.support.design.widget.AppBarLayout;

import com.ixneren.readerapi.network.UrlManager;
import com.mianfeia.book.R;

/**
 * The categories tab: the site's category page in the web container.
 */
public class CategoryWebFragment extends BaseMainPageWebFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.tab_content_web;
    }

    @Override
    protected boolean useTitleBarHelper() {
        return false;
    }

    @Override
    protected void initPage() {
        // With the title-bar helper off, the title is set on titleBarView directly before the base
        // setup runs.
        titleBarView.setTitle(getPageTitle());
        super.initPage();
    }

    @Override
    protected String getUrl() {
        return UrlManager.getCommonUrl("/pages/flindex.jsp");
    }

    @Override
    protected String getPageTitle() {
        return getString(R.string.txt_tab_category);
    }

    @Override
    protected String getCacheKey() {
        return null;
    }

    /**
     * Left empty, so collapsing the app bar changes nothing on this tab. MakeMoneyFragment uses
     * this hook to toggle pull-to-refresh.
     */
    @Override
    protected void onTabOffsetChanged(AppBarLayout appBarLayout, int offset) {
    }
}
