/*
 * Combines a 44dp row of equal-width tabs with a ViewPager that fills the rest, both fed from one
 * list of BaseHandlerView pages given to setViews. setViews wires each page to a main-thread
 * handler, calls its onCreate and builds its tab. It then selects page 0 itself, because setting
 * an adapter does not trigger onPageSelected. onPageSelected is reached from swipes, tab taps and
 * setViews; it pauses and hides the old page, marks the matching tab and shows the new one.
 * current holds that index, with -1 meaning none.
 */
package com.ixneren.reader.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages (BaseHandlerViews) under a row of tabs named by their titles, the current one marked.
 * Each page gets a main-thread handler and is created when set; the page left gets onPause and
 * onHide, the page shown onShow; all pages are destroyed when the view leaves its window.
 */
public class TabIndicateViewPage extends LinearLayout implements ViewPager.OnPageChangeListener {
    private final LinearLayout tabLayout;
    private final ViewPager viewPager;
    private final List<BaseHandlerView> pages = new ArrayList<>();
    private int current = -1;

    public TabIndicateViewPage(Context context) {
        this(context, null);
    }

    public TabIndicateViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        tabLayout = new LinearLayout(context);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.tab_indicate_bg));
        addView(tabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (44 * getResources().getDisplayMetrics().density)));
        viewPager = new ViewPager(context);
        // A ViewPager needs an id to save and restore its state.
        viewPager.setId(R.id.tab_indicate_pager);
        viewPager.addOnPageChangeListener(this);
        // Height 0 with weight 1, so the pager takes all the height left under the tab row.
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public void setViews(List<BaseHandlerView> views) {
        pages.clear();
        pages.addAll(views);
        tabLayout.removeAllViews();
        for (int i = 0; i < pages.size(); i++) {
            final BaseHandlerView page = pages.get(i);
            // Messages sent to the page's handler run on the main thread and go to that page's own
            // handleMessage.
            page.setHandler(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    page.handleMessage(msg);
                }
            });
            // Every page is created as soon as the list is set, not when it is first shown.
            page.onCreate();
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setText(page.getTitle());
            tab.setTextColor(getResources().getColorStateList(R.color.tab_indicate_text));
            tab.setBackgroundResource(R.drawable.tab_indicate_bg);
            // Copied to a final for the listener; tab i selects page i.
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(index);
                }
            });
            page.setTextView(tab);
            // Width 0 with weight 1 gives every tab the same width.
            tabLayout.addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = pages.get(position).getContentView();
                // A View can have only one parent, so a page view still attached elsewhere is
                // removed before being added here.
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Reset so the equality check in onPageSelected does not skip page 0 when the previous
        // list was also on page 0.
        current = -1;
        if (!pages.isEmpty()) {
            onPageSelected(0);
        }
    }

    public BaseHandlerView getCurrView() {
        // Null before any selection or when the index is outside the list.
        return current >= 0 && current < pages.size() ? pages.get(current) : null;
    }

    @Override
    public void onPageSelected(int position) {
        // Selecting the page that is already current does nothing, so it is not paused and shown
        // again.
        if (position == current) return;
        BaseHandlerView old = getCurrView();
        if (old != null) {
            old.onPause();
            old.onHide();
        }
        current = position;
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            // The selected state drives the tabs' colour state list and background, which marks
            // the current tab.
            tabLayout.getChildAt(i).setSelected(i == position);
        }
        pages.get(position).onShow();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        for (BaseHandlerView page : pages) {
            page.onDestroy();
            page.setHandler(null);
        }
    }
}
