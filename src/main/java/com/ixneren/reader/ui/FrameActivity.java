/*
 * Runs the app's main screen. A tab bar built in code switches fragments that share one container
 * and are found by tag; fragments are hidden and shown rather than replaced, so each tab's
 * fragment is created once and then reused. The activity owns the shelf's select mode: selectMode
 * and the shared selection in ShelfHelper drive the select bar, the shelf fragment and the group
 * overlay grid together, and endSelectOperate resets all of them. A main-looper handler registered
 * with MessageCenter redraws the user head and panels when the user changes, and onDestroy
 * unregisters it.
 */
package com.ixneren.reader.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.ads.bean.AdvertData;
import com.ixneren.reader.index.fragment.BaseMainPageFragment;
import com.ixneren.reader.index.fragment.BookShelfFragment;
import com.ixneren.reader.index.fragment.CategoryWebFragment;
import com.ixneren.reader.index.fragment.CompetitiveFragment;
import com.ixneren.reader.index.fragment.FragmentTabIndex;
import com.ixneren.reader.index.fragment.MakeMoneyFragment;
import com.ixneren.reader.index.fragment.MyPageFragment;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ShelfBookManager;
import com.ixneren.reader.ui.util.ShelfHelper;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.FileCache;
import com.ixneren.reader.ui.view.ShelfBookAdapter;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.content.ChapterDownloadManager;
import com.ixneren.readerapi.content.DownloadState;
import com.ixneren.readerapi.entity.AddShelfData;
import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.ShelfBook;
import com.ixneren.readerapi.entity.ShelfBookGroup;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the tabs (board, shelf, categories, make money, my page) switched by
 * hide/show in one container, the left drawer with the user panel, and the shelf's select mode
 * and group overlay.
 */
public class FrameActivity extends AnalyticsSupportedActivity {
    /**
     * Used as the key both for the intent extra and for the saved-state bundle. Both hold a
     * FragmentTabIndex index.
     */
    private static final String EXTRA_TAB = "frame_tab";
    /**
     * handleIntent compares this against the "other_activity" string extra; a match opens the
     * make-money tab.
     */
    private static final String MAKE_MONEY_TARGET = "FrameActivity.SearchFragment";
    /**
     * The only msg.what that FrameHandler acts on.
     */
    private static final int MSG_USER_CHANGED = 1288;
    private static final String PREFS = "frame_activity";
    /**
     * Written true the first time toggleOverlay shows the overlay while tips are pending.
     * isHasTips treats a missing value as "still show the dot".
     */
    private static final String PREF_MENU_SEEN = "shelf_menu_seen";
    /**
     * The order must match FragmentTabIndex.values(): the tab at position i is bound to
     * values()[i], and setCurrentView highlights the child whose position equals tab.ordinal().
     */
    private static final int[] TAB_NAMES = {R.string.txt_tab_competitive, R.string.txt_tab_shelf,
            R.string.txt_tab_category, R.string.txt_tab_make_money, R.string.txt_tab_my};

    private DrawerLayout drawerLayout;
    private LinearLayout tabBar;
    private View selectBar;
    private TextView deleteButton;
    private View overlayView;
    private View groupLayout;
    private TextView groupNameView;
    private RecyclerView groupGrid;
    private ShelfBookAdapter groupAdapter;
    /**
     * The id of the group whose overlay is open, or null when it is closed. notifyGroup reloads
     * the group by this id.
     */
    private String shownGroupId;
    /**
     * Null until the first setCurrentView. It is saved by index in onSaveInstanceState and
     * restored in onCreate.
     */
    private FragmentTabIndex currentTab;
    /**
     * True from onItemLongClick until endSelectOperate. setCurrentView, onItemClick, showGroup and
     * onBackPressed all branch on it.
     */
    private boolean selectMode;
    /**
     * The drawn head bitmap is cached together with the user id it was drawn for. A different
     * signed-in id redraws it, and onUserChanged clears it to force a redraw.
     */
    private Bitmap userHeader;
    private int headerUserId = -1;
    private FrameHandler handler;

    /**
     * tab: a FragmentTabIndex index (1 shelf, 4 my page ...) or -1 to keep the current tab.
     */
    public static Intent instance(Context context, int tab) {
        Intent intent = new Intent(context, FrameActivity.class);
        intent.putExtra(EXTRA_TAB, tab);
        // CLEAR_TOP with SINGLE_TOP makes a running instance receive the intent in onNewIntent
        // instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Starting an activity from a non-Activity context needs NEW_TASK, or the start fails.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * The chapter download of a shelf book while it runs, else null (the shelf draws its ring).
     */
    public static DownloadState fetchDownloadState(String bookId) {
        return ChapterDownloadManager.getDownloadState(bookId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_act);
        // Paired with removeActivity in onDestroy.
        GlobalApp.getInstance().pushActivity(this);
        drawerLayout = (DrawerLayout) findViewById(R.id.frame_drawer_layout);
        tabBar = (LinearLayout) findViewById(R.id.frame_tab_bar);
        selectBar = findViewById(R.id.frame_select_bar);
        deleteButton = (TextView) findViewById(R.id.frame_select_delete);
        overlayView = findViewById(R.id.frame_overlay);
        groupLayout = findViewById(R.id.frame_group_layout);
        groupNameView = (TextView) findViewById(R.id.frame_group_name);
        groupGrid = (RecyclerView) findViewById(R.id.frame_group_grid);
        // The group overlay lays its books out three per row.
        groupGrid.setLayoutManager(new GridLayoutManager(this, 3));
        // Tapping the dimmed area closes the open group together with the dim.
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGroupHide();
            }
        });
        // Delete and move do nothing while no book is selected. Otherwise the shelf fragment shows
        // its own dialog, and leaving select mode is up to that dialog.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookShelfFragment shelf = getShelfFragment();
                if (shelf != null && !ShelfHelper.getSelectedBooks().isEmpty()) shelf.showDeleteDialog();
            }
        });
        findViewById(R.id.frame_select_move).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookShelfFragment shelf = getShelfFragment();
                if (shelf != null && !ShelfHelper.getSelectedBooks().isEmpty()) shelf.showMoveDialog();
            }
        });
        // Starts a download for each selected book, then always leaves select mode.
        findViewById(R.id.frame_select_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookShelfFragment shelf = getShelfFragment();
                List<ShelfBook> books = ShelfHelper.getSelectedBooks();
                if (shelf == null || books.isEmpty()) return;
                for (ShelfBook book : books) shelf.downloadBook(book);
                endSelectOperate();
            }
        });
        // Each tab gets width 0 and weight 1, so the tabs share the bar equally whatever their
        // label lengths.
        for (int i = 0; i < TAB_NAMES.length; i++) {
            TextView tab = new TextView(this);
            tab.setText(TAB_NAMES[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(12);
            tab.setTextColor(getResources().getColorStateList(R.color.main_tab_text));
            tab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.main_tab_icon, 0, 0);
            tab.setPadding(0, dp(6), 0, dp(4));
            // Captured per loop pass, so each listener switches to its own tab.
            final FragmentTabIndex index = FragmentTabIndex.values()[i];
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentView(index);
                }
            });
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        // The drawer panel is filled here and again each time closeOrOpenLeftView opens the
        // drawer, so it shows the current user.
        bindUserPanel(findViewById(R.id.frame_left_view));
        handler = new FrameHandler(this);
        MessageCenter.addHandler(handler);
        if (savedInstanceState != null) {
            // After recreation, FragmentManager restores the tab fragments under their tags.
            // setCurrentView then finds them and shows them instead of adding duplicates.
            currentTab = FragmentTabIndex.valueOf(savedInstanceState.getInt(EXTRA_TAB, 0));
        }
        // Falls back to the board tab on a fresh start, or when no tab was saved.
        setCurrentView(currentTab == null ? FragmentTabIndex.COMPETITIVE : currentTab);
        // The intent is handled only on a fresh create, so a recreation does not reopen its URL or
        // book.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 6 dp at density 2.625 gives 15.75 + 0.5 = 16.25,
     * which truncates to 16.
     */
    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this one.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * The tab asked for, the make-money target, a push URL (opened in a web page) and a deep-link
     * book (opened in the reader).
     */
    private void handleIntent(Intent intent) {
        // The default -1 is meant to map to null (see instance), and then no tab switch happens.
        FragmentTabIndex tab = FragmentTabIndex.valueOf(intent.getIntExtra(EXTRA_TAB, -1));
        if (tab != null) {
            setCurrentView(tab);
        }
        // Applied after the tab extra, so this target wins when both are present.
        if (MAKE_MONEY_TARGET.equals(intent.getStringExtra("other_activity"))) {
            setCurrentView(FragmentTabIndex.MAKE_MONEY);
        }
        String url = intent.getStringExtra("url");
        if (!TextUtils.isEmpty(url)) {
            Intent web = new Intent(this, WebViewActivity.class);
            web.putExtra("url", url);
            startActivity(web);
        }
        // The book is opened only when it has a non-empty id.
        Object book = intent.getSerializableExtra("h5_post_activity");
        if (book instanceof ShelfBook && !TextUtils.isEmpty(((ShelfBook) book).getBookId())) {
            ReaderNavigator.startReader(this, (ShelfBook) book, "");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the index, which onCreate turns back into the tab with FragmentTabIndex.valueOf.
        if (currentTab != null) outState.putInt(EXTRA_TAB, currentTab.index);
    }

    private static Fragment createFragment(FragmentTabIndex tab) {
        switch (tab) {
            case BOOK_SHELF:
                return new BookShelfFragment();
            case CATEGORY:
                return new CategoryWebFragment();
            case MAKE_MONEY:
                return new MakeMoneyFragment();
            case MY:
                return new MyPageFragment();
            // COMPETITIVE and any other value get the board fragment.
            default:
                return new CompetitiveFragment();
        }
    }

    /**
     * Shows the tab's fragment (created on first use) and hides the others. Leaving the shelf
     * ends its select mode.
     */
    public void setCurrentView(FragmentTabIndex tab) {
        // Ignores a null tab, and does nothing while finishing so no transaction is started on a
        // dying activity.
        if (tab == null || isFinishing()) {
            return;
        }
        // Leaving the shelf ends select mode. Switching to the shelf itself keeps the selection.
        if (tab != FragmentTabIndex.BOOK_SHELF && selectMode) {
            endSelectOperate();
        }
        // Any open group overlay closes on every switch, including a re-tap of the shelf tab.
        setGroupHide();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment target = fm.findFragmentByTag(tab.name());
        // Hides every visible tab fragment except the target. Hidden fragments keep their
        // instances, so switching back is cheap.
        for (FragmentTabIndex other : FragmentTabIndex.values()) {
            Fragment f = fm.findFragmentByTag(other.name());
            if (f != null && f != target && !f.isHidden()) ft.hide(f);
        }
        if (target == null) {
            // The tag is the enum name, which getShelfFragment and onUserChanged use to find the
            // fragment later.
            ft.add(R.id.frame_content, createFragment(tab), tab.name());
        } else {
            ft.show(target);
        }
        // Runs the transaction at once, so a findFragmentByTag right after sees the new fragment.
        // Allowing state loss stops calls made after onSaveInstanceState (for example from
        // onNewIntent) from throwing.
        ft.commitNowAllowingStateLoss();
        currentTab = tab;
        // Only the bar child at the tab's ordinal is selected; the rest are cleared.
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            tabBar.getChildAt(i).setSelected(i == tab.ordinal());
        }
    }

    private BookShelfFragment getShelfFragment() {
        // Null until the shelf tab has been shown once.
        return (BookShelfFragment) getSupportFragmentManager().findFragmentByTag(FragmentTabIndex.BOOK_SHELF.name());
    }

    public void closeOrOpenLeftView() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // Rebinds before opening, so a name or head change since the last open is shown.
            bindUserPanel(findViewById(R.id.frame_left_view));
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * The signed-in user's head: a circle with the first letter of the name; null when nobody is
     * signed in (the tabs then show the default head).
     */
    public Bitmap getUserHeader() {
        GlobalApp app = GlobalApp.getInstance();
        int userId = app.getMyUserId();
        // -1 means nobody is signed in; the cache is left untouched.
        if (userId == -1) {
            return null;
        }
        if (userHeader == null || headerUserId != userId) {
            String name = app.getUserNickName();
            // The head is a 48 dp square. The circle fills it and the letter is half its height.
            int size = dp(48);
            Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(getResources().getColor(R.color.main_accent));
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(size * 0.5f);
            paint.setTextAlign(Paint.Align.CENTER);
            // The first character of the name, or "?" when the name is empty or null.
            String letter = TextUtils.isEmpty(name) ? "?" : name.substring(0, 1);
            // Centres the letter vertically by putting its baseline below the centre by half of
            // (ascent + descent); ascent is negative. With size 132, ascent -60 and descent 16,
            // the baseline is 66 - (-44 / 2) = 88.
            canvas.drawText(letter, size / 2f, size / 2f - (paint.ascent() + paint.descent()) / 2, paint);
            userHeader = bm;
            headerUserId = userId;
        }
        return userHeader;
    }

    /**
     * Fills a user panel (the drawer's and the my page's) and wires its rows.
     */
    public void bindUserPanel(View panel) {
        // A panel that is not there is skipped. Every call sets the head, the name and fresh row
        // listeners again.
        if (panel == null) return;
        GlobalApp app = GlobalApp.getInstance();
        Bitmap head = getUserHeader();
        ImageView headView = (ImageView) panel.findViewById(R.id.user_panel_head);
        if (head != null) {
            headView.setImageBitmap(head);
        } else {
            headView.setImageResource(R.drawable.icon_dft_user_head);
        }
        String name = app.getUserNickName();
        ((TextView) panel.findViewById(R.id.user_panel_name)).setText(TextUtils.isEmpty(name) ? getString(R.string.txt_user_not_login) : name);
        View.OnClickListener rows = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any row tap closes the drawer if it is open, even when the tapped panel belongs
                // to the my page.
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
                int id = v.getId();
                if (id == R.id.user_panel_score) {
                    setCurrentView(FragmentTabIndex.MAKE_MONEY);
                } else if (id == R.id.user_panel_vip) {
                    ReaderNavigator.openMonthly(FrameActivity.this);
                } else if (id == R.id.user_panel_import) {
                    startActivity(ImportLocalBookActivity.createIntent(FrameActivity.this));
                } else if (id == R.id.user_panel_clear_cache) {
                    // Clearing the cache empties the image loader's memory and disk caches and
                    // FileCache, then confirms with a toast.
                    ImageLoader.getInstance().clearMemoryCache();
                    ImageLoader.getInstance().clearDiskCache();
                    FileCache.clearCache();
                    ToastUtil.show(R.string.txt_user_cache_cleared);
                }
            }
        };
        panel.findViewById(R.id.user_panel_score).setOnClickListener(rows);
        panel.findViewById(R.id.user_panel_vip).setOnClickListener(rows);
        panel.findViewById(R.id.user_panel_import).setOnClickListener(rows);
        panel.findViewById(R.id.user_panel_clear_cache).setOnClickListener(rows);
    }

    /**
     * After the user changed (message 1288): every tab and the drawer show the new head.
     */
    private void onUserChanged() {
        // Dropping the cache makes getUserHeader redraw for the new user.
        userHeader = null;
        bindUserPanel(findViewById(R.id.frame_left_view));
        for (FragmentTabIndex tab : FragmentTabIndex.values()) {
            Fragment f = getSupportFragmentManager().findFragmentByTag(tab.name());
            // Fragments that have no view yet are skipped; a fragment that exists but has no view
            // keeps its old head.
            if (f instanceof BaseMainPageFragment && f.getView() != null) {
                ((BaseMainPageFragment) f).updateUserHeader();
            }
            if (f instanceof MyPageFragment && f.getView() != null) {
                bindUserPanel(f.getView());
            }
        }
    }

    /**
     * Dims the screen under the shelf's float menu (on when it shows, off when it goes). The first
     * time the menu shows, the shelf's tips dot goes for good.
     */
    public void toggleOverlay() {
        // Turns the overlay on when it is hidden. It also stays on while a group is open, so
        // closing the float menu does not remove the group's dim.
        boolean show = overlayView.getVisibility() != View.VISIBLE || isGroupShow();
        overlayView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show && isHasTips()) {
            // Persisted, so isHasTips returns false from then on and the dot never comes back.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(PREF_MENU_SEEN, true).apply();
            BookShelfFragment shelf = getShelfFragment();
            if (shelf != null) shelf.setHasTips(false);
        }
    }

    public boolean isGroupShow() {
        return groupLayout.getVisibility() == View.VISIBLE;
    }

    private void showGroup(ShelfBookGroup group) {
        shownGroupId = group.getGroupId();
        groupNameView.setText(group.getGroupName());
        // Copies the group's books into a list of IBook for the adapter.
        List<IBook> books = new ArrayList<IBook>(group.getBooks());
        // One adapter is created on the first open and reused for every later group.
        if (groupAdapter == null) {
            groupAdapter = new ShelfBookAdapter(this, books);
            groupGrid.setAdapter(groupAdapter);
        }
        // Passes the current select mode, so a group opened during selection shows check marks.
        groupAdapter.setBooksInSelectMode(books, selectMode);
        overlayView.setVisibility(View.VISIBLE);
        groupLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reloads the open group from the shelf; a group that is gone or empty closes.
     */
    public void notifyGroup() {
        // Does nothing while no group is open.
        if (!isGroupShow()) return;
        ShelfBookGroup group = ShelfBookManager.getInstance().getGroup(shownGroupId);
        // Closes the overlay when the group was deleted or its last book left it.
        if (group == null || group.getBooks().isEmpty()) {
            setGroupHide();
        } else {
            groupNameView.setText(group.getGroupName());
            groupAdapter.setBooksInSelectMode(new ArrayList<IBook>(group.getBooks()), selectMode);
        }
    }

    public void setGroupHide() {
        // Returns early while the views are not bound yet.
        if (groupLayout == null) return;
        groupLayout.setVisibility(View.GONE);
        overlayView.setVisibility(View.GONE);
        shownGroupId = null;
    }

    /**
     * The tile of a book in the open group, or null when it is not drawn there.
     */
    public View getBookItemView(IBook book) {
        if (!isGroupShow() || groupAdapter == null || !(book instanceof ShelfBook)) return null;
        int index = groupAdapter.indexOfBook(book);
        // The holder is null when the tile is scrolled out of the grid or not laid out yet, and so
        // is the result.
        RecyclerView.ViewHolder holder = index < 0 ? null : groupGrid.findViewHolderForAdapterPosition(index);
        return holder == null ? null : holder.itemView;
    }

    /**
     * A shelf tile was tapped: in select mode it (un)selects the book; otherwise a book opens in
     * the reader, a group opens its overlay, the ad opens its target and the add tile goes to the
     * board.
     */
    public void onItemClick(IBook item) {
        if (item instanceof ShelfBook) {
            ShelfBook book = (ShelfBook) item;
            if (selectMode) {
                // Flips the book's selection, then redraws the shelf, the group grid and the
                // delete count.
                ShelfHelper.setBookSelected(book, !ShelfHelper.isBookSelected(book));
                refreshSelection();
            } else {
                ReaderNavigator.startReader(this, book, "");
            }
        } else if (item instanceof ShelfBookGroup) {
            showGroup((ShelfBookGroup) item);
        } else if (item instanceof AdvertData) {
            BookShelfFragment shelf = getShelfFragment();
            if (shelf != null) shelf.handleAdClick((AdvertData) item);
        } else if (item instanceof AddShelfData) {
            setCurrentView(FragmentTabIndex.COMPETITIVE);
        }
    }

    /**
     * A long press starts select mode with the pressed book selected; the shelf menu's manage
     * entry passes null and starts it with nothing selected.
     */
    public void onItemLongClick(ShelfBook book) {
        // Ignored when selection is already running or the shelf is not the current tab.
        if (selectMode || currentTab != FragmentTabIndex.BOOK_SHELF) return;
        BookShelfFragment shelf = getShelfFragment();
        if (shelf == null) return;
        selectMode = true;
        // Clears any selection left from before, so only the pressed book, or nothing, starts
        // selected.
        ShelfHelper.clearSelection();
        if (book != null) ShelfHelper.setBookSelected(book, true);
        shelf.setSelectMode(true);
        // The select bar takes the tab bar's place until endSelectOperate swaps them back.
        tabBar.setVisibility(View.GONE);
        selectBar.setVisibility(View.VISIBLE);
        refreshSelection();
    }

    private void refreshSelection() {
        BookShelfFragment shelf = getShelfFragment();
        // Calls setSelectMode(true) again so the shelf redraws its tiles with the current marks.
        if (shelf != null && selectMode) shelf.setSelectMode(true);
        if (groupAdapter != null && isGroupShow()) groupAdapter.notifyDataSetChanged();
        int count = ShelfHelper.getSelectedBooks().size();
        // The delete button shows the number of selected books, for example "delete (3)".
        deleteButton.setText(getString(R.string.txt_select_delete_count, count));
    }

    public void endSelectOperate() {
        selectMode = false;
        ShelfHelper.clearSelection();
        BookShelfFragment shelf = getShelfFragment();
        if (shelf != null) shelf.setSelectMode(false);
        // Takes the group grid out of select mode. The overlay is then closed by setGroupHide.
        if (groupAdapter != null) groupAdapter.setBooksInSelectMode(null, false);
        setGroupHide();
        selectBar.setVisibility(View.GONE);
        tabBar.setVisibility(View.VISIBLE);
    }

    public void doSelectAll() {
        // Redraws from the current ShelfHelper selection only; it selects nothing itself.
        refreshSelection();
    }

    public void doCancelSelectAll() {
        ShelfHelper.clearSelection();
        refreshSelection();
    }

    /**
     * The shelf's tips dot on its menu button: shown until the menu has been opened once.
     */
    public boolean isHasTips() {
        return !getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(PREF_MENU_SEEN, false);
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then an open group, then select mode, and only then leaves
        // the activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (isGroupShow()) {
            setGroupHide();
        } else if (selectMode) {
            endSelectOperate();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    public String getPageId() {
        return "FrameActivity";
    }

    @Override
    protected void onDestroy() {
        // Unregisters the handler and drops its queued messages before the activity goes, so none
        // arrives later.
        MessageCenter.removeHandler(handler);
        handler.removeCallbacksAndMessages(null);
        GlobalApp.getInstance().removeActivity(this);
        super.onDestroy();
    }

    private static class FrameHandler extends Handler {
        /**
         * A weak reference, so a queued message does not keep a destroyed activity in memory.
         */
        private final WeakReference<FrameActivity> ref;

        FrameHandler(FrameActivity activity) {
            // Bound to the main looper, so onUserChanged touches views on the UI thread whatever
            // thread posted the message.
            super(Looper.getMainLooper());
            ref = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FrameActivity activity = ref.get();
            // Other message codes are ignored, and so are messages that arrive once the activity
            // is gone or finishing.
            if (activity != null && !activity.isFinishing() && msg.what == MSG_USER_CHANGED) {
                activity.onUserChanged();
            }
        }
    }
}
