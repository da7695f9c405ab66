/*
 * Shows the first-run guide as a ViewPager built in code, with one centred TextView page per PAGES
 * entry on two alternating background colours. Only the last page gets a click listener; it starts
 * FrameActivity and finishes the guide, so back does not return to it. Swipe back is off, so
 * horizontal flings only move the pages.
 */
package com.ixneren.reader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mianfeia.book.R;

/**
 * First-run guide: a few pages to swipe through; a tap on the last one opens the main screen.
 */
public class FirstGuideActivity extends AnalyticsSupportedActivity {
    private static final int[] PAGES = {R.string.txt_guide_page1, R.string.txt_guide_page2, R.string.txt_guide_page3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager pager = new ViewPager(this);
        // The pager has an id so it can save and restore its current page.
        pager.setId(R.id.guide_view_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PAGES.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                TextView page = new TextView(FirstGuideActivity.this);
                page.setGravity(Gravity.CENTER);
                page.setTextSize(22);
                page.setText(PAGES[position]);
                // Even positions use guide_bg1 and odd positions use guide_bg2.
                page.setBackgroundColor(getResources().getColor(position % 2 == 0 ? R.color.guide_bg1 : R.color.guide_bg2));
                if (position == PAGES.length - 1) {
                    page.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(FirstGuideActivity.this, FrameActivity.class));
                            finish();
                        }
                    });
                }
                // The page is added to the container and returned as its own key, which
                // isViewFromObject compares by identity.
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        setContentView(pager);
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    public String getPageId() {
        return "FirstGuideActivity";
    }
}
