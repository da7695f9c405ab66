/*
 * Builds a two-page side panel that pairs a bookmark list with a chapter catalog, switched by a
 * ViewPager and by two tab labels above it. initView must run first: it inflates the layout, wires
 * the tabs and creates both page views. loadBook then attaches the pager adapter and binds the
 * book to the catalog page. An animated cursor under the tabs follows the selected page.
 * updateCursor computes its width and spacing, and moveCursor reuses them and recolours the tabs
 * through currentTab.
 */
package com.ixneren.reader.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixneren.reader.ui.ReaderDisplayConfig;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.entity.Chapter;
import com.ixneren.readerapi.entity.ShelfBook;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 目錄与书签
 * 
 */
public class VolumeAndMarkView extends RelativeLayout implements ViewPager.OnPageChangeListener{

	private ViewPager viewPager;
	private ImageView cursorView;

	/**
	 * Index 0 is the bookmark tab and index 1 the catalog tab, matching the page order in
	 * pageViews.
	 */
	private TextView tabViews[];

	private int cursorWidth;// 菜单小图标宽度(cusor光标图标)
	/**
	 * Gap from the left edge of each tab slot to the cursor, which centres the cursor in its slot.
	 */
	private int cursorOffset;// 偏移量
	private Drawable cursorDrawable;
	/**
	 * moveCursor starts its animation from this slot and then replaces the value with the new
	 * index.
	 */
	private int currentTab = 0;

	private ChapterContentView chapterView;
	private BookmarkView bookmarkView;
	private List<View> pageViews;
	private ShelfBook shelfBook;
	private String bookId;
	private Chapter chapter = null;

	public VolumeAndMarkView(Context context) {
		super(context);
		Logger.log(this, "volumAndmarkView init one Context");
	}

	public VolumeAndMarkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Logger.log(this, "volumAndmarkView init two attrs");
	}

	/**
	 * Must run before loadBook. The context is cast to Activity for the page views. The tab array
	 * and page list are recreated only when null, so calling it again after a detach rebuilds
	 * them.
	 */
	public void initView(Context context) {
		Logger.log(this, "volumAndmarkView initView");
		View parentView = LayoutInflater.from(context).inflate(
				R.layout.slide_chapter_act, this);
		setBackgroundColor(0x00000000);

		viewPager = (ViewPager) parentView.findViewById(R.id.vPager);
		cursorView = (ImageView) parentView
				.findViewById(R.id.tab_indicatorView_cusor);
		View leftMainNightMask = parentView
				.findViewById(R.id.left_main_night_mask);
		if (ReaderDisplayConfig.isNightMode()) {
			leftMainNightMask.setVisibility(View.VISIBLE);
		} else {
			leftMainNightMask.setVisibility(View.GONE);
		}

		if (tabViews == null) {
			tabViews = new TextView[2];
		}
		tabViews[0] = (TextView) parentView.findViewById(R.id.tabIndicatorView1);
		tabViews[0].setText("书签");
		tabViews[1] = (TextView) parentView.findViewById(R.id.tabIndicatorView2);
		tabViews[1].setText("目录");
		// Tab 1 starts highlighted because the panel opens on the catalog page.
		tabViews[1].setTextColor(getResources().getColor(R.color.orange_font));

		OnClickListener topTabClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem((Integer) v.getTag());
			}
		};
		// The tag holds the tab index, which the click listener passes straight to setCurrentItem,
		// so tab order must match page order.
		for (int i = 0; i < tabViews.length; i++) {
			tabViews[i].setOnClickListener(topTabClickListener);
			tabViews[i].setTag(i);
		}

		chapterView = new ChapterContentView((Activity) context);
		bookmarkView = new BookmarkView((Activity) context);
		if (pageViews == null)
			pageViews = new ArrayList<View>(2);
		pageViews.clear();
		// Page 0 is bookmarks and page 1 is the catalog.
		pageViews.add(bookmarkView);
		pageViews.add(chapterView);
		updateCursor();
		// With currentTab still 0, this slides the cursor from the first slot to the second, turns
		// tab 0 gray and turns tab 1 orange.
		moveCursor(1, 0);
	}

	/**
	 * When book is null, any bookId from an earlier call is kept, and a bare ShelfBook holding
	 * only that id is created. With no usable id, the view tears itself down through
	 * onDetachedFromWindow.
	 */
	public void loadBook(final ShelfBook book, final Chapter chapter) {
		shelfBook = book;
		this.chapter = chapter;
		if (shelfBook != null) {
			bookId = shelfBook.getBookId();
		}

		if (bookId != null && bookId.length() > 0) {
			Logger.d(this, GlobalConstants.BOOK_PATH + "/" + bookId + "/"
					+ GlobalConstants.CATALOG_FILE_NAME);
			if (shelfBook == null) {
				shelfBook = new ShelfBook();
				shelfBook.setBookId(bookId);
			}
			viewPager.setAdapter(new TabPagerAdapter());
			viewPager.setCurrentItem(1);
			// Removing before adding keeps this listener registered only once across repeated
			// loadBook calls.
			viewPager.removeOnPageChangeListener(this);
			viewPager.addOnPageChangeListener(this);
			if (chapterView != null) {
				chapterView.bindBook(shelfBook,
						this.chapter);
			}
		} else {
			onDetachedFromWindow();
		}
	}

	/** 
	 * 重绘cursor图标
	 */
	private void updateCursor() {
		int tabSize = pageViews.size();
		tabSize = tabSize > -1 ? tabSize : 1;

		if (cursorDrawable == null) {//菜单显示的小图标
			cursorDrawable = getResources().getDrawable(
					R.drawable.rv411_book_category_cursor);
		}
		if (cursorDrawable != null) {
			cursorWidth = cursorDrawable.getIntrinsicWidth();//菜单显示的小图标宽度
		} else {
			cursorWidth = this.getWidth() / tabSize;
		}
		
	    LinearLayout.LayoutParams cursorParams = (LinearLayout.LayoutParams) cursorView.getLayoutParams();
	    if(cursorParams == null){
	    	cursorParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    }
		// Example: with a width of 720, two tabs and a 60px cursor, each slot is 360 wide and the
		// offset is (360 - 60) / 2 = 150.
		cursorOffset = (this.getWidth() / tabSize - cursorWidth) / 2;

		cursorParams.width = cursorWidth;
		cursorParams.leftMargin = cursorOffset;

		cursorView.setLayoutParams(cursorParams);
	}

	public void setShelfBook(ShelfBook shelfBook) {
		this.shelfBook = shelfBook;
	}

	public ShelfBook getShelfBook() {
		return shelfBook;
	}

	private class TabPagerAdapter extends PagerAdapter {

		/**
		 * 即ViewPager的子View的个数
		 */
		@Override
		public int getCount() {
			return pageViews.size();
		}

		/**
		 * 来判断instantiateItem(ViewGroup container, int position)函数
		 * 所返回来的Key与一个页面视图是否是 原先的那个。
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * 返回对象
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			// The bookmark page receives the current shelfBook each time the pager creates it.
			if (pageViews.get(position) instanceof BookmarkView) {
				((BookmarkView) pageViews.get(position))
						.setData(shelfBook);
			}
			return pageViews.get(position);
		}

		/**
		 * 删除指定的View，position是下标值来限制 删除范围
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the cursor and tab colours in step with swipes as well as with tab clicks.
		this.moveCursor(position, 300);
	}

	/**
	 * 移动菜单切换图标
	 * 
	 * @param itemIndex
	 */
	private void moveCursor(int itemIndex, long offsetMainFlipTime) {

		// Each slot is cursorWidth + 2 * cursorOffset wide. Using the numbers above, slot 1 is (60
		// + 300) * 1 = 360, a whole slot, because leftMargin already adds the centring offset.
		int targetX = (cursorWidth + cursorOffset * 2) * itemIndex;
		// The start x is the slot of the tab shown before.
		Animation translateAnimation = new TranslateAnimation(( cursorWidth + cursorOffset * 2) * currentTab, targetX, 0, 0);
		// The animation moves only the drawn image, so fill-after is what leaves the cursor
		// resting on the new tab.
		translateAnimation.setFillAfter(true);
		translateAnimation.setDuration(300);// 动画时间

		cursorView.startAnimation(translateAnimation);// 移动

		// The previous tab turns gray before currentTab changes, and then the new tab turns
		// orange.
		tabViews[currentTab].setTextColor(getResources().getColor(R.color.gray_666));
		currentTab = itemIndex;
		tabViews[currentTab].setTextColor(getResources().getColor(R.color.orange_font));
	}
	
	/**
	 * Runs the same cleanup as a window detach, for callers dropping the panel while it stays
	 * attached.
	 */
	public void release(){
		onDetachedFromWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops the page list, tab array and book references, so initView and loadBook must run
		// again before reuse. The pager stops calling back once the listener is removed.
		if(pageViews!=null&&!pageViews.isEmpty()){
			pageViews.clear();
		}
		if(viewPager!=null){
			viewPager.removeOnPageChangeListener(this);
		}
		pageViews = null;
		tabViews = null;
		shelfBook = null;
		chapter = null;
	}
}
