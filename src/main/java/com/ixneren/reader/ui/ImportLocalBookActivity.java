/*
 * Shows a local-book import screen: a title bar with a back arrow over a tab pager holding two
 * pages, a file tab and a directory tab. The page list is built in onCreate and handed to the
 * pager. Back presses consult the pager's current view. onDestroy walks the list once more before
 * dropping it.
 */
package com.ixneren.reader.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixneren.reader.ui.view.BaseHandlerView;
import com.ixneren.reader.ui.view.TabIndicateViewPage;
import com.ixneren.reader.ui.view.widget.TitleBarView;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

public class ImportLocalBookActivity extends AnalyticsSupportedActivity{

    private TabIndicateViewPage tabViewPager;
    /**
     * The same page instances passed to the pager; null after onDestroy.
     */
    private List<BaseHandlerView> pages;

    public static Intent createIntent(Context context){
        return new Intent(context,ImportLocalBookActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rv3_import_local_book_act);
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.title_bar_view);
        titleBarView.setLeftDrawable(R.drawable.icon_back);
        titleBarView.setTitle("导入本地图书");
        titleBarView.setOnTitleBarClickListener(new TitleBarView.OnTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                ImportLocalBookActivity.this.finish();
            }

            @Override
            public void onRightClick(int position) {

            }
        });
        tabViewPager = (TabIndicateViewPage) findViewById(R.id.rv3_import_local_book_viewpage);
        pages = new ArrayList<>();
        LocalFileTab localFileTab = new LocalFileTab(this);
        pages.add(localFileTab);
        LocalDirectoryTab localDirectoryTab = new LocalDirectoryTab(this);
        pages.add(localDirectoryTab);
        // Pages are passed in the order they were added, the file tab before the directory tab.
        tabViewPager.setViews(pages);
    }

    @Override
    public void onBackPressed() {
        BaseHandlerView currentPage = tabViewPager.getCurrView();
        // A back press closes the screen only when there is no current page or that page reports
        // itself inactive; while the current page is active the press is swallowed here.
        if(currentPage == null || !currentPage.isActive()){
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each page has update called on it before the list is cleared and released.
        for (BaseHandlerView view : pages){
            view.update();
        }
        pages.clear();
        pages = null;
    }


    @Override
    public String getPageId() {
        return null;
    }
}
