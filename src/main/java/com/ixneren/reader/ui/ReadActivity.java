/*
 * Runs the reading screen for a book opened from an intent's path, its URI or its "ChapterIntent"
 * ReadIntent extra, on top of the FBReaderApp engine, and wires the page widget, the pull-down
 * scroll view, the menu controller and the chapter drawer together. Lifecycle callbacks manage the
 * status bar, brightness, background, banner ad and the reading-time minutes that become earn
 * records. Each chapter change runs VIP reporting, the privilege-chapter counter, subsidy
 * submission, VIP purchase checks and interstitial ads, with state kept in AppPreferences and in
 * fields here. One main-looper handler, created before super.onCreate, runs the delayed banner
 * setup, listen refreshes and monthly-payment retries, and receives MessageCenter messages.
 */
package com.ixneren.reader.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixneren.ads.AdvertManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.manager.AdActivityManager;
import com.ixneren.live.LivePageLauncher;
import com.ixneren.reader.book.BookShelfAdder;
import com.ixneren.reader.index.entity.ListenBookBean;
import com.ixneren.reader.index.entity.VideoInfoToChapter;
import com.ixneren.reader.monthly.MonthlyUtil;
import com.ixneren.reader.ui.dialog.GrilListenBookDialog;
import com.ixneren.reader.ui.dialog.ReadChapterAdDialog;
import com.ixneren.reader.ui.dialog.ReadChapterVipDialog;
import com.ixneren.reader.ui.dialog.SampleConfirmDialog;
import com.ixneren.reader.ui.util.AppPreferences;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.EarnTaskManager;
import com.ixneren.reader.ui.util.ReadScreenHelper;
import com.ixneren.reader.ui.util.ShelfBookManager;
import com.ixneren.reader.ui.util.StatisticsManager;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.VolumeAndMarkView;
import com.ixneren.reader.ui.view.readmenu.ReadMenuWidget;
import com.ixneren.reader.util.EarnMoneyUtil;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.comment.CommentManager;
import com.ixneren.readerapi.comment.bean.CommentItem;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.db.CacheDatabase;
import com.ixneren.readerapi.db.ShelfBookDao;
import com.ixneren.readerapi.entity.AccountData;
import com.ixneren.readerapi.entity.Chapter;
import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.LogItem;
import com.ixneren.readerapi.entity.PrivilegeVipSwitchBean;
import com.ixneren.readerapi.entity.ReadIntent;
import com.ixneren.readerapi.entity.SOURCE_TYPE;
import com.ixneren.readerapi.entity.ShelfBook;
import com.ixneren.readerapi.entity.VipStatusBean;
import com.ixneren.readerapi.network.RequestTask;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.ApiRequest;
import com.ixneren.readerapi.network.request.RecommendRequest;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseCallback;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.DataCache;
import com.ixneren.readerapi.utils.JsonUtil;
import com.ixneren.readerapi.utils.Logger;
import com.markmao.pullscrollview.ui.widget.ReadPullScrollView;
import com.mianfeia.book.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geometerplus.android.fbreader.PopupPanel;
import org.geometerplus.android.fbreader.SQLiteBooksDatabase;
import org.geometerplus.android.fbreader.SetScreenOrientationAction;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.fbreader.FBView;
import org.geometerplus.fbreader.formats.BasicChapterReader;
import org.geometerplus.fbreader.formats.IChapterReadBook;
import org.geometerplus.fbreader.formats.m17k.MTxtNovelReader;
import org.geometerplus.fbreader.formats.txt.MTxtReader;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.fbreader.library.M17kPlainTxtBook;
import org.geometerplus.fbreader.library.MTxtBook;
import org.geometerplus.fbreader.library.ReadBook;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.filesystem.ZL17KPlainTxtFile;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.filesystem.ZLTxtFile;
import org.geometerplus.zlibrary.core.library.ZLibrary;
import org.geometerplus.zlibrary.core.util.ZLColor;
import org.geometerplus.zlibrary.core.view.ZLView;
import org.geometerplus.zlibrary.text.hyphenation.ZLTextHyphenator;
import org.geometerplus.zlibrary.text.view.style.ZLTextBaseStyle;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidActivity;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidLibrary;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the drawer listener, the EarnMoneyHost (through getSourceSign and
 * getAdSpecificId), the comment listener and the turn listener of the pull-down scroll view.
 */
public final class ReadActivity  extends ZLAndroidActivity implements DrawerLayout.DrawerListener, EarnMoneyUtil.EarnMoneyHost, CommentManager.CommentListener, ReadPullScrollView.OnTurnListener {

	/**
	 * Intent extra key for a direct file path; fileFromIntent reads the same "BookPath" literal.
	 */
	public static final String BOOK_PATH = "BookPath";
	/**
	 * Request codes matched in onActivityResult; handleReloadResult also takes the same values as
	 * result codes.
	 */
	public static final int requestTextReload = 2;
	public static final int requestTextSettings = 1;
	public static final int requestCancelAction = 3;
	public static final int dialogActionCancel = 1;
	public static final int dialogActionConfirm = 2;
	public static final int dialogActionListen = 3;
	/**
	 * Last asset bitmap decoded by applyBackground, kept so recycleBackgroundBitmap can free it.
	 */
	private Bitmap backgroundBitmap;
	/**
	 * Set to the EarnTaskManager singleton by initGuideMask and nulled in onDestroy; the
	 * read-start timestamp it holds is the base for every minutes calculation here.
	 */
	private EarnTaskManager readTimeTracker;
	private AppPreferences appSettings = null;
	private ImageView guideMaskView;
	private FBReaderApp readerApp;
	private ReadMenuController menuController;
	private ReadMenuWidget readMenuWidget;
	private ZLAndroidWidget zlWidget;
	DrawerLayout drawerLayout;
	/**
	 * Set by openVolumeDrawer and cleared by closeVolumeDrawer; onNewIntent closes the drawer
	 * while it is true.
	 */
	private boolean drawerShown = false;
	private TextView headerTipsView;
	private View backgroundView;
	private ImageView bookMarkIcon;
	/**
	 * Filled by fileFromIntent and filled again in onCreate from the same extra; its book id tags
	 * the statistics logs.
	 */
	ReadIntent readIntent;
	/**
	 * Message id that scheduleListenRefresh posts and deduplicates on the handler.
	 */
	private static final int msgRefreshListen = 513;
	/**
	 * Taken from a ReadIntent flag in fileFromIntent for the plain-txt chapter path.
	 */
	private boolean pageRefreshing;
	private Handler handler;
	/**
	 * Each result bumps monthlyRetryCount, so checkMonthlyPayment stops after maxMonthlyRetries
	 * answers; SUCCESS and any other final result clear monthlyBookId, which ends all retries.
	 */
	private MonthlyUtil.MonthlyCallback monthlyCallback = new MonthlyUtil.MonthlyCallback() {
		@Override
		public void onResult(MonthlyUtil.MonthlyResult result) {
			// Results can arrive after the screen is closing; they are dropped then.
			if (isFinishing()) return;
			monthlyRetryCount++;
			switch (result) {
				case SUCCESS:
					monthlyBookId = null;
					// On success the banner group is hidden along with its ad view.
					if (groupView != null) {
						groupView.removeView(bannerAdView);
						groupView.setVisibility(View.GONE);
					}
					ToastUtil.show("包月支付成功");
					break;
				case NO_RESULT:
					// 暂无结果，稍后重试
					scheduleMonthlyRetry(monthlyRetryDelayMillis);
					break;
				default:
					monthlyBookId = null;
					break;
			}
		}
	};
	/**
	 * Book id of a pending monthly payment, set by handler message 1312; while it is non-empty,
	 * onResume and NO_RESULT schedule checks.
	 */
	private String monthlyBookId;
	/**
	 * A 20 s wait between monthly checks that returned no result or were skipped because the
	 * network was down.
	 */
	private static final long monthlyRetryDelayMillis = 20000L;
	private static final int maxMonthlyRetries = 5;
	/**
	 * Reset to 0 by message 1312; counts callback results, not offline waits.
	 */
	private int monthlyRetryCount = 0;
	/**
	 * Single shared instance, so removeCallbacks in scheduleMonthlyRetry and ActivityHandler can
	 * cancel the one pending retry.
	 */
	private Runnable retryRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) checkMonthlyPayment();
		}
	};

	public static interface RepaintListener {
		void repaint();
	}

	@Override
	protected ZLApplication createApplication() {
		return createReaderApp();
	}

	public boolean getPageRefreshing() {
		return pageRefreshing;
	}

	public void setPageRefreshing(boolean pageRefreshing) {
		this.pageRefreshing = pageRefreshing;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = false;
		try {
			result = super.dispatchTouchEvent(ev);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	public ZLFile fileFromIntent(Intent intent) {
		String filePath = intent.getStringExtra("BookPath");
		if (filePath == null) {
			final Uri data = intent.getData();
			if (data != null) {
				filePath = data.getPath();
			}
		}
		final ZLFile file = filePath != null ? ZLFile.createFileByPath(filePath) : null;
		ZLFile result = file;
		// With no path, the result starts as null and is built only from the "ChapterIntent"
		// extra.
		if (file == null) {
			Bundle extra = intent.getExtras();
			if(extra != null && extra.containsKey("ChapterIntent")) {
				readIntent = (ReadIntent) extra.get("ChapterIntent");
				if(readIntent != null) {
					Logger.log(this, ">>>>>>>>>>>>>>>>>>" + readIntent.toString());
					// ST_LOCALFILE only logs here, so result stays null and neither a file nor a
					// banner comes from this branch.
					if (readIntent.getSourceType().equals(SOURCE_TYPE.ST_LOCALFILE)) {
						Logger.log(this, "fileFromIntent getSourceType  is ST_LOCALFILE ");
					} else if (readIntent.getSourceType().equals(SOURCE_TYPE.ST_LOCALFILE_TXT)
							|| readIntent.getSourceType() == SOURCE_TYPE.ST_LOCALFILE_TXT_DIRECTORY) {
						Logger.log(this, "fileFromIntent getSourceType  is ST_LOCALFILE_TXT ");
						String chapterId = readIntent.getChapterId();
						Log.e("zxing", "local book Bookid:" + readIntent.getBookId()
						+ ",bookName:" + readIntent.getBookName()
						+ ",ChapterID:" + chapterId);
						ZLTxtFile txtFile = new ZLTxtFile(readIntent.getBookId(), readIntent.getBookName(), chapterId);
						txtFile.setChapterName(readIntent.getChapterName());

						txtFile.setShelfBook(readIntent.getShelfBook());
						// Directory launches open at the chosen chapter; other txt launches resume
						// at the stored position.
						txtFile.setUsingStoredPosition(readIntent.sourceType != SOURCE_TYPE.ST_LOCALFILE_TXT_DIRECTORY);
						// A start bookmark always wins: it forces the stored position on, and its
						// tag becomes the chapter to open.
						if (readIntent.getStartPosition() != null) {
							txtFile.setUsingStoredPosition(true);
							txtFile.setBookMark(readIntent.getStartPosition());
							txtFile.setChapterId(readIntent.getStartPosition().getTag());
						}
						result = txtFile;
					} else {
						// All remaining source types land here, so this file type is the default
						// for chapter-based books.
						String chapterId = readIntent.getChapterId();
						final ZL17KPlainTxtFile plainTxtFile = new ZL17KPlainTxtFile(readIntent.getBookId(), readIntent.getBookName(), chapterId);

						plainTxtFile.setShelfBook(readIntent.getShelfBook());
						setPageRefreshing(readIntent.ismDumpToMiGuPay());
						// ST_BOOKDIRECTORY opens the picked chapter instead of the saved position;
						// a start bookmark below overrides this too.
						plainTxtFile.setUsingStoredPosition(!readIntent.sourceType.equals(SOURCE_TYPE.ST_BOOKDIRECTORY));
						if (readIntent.getStartPosition() != null) {
							plainTxtFile.setUsingStoredPosition(true);
							plainTxtFile.setBookMark(readIntent.getStartPosition());
							plainTxtFile.setChapterId(readIntent.getStartPosition().getTag());
						}
						result = plainTxtFile;
					}

					// Message 1283 goes out with the shelf book for every non-null ReadIntent,
					// including the ST_LOCALFILE case that yields no file.
					Message msg = Message.obtain();
					msg.what = 1283;
					msg.obj = readIntent.getShelfBook();
					MessageCenter.send(msg);
				}
			}

			// Reached only when the ReadIntent built a file; the banner decision is deferred to
			// scheduleAdBanner.
			if (result != null) {
				scheduleAdBanner(result.getShelfBook().getBookId());
			}
		}

		return result;
	}

	/**
	 * Both stay -1 when the launching intent lacks the extra; they are returned through the
	 * EarnMoneyHost getters.
	 */
	private int sourceSign = -1;
	private int adSpecificId = -1;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Made before super.onCreate, which opens the book: fileFromIntent schedules the banner on it.
		handler = new ActivityHandler(this);
		super.onCreate(savedInstanceState);

		// Lets the window lay out past the screen edges; on KitKat and later the status bar is
		// also made translucent.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		appSettings = AppPreferences.getInstance();
		// The handler is registered with MessageCenter for the activity's life and removed again
		// in onDestroy.
		MessageCenter.addHandler(handler);
		final FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
		// Orientation actions are registered by name, so onResume can run the stored orientation
		// through doAction.
		fbReader.addAction("screenOrientationPortrait", new SetScreenOrientationAction(this, fbReader, "portrait"));
		fbReader.addAction("screenOrientationLandscape",	new SetScreenOrientationAction(this, fbReader, "landscape"));
		GlobalApp.getInstance().pushActivity(this);
		menuController = new ReadMenuController(this, readMenuWidget);
		menuController.init();
		// initGuideMask also assigns readTimeTracker, so it must run before the start time is set
		// on the next line.
		initGuideMask();
		// Reading time counts from the opening of the book, as it does from each return (onRestart).
		readTimeTracker.setReadStartTime(System.currentTimeMillis());
		if (getIntent() != null) {
			sourceSign = getIntent().getIntExtra("EXTRA_SOURCE_SIGN", -1);
			adSpecificId = getIntent().getIntExtra("EXTRA_AD_SPECIFIC_ID", -1);
		}
		// getIntent() is assumed non-null here, unlike the guarded reads just above.
		Bundle extra = getIntent().getExtras();
		if(extra != null && extra.containsKey("ChapterIntent")) {
			readIntent = (ReadIntent) extra.get("ChapterIntent");
			// The listen check runs only for Type_IxneRen shelf books. Other books make no
			// listen request.
			if (readIntent != null && readIntent.getShelfBook() != null
					&& readIntent.getShelfBook().getBookType() == IBook.BookType.Type_IxneRen.ordinal()) {
				//检查该书是否支持听书
				checkListenBook(readIntent.getShelfBook());
			}
		}

		AdvertManager.getCachedAd(false);
		// Fetched at open so privilegeBean and its price are ready when onChapterChanged and
		// submitSubsidyIfNeeded need them.
		requestVipSwitch();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		String readTimeKey = readTimeTracker.getReadTimeKey();
		long starttime = readTimeTracker.getReadStartTime();
		// The start mark is reset right away, so a later closeReading or save counts only the time
		// after this point.
		readTimeTracker.setReadStartTime(System.currentTimeMillis());
		long endtime = System.currentTimeMillis();
		Logger.log(this, readTimeKey + "start = " + starttime + " endtime = " + endtime);
		// Integer division floors: 479,000 ms gives 479 s, then 7 minutes; anything under 60 s
		// reports 0.
		int time = (int) ((endtime - starttime) / 1000 / 60);

		LogItem logItem = new LogItem();
		if (readIntent != null) {
			logItem.setDid(readIntent.getBookId());
		}
		logItem.setPft("2004");
		logItem.setPfp("4-60");
		logItem.setMsg("" + time);
		StatisticsManager.getInstance().addLog(logItem);

		if (!TextUtils.isEmpty(readTimeKey)) {
			Logger.log(this, readTimeKey + "readTime = " + time);
			int localTime = readTimeTracker.getLocalReadTime(readTimeKey);
			// Example: 7 new minutes plus 5 stored gives a record of 12; when no minutes are
			// stored, only the new ones count.
			EarnMoneyUtil.EarnRecordHelper.addRecord(localTime > 0 ? time + localTime : time, 2);
			readTimeTracker.setLocalReadTime(readTimeKey, 0);
		}

		getZLWidget().closeDialog();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		readTimeTracker.setReadStartTime(System.currentTimeMillis());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.log(this, "?>>>>>>>>?>????????>?>?>?>??>?>?>?>>onDestroy");

		ZLAndroidWidget widget = getZLWidget();
		if (widget != null) {
			widget.close();
		}

		MessageCenter.removeHandler(handler);
		readTimeTracker = null;
		appSettings = null;

		if (menuController != null) {
			menuController.release();
			menuController = null;
		}

		if (readMenuWidget != null) {
			readMenuWidget.destroy();
			readMenuWidget = null;
		}

		if (volumeAndMarkView != null) {
			volumeAndMarkView.release();
		}

		if (handler != null) {
			// A null token removes every pending message and callback, including retryRunnable and
			// the posted banner runnable.
			handler.removeCallbacksAndMessages(null);
		}

		if (drawerLayout != null) {
			drawerLayout.removeDrawerListener(this);
		}
		GlobalApp.getInstance().removeActivity(this);

		System.gc();
		System.gc();
		System.gc();

		removeBannerAd();
		AdActivityManager.onDestroy(this);
	}

	public AppPreferences getAppSettings() {
		return appSettings;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu pMenu) {
		final ZLAndroidLibrary zlibrary = (ZLAndroidLibrary) ZLibrary.Instance();
		if (!zlibrary.isKindleFire() && !zlibrary.ShowStatusBarOption.getValue()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		return super.onPrepareOptionsMenu(pMenu);
	}

	@Override
	public void onOptionsMenuClosed(Menu pMenu) {
		super.onOptionsMenuClosed(pMenu);
		final ZLAndroidLibrary zlibrary = (ZLAndroidLibrary) ZLibrary.Instance();
		if (!zlibrary.isKindleFire() &&	!zlibrary.ShowStatusBarOption.getValue()) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem pItem) {
		final ZLAndroidLibrary zlibrary = (ZLAndroidLibrary) ZLibrary.Instance();
		if (!zlibrary.isKindleFire() &&	!zlibrary.ShowStatusBarOption.getValue()) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		return super.onOptionsItemSelected(pItem);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		final String action = intent.getAction();
		final Uri data = intent.getData();

		Bundle extra = intent.getExtras();
		if(extra != null && extra.containsKey("ChapterIntent")) {
			final ZLFile file = fileFromIntent(intent);
			if (file != null && file instanceof ZL17KPlainTxtFile) {
				final ZL17KPlainTxtFile plainTxtFile = (ZL17KPlainTxtFile) file;
				final String chapterId = plainTxtFile.getChapterId();
				final Bookmark bookmark = plainTxtFile.getBookMark();
				final FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
				if (fbReader != null && fbReader.Model != null && fbReader.Model.Book != null
						&& fbReader.Model.Book.File != null) {

					final ShelfBook book = fbReader.Model.Book.File.getShelfBook();
					// 如果是当前书，调用GoTo到指定章节；若非当前书，目前不做处理
					if (book != null && TextUtils.equals(plainTxtFile.getBookId(), String.valueOf(book.getBookId()))) {
						// Book ids are compared as strings, since the shelf book's id is turned
						// into one with String.valueOf.
						fbReader.BookTextView.gotoChapter(plainTxtFile.getBookId(), chapterId, bookmark);
					}
				}
			} else if (file != null && file instanceof ZLTxtFile) {

				final FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
				if (fbReader != null) {
					// Clearing Model first makes openFile build a new model instead of reusing the
					// open one.
					fbReader.Model = null;
					fbReader.openFile(file, getPostponedInitAction());
					if (fbReader.getViewWidget() != null) {
						fbReader.getViewWidget().repaint();
					}
				}

			} else {
				setIntent(intent);
				final FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
				if (fbReader != null) {
					fbReader.Model = null;
					fbReader.openFile(file, getPostponedInitAction());
					if (fbReader.getViewWidget() != null) {
						fbReader.getViewWidget().repaint();
					}
				}
				// This path skips the routing below and the drawer close.
				return;
			}
		}

		final FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
		// History launches and plain intents go to the base class; "fbreader-action" view URIs run
		// an engine action named by the scheme-specific part; search intents are dropped.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			super.onNewIntent(intent);
		} else if (Intent.ACTION_VIEW.equals(action) && data != null && "fbreader-action".equals(data.getScheme())) {
			fbReader.doAction(data.getEncodedSchemeSpecificPart(), data.getFragment());
		} else if (!Intent.ACTION_SEARCH.equals(action)){
			super.onNewIntent(intent);
		}
		if (drawerShown){
			closeVolumeDrawer();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private boolean windowFlagSuppressed = false;

	@Override
	public void onResume() {
		super.onResume();

		if (!windowFlagSuppressed) {
			hideStatusBar();
		}

		final ZLApplication application = FBReaderApp.Instance();
		if (application == null) return;
		ZLView view = application.getCurrentView();
		if (view == null) return;
		view.stopPendingLoadPageData();
		Log.d("READ", "onResume");
		PopupPanel.restoreVisibilities(FBReaderApp.Instance());
		if (appSettings.isSystemBrightness()) {
			resetScreenBrightness();
		} else {
			// A window left at the default brightness (-1) reads as 0 here, so it is set to 70%.
			int level = (int) getWindowBrightnessPercent();
			if (level == 0) {
				setScreenBrightness(70);
			}
		}

		appSettings.refreshSettings();
		final String orientation = appSettings.getScreenOrientation();
		// With no stored orientation, portrait is stored and applied through the action registered
		// in onCreate.
		if (orientation.equals("")) {
			appSettings.setScreenOrientation("screenOrientationPortrait");
			application.doAction(appSettings.getScreenOrientation(), "");
		}

		ReadScreenHelper.onResume(this);

		// Whichever branch runs, the steps below finish with force-hide off and the bookmark icon
		// hidden.
		final List<Bookmark> currPageBookmarks = ZLApplication.Instance().getCurrentView().getBookmarksInCurPage();
		//根据当前页是否存在书签，设置是否强制隐藏书签图标
		FBView fbView = (FBView) view;
		if (currPageBookmarks != null && !currPageBookmarks.isEmpty()) {
			fbView.setForceHideBookMark(false);

			getZLWidget().repaint();
		} else {
			fbView.setForceHideBookMark(true);

			getZLWidget().repaint();
		}

		fbView.setForceHideBookMark(true);
		getZLWidget().repaint();

		updateBookmarkIcon();

		// 恢复时正常显示书签
		fbView.setForceHideBookMark(false);
		getZLWidget().repaint();
		hideBookmarkIcon();

		applyBackground();
		if (bannerAdView != null) {
			bannerAdView.resume();
		}

		// Picks a pending monthly check back up 2 s after the user returns; it does nothing when
		// monthlyBookId is empty.
		scheduleMonthlyRetry(2000L);

	}

	/**
	 * At most one retry is ever queued: a new request replaces the pending one and restarts its
	 * delay.
	 */
	private void scheduleMonthlyRetry(long delay) {
		if (TextUtils.isEmpty(monthlyBookId)) return;
		handler.removeCallbacks(retryRunnable);
		handler.postDelayed(retryRunnable, delay);
	}

	/**
	 * Stops when finishing, when no book id is pending, or after maxMonthlyRetries answers.
	 * Example: answers 0 to 4 each allow one more request, so at most 5 checks run; offline waits
	 * add to no count and can repeat.
	 */
	private void checkMonthlyPayment() {
		if (isFinishing() || TextUtils.isEmpty(monthlyBookId) || monthlyRetryCount >= maxMonthlyRetries)
			return;
		if (AppUtils.isNetworkAvailable()) {
			MonthlyUtil.checkMonthly(monthlyBookId, monthlyCallback);
		} else {
			// 网络不可用，稍后重试
			scheduleMonthlyRetry(monthlyRetryDelayMillis);
		}
	}

	@Override
	public void onStop() {
		// Popup windows and the widget dialog close before the activity stops being visible.
		PopupPanel.removeAllWindows(FBReaderApp.Instance(), this);
		getZLWidget().closeDialog();
		super.onStop();
	}

	protected FBReaderApp createReaderApp() {
		// The books database is created only when no instance exists yet, so reopening the screen
		// reuses it.
		if (SQLiteBooksDatabase.Instance() == null) {
			new SQLiteBooksDatabase(this, "READER");
		}
		return new FBReaderApp(this);
	}

	/**
	 * Returns the same flag that checkListenBook sets from the book's listen support.
	 */
	public boolean checkVipPrivilege() {
		return isVipPrivilegeActive();
	}

	@Override
	public boolean onSearchRequested() {
		final FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
		final ZLApplication.PopupPanel popup = fbReader.getActivePopup();
		fbReader.hideActivePopup();

		final SearchManager manager = (SearchManager) getSystemService(SEARCH_SERVICE);
		manager.setOnCancelListener(new SearchManager.OnCancelListener() {
			public void onCancel() {
				if (popup != null) {
					fbReader.showPopup(popup.getId());
				}
				manager.setOnCancelListener(null);
			}
		});
		startSearch(fbReader.TextSearchPatternOption.getValue(), true, null, false);
		return true;
	}

	/**
	 * Takes the activity result code: settings need nothing, a reload refreshes book info,
	 * hyphenation language and text caches before repainting, and a cancel reloads the book.
	 */
	private void handleReloadResult(int requestType) {
		final FBReaderApp fbreader = (FBReaderApp) FBReaderApp.Instance();
		switch (requestType) {
			case requestTextSettings:
				break;
			case requestTextReload:
				final BookModel bookModel = fbreader.Model;
				if (bookModel != null) {
					final ReadBook book = bookModel.Book;
					if (book != null) {
						book.reloadInfoFromDatabase();
						ZLTextHyphenator.Instance().load(book.getLanguage());
					}
				}
				fbreader.clearTextCaches();
				if (fbreader.getViewWidget() != null) {
					fbreader.getViewWidget().repaint();
				}
				break;
			case requestCancelAction:
				fbreader.reloadBook();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For the cancel request the result code is shifted to a zero-based index, so resultCode 1
		// runs cancel action 0.
		switch (requestCode) {
			case requestTextReload:
			case requestTextSettings:
				handleReloadResult(resultCode);
				break;
			case requestCancelAction:
				((FBReaderApp) FBReaderApp.Instance()).runCancelAction(resultCode - 1);
				break;
		}
	}

	@Override
	protected Runnable getPostponedInitAction() {
		return null;
	}

	@Override
	public ZLAndroidWidget getZLWidget() {
		return (ZLAndroidWidget) findViewById(R.id.main_view);
	}

	@Override
	protected void initLayout() {
		CommentManager.getInstance().addListener(this);
		setContentView(R.layout.read_main);
		drawerLayout = (DrawerLayout) findViewById(R.id.read_main_host_layout);
		groupView = (LinearLayout) findViewById(R.id.read_group_view);
		// Locked closed so edge swipes cannot open it; onDrawerOpened unlocks it and
		// onDrawerClosed locks it again.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawerLayout.addDrawerListener(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		bookMarkIcon = (ImageView) findViewById(R.id.iv_book_mark);
		ReadPullScrollView scrollView = (ReadPullScrollView) findViewById(R.id.scroll_view);
		scrollView.setHeader((ImageView) findViewById(R.id.header_view));
		scrollView.setOnTurnListener(this);
		headerTipsView = (TextView) findViewById(R.id.header_tips_view);

		backgroundView = findViewById(R.id.read_main_layout);
		zlWidget = (ZLAndroidWidget) findViewById(R.id.main_view);
		zlWidget.setParentContainer(scrollView);
		readMenuWidget = (ReadMenuWidget) findViewById(R.id.read_main_menu);

		final ZLTextBaseStyle baseStyle = ZLTextStyleCollection.Instance().getBaseStyle();
		Logger.debug("zxing", "阅读默认字号：" + String.valueOf(baseStyle.getFontSize()));
		// Reports the default base font size as an event once per layout.
		reportPageEvent("2004", "4-20", String.valueOf(baseStyle.getFontSize()));
	}

	@Override
	public String getPageId() {
		return "readActivity";
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {

	}

	@Override
	public void onDrawerOpened(View drawerView) {
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

		FBReaderApp fbReaderApp = (FBReaderApp)FBReaderApp.Instance();
		if (fbReaderApp == null) {
			return;
		}
		ShelfBook shelfBook = null;
		Chapter currentChapter = null;
		if (fbReaderApp.Model!=null && fbReaderApp.Model.Book instanceof M17kPlainTxtBook) {
			ZL17KPlainTxtFile myFile = (ZL17KPlainTxtFile) ((M17kPlainTxtBook)fbReaderApp.Model.Book).File;
			if (myFile == null || myFile.getShelfBook() == null) {
				return;
			} else {
				shelfBook = myFile.getShelfBook();
			}
			MTxtNovelReader mTxtNovelReader = ((M17kPlainTxtBook)fbReaderApp.Model.Book).getReader();
			currentChapter = mTxtNovelReader != null? mTxtNovelReader.getReadingChapter() : null;
		} else if (fbReaderApp.Model!=null && fbReaderApp.Model.Book!=null && fbReaderApp.Model.Book.File != null && fbReaderApp.Model.Book.File.getShelfBook() != null && fbReaderApp.Model.Book instanceof MTxtBook) {
			ZLTxtFile myFile = (ZLTxtFile) ((MTxtBook)fbReaderApp.Model.Book).File;
			if (myFile == null || myFile.getShelfBook() == null) {
				return;
			} else {
				shelfBook = myFile.getShelfBook();
				// The shelf book is marked Type_Txt so that later type checks, such as
				// createCurrentBookmark, take the local txt branch.
				shelfBook.setBookType(IBook.BookType.Type_Txt.ordinal());
				MTxtReader mTxtReader = ((MTxtBook)fbReaderApp.Model.Book).getReader();
				currentChapter = mTxtReader != null? mTxtReader.getReadingChapter() : null;
			}
		}
		if (volumeAndMarkView!=null) {
			volumeAndMarkView.loadBook(shelfBook, currentChapter);
		}
	}

	VolumeAndMarkView volumeAndMarkView;
	@Override
	public void onDrawerClosed(View drawerView) {
		// Relocks the drawer and clears the drawer's views, so the next open loads them again.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		closeVolumeDrawer();
		if (volumeAndMarkView!=null) {
			volumeAndMarkView.removeAllViews();
		}
	}

	@Override
	public void onDrawerStateChanged(int newState) {

	}

	/**
	 * Shows the theme icon when the current page has any bookmark, otherwise hides it.
	 */
	private void updateBookmarkIcon() {
		final List<Bookmark> currPageBookmarks = ZLApplication.Instance().getCurrentView().getBookmarksInCurPage();
		if (currPageBookmarks != null && !currPageBookmarks.isEmpty()) {
			showBookmarkIconForTheme();
		}
		else {
			hideBookmarkIcon();
		}
	}

	/**
	 * Picks the icon for the stored wallpaper key; an unmatched key keeps the previous drawable
	 * but still makes the icon visible.
	 */
	public void showBookmarkIconForTheme() {
		switch (appSettings.getReadWallpaper()) {
			case "READWALLPAPER_BLUEGRAY":
				bookMarkIcon.setImageDrawable(getResources().getDrawable(R.drawable.book_mark_bluegray));
				break;
			case "READWALLPAPER_EYESHELT":
				bookMarkIcon.setImageDrawable(getResources().getDrawable(R.drawable.book_mark_eyeshelt));
				break;
			case "READWALLPAPER_NIGHT":
				bookMarkIcon.setImageDrawable(getResources().getDrawable(R.drawable.book_mark_night));
				break;
			case "READWALLPAPER_PAPER":
				bookMarkIcon.setImageDrawable(getResources().getDrawable(R.drawable.book_mark_paper));
				break;
			case "READWALLPAPER_PINK":
				bookMarkIcon.setImageDrawable(getResources().getDrawable(R.drawable.book_mark_pink));
				break;
			case "READWALLPAPER_RICE":
				bookMarkIcon.setImageDrawable(getResources().getDrawable(R.drawable.book_mark_rice));
				break;
			case "READWALLPAPER_WOOD":
				bookMarkIcon.setImageDrawable(getResources().getDrawable(R.drawable.book_mark_wood));
				break;
			case "READWALLPAPER_XUAN":
				bookMarkIcon.setImageDrawable(getResources().getDrawable(R.drawable.book_mark_xuan));
				break;
			case "READWALLPAPER_YANGPI":
				bookMarkIcon.setImageDrawable(getResources().getDrawable(R.drawable.book_mark_yangpi));
				break;
		}
		bookMarkIcon.setVisibility(View.VISIBLE);
	}

	public void hideBookmarkIcon() {
		bookMarkIcon.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (KeyEvent.KEYCODE_MENU == keyCode) {
			toggleMenu();
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (isGuideMaskVisible()) {
				this.guideMaskView.setVisibility(View.GONE);
			} else if (menuController.isShowing()) {
				menuController.hide();
			} else if (volumeAndMarkView!=null && drawerLayout.isDrawerOpen(volumeAndMarkView)) {
				closeVolumeDrawer();
			} else {
				closeReading();
			}
		} else if ((zlWidget == null || !zlWidget.onKeyDown(keyCode, event)) && !super.onKeyDown(keyCode, event)) {
			result = false;
		}
		return result;
	}

	@Override
	public void onPause(){
		super.onPause();
		Logger.log(this, "ReadActivity onPause");
		dismissPopupWindow();
		ReadScreenHelper.onPause(this);
		if (isFinishing()) {
			CommentManager.getInstance().removeListener(this);
			CommentManager.getInstance().clear();
		}
		if (bannerAdView != null) {
			bannerAdView.pause();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		final View v = findViewById(R.id.main_view);
		return (v != null && v.onKeyUp(keyCode, event)) || super.onKeyUp(keyCode, event);
	}

	/**
	 * Adds a bookmark at the chapter being read, picking the model class by the shelf book's type;
	 * it returns null when there is no shelf book, no reader, no current chapter or another type.
	 */
	private Bookmark createCurrentBookmark() {
		Bookmark bookmark = null;
		final FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
		if (fbReader.Model != null && fbReader.Model.Book != null && fbReader.Model.Book.File != null
				&& fbReader.Model.Book.File.getShelfBook() != null) {
			final ShelfBook book = fbReader.Model.Book.File.getShelfBook();

			if (book.getBookType() == IBook.BookType.Type_IxneRen.ordinal() || book.getBookType() == IBook.BookType.Type_Migu.ordinal()) {
				M17kPlainTxtBook myBook = (M17kPlainTxtBook) fbReader.Model.Book;
				if (myBook != null && myBook.File != null) {
					MTxtNovelReader mTxtNovelReader = myBook.getReader();
					if (mTxtNovelReader != null && mTxtNovelReader.getReadingChapter() != null) {
						Chapter chapter = mTxtNovelReader.getReadingChapter();
						bookmark = fbReader.addBookmark(chapter.getId(), chapter.getName());
					}
				}
			} else if (book.getBookType() == IBook.BookType.Type_Txt.ordinal()) {
				MTxtBook txtBook = (MTxtBook)fbReader.Model.Book;
				if (txtBook != null && txtBook.File != null) {
					MTxtReader txtReader = txtBook.getReader();
					if (txtReader != null && txtReader.getReadingChapter() != null) {
						Chapter chapter = txtReader.getReadingChapter();
						bookmark = fbReader.addBookmark(chapter.getId(), chapter.getName());
					}
				}
			}
		}
		return bookmark;
	}

	/**
	 * The reference is cleared only when the popup was showing and got dismissed.
	 */
	public void dismissPopupWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	public void syncBrightnessFromSettings() {
		setScreenBrightness(getLibrary().ScreenBrightnessLevelOption.getValue());
	}

	/**
	 * Clamps to 1..100 before turning percent into a window fraction and storing it: 0 becomes 1
	 * (0.01f) and 150 becomes 100 (1.0f).
	 */
	public void setScreenBrightness(int percent) {
		if (percent < 1) {
			percent = 1;
		} else if (percent > 100) {
			percent = 100;
		}
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.screenBrightness = percent / 100.0f;
		getWindow().setAttributes(params);
		getLibrary().ScreenBrightnessLevelOption.setValue(percent);
	}

	private PopupWindow popupWindow;

	/**
	 * Window brightness is a fraction with -1 meaning no override; -1 gives -100, clamped to 0.
	 */
	private int getWindowBrightnessPercent() {
		int retval = (int) (100.0f * getWindow().getAttributes().screenBrightness);
		if (retval < 0) {
			retval = 0;
		}
		return retval;
	}

	private static ZLAndroidLibrary getLibrary() {
		return (ZLAndroidLibrary) ZLAndroidLibrary.Instance();
	}

	public void resetScreenBrightness() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// -1 is the window's "no override" value, so the system brightness applies again.
		params.screenBrightness = -1f;
		getWindow().setAttributes(params);
	}

	/**
	 * Filled by requestVipSwitch and cached in DataCache; privilegeBean's price feeds privilege
	 * saving and subsidy submission.
	 */
	private PrivilegeVipSwitchBean.DataBean.PrivilegeBean privilegeBean;
	private PrivilegeVipSwitchBean.DataBean.VipSubsidyBean vipSubsidyBean;
	private PrivilegeVipSwitchBean.DataBean.VipSubsidyMonthBean vipSubsidyMonthBean;

	@Override
	public int getSourceSign() {
		return sourceSign;
	}

	@Override
	public int getAdSpecificId() {
		return adSpecificId;
	}

	/**
	 * Needs the network, else listen stays off. A successful reply sets the privilege flag and the
	 * menu's listen item; the listen dialog shows only when listening is supported, the dialog has
	 * not been disabled, and the shown count is below the server's total. Example: total 3, count
	 * 2 shows it, and confirming makes the count 3.
	 */
	public void checkListenBook(final ShelfBook book) {
		if (AppUtils.isNetworkAvailable()) {
			RecommendRequest.requestListenBook(new ResponseCallback<ListenBookBean>() {
				@Override
				public void onResponse(ListenBookBean data, RequestDataException e) {
					if (e == null && data != null) {
						boolean isListen = ListenBookBean.isListen(data.getType());

						setVipPrivilegeActive(isListen);
						if (menuController != null) {
							menuController.setListenEnabled(isListen);
						}

						boolean isPrivilege = EarnTaskManager.getInstance().isListenDialogDisabled();
						int currentTaskCount = EarnTaskManager.getInstance().getListenDialogCount();
						if (isListen && !isPrivilege && currentTaskCount < data.getTotalNum()) {
							GrilListenBookDialog.newInstance(book.getBookName(), book.getBookImg(), new GrilListenBookDialog.Callback() {
								@Override
								public void onCancel() {

								}

								@Override
								public void onListen() {
									reportListenClick(GlobalConstants.ListenType.READ_DIALOG_LISTEN_BOOK);
								}

								@Override
								public void onDismiss() {
									hideStatusBar();
								}

								@Override
								public void onConfirm() {
									StatisticsManager.getInstance().logEvent(book.getBookId(), "2004", "4-117");
									showStatusBar();
									// From now on onResume stops rehiding the status bar.
									windowFlagSuppressed = true;
									EarnTaskManager.getInstance().disableListenDialog();
									EarnTaskManager.getInstance().addListenDialogCount();
								}
							}).show(ReadActivity.this);
						}
					} else {
						if (menuController != null) {
							menuController.setListenEnabled(false);
						}
					}
				}
			}, book.getBookId());
		} else {
			if (menuController != null) {
				menuController.setListenEnabled(false);
			}
		}
	}

	/**
	 * Asks for video info on the current chapter and opens its link, or shows a not-supported
	 * toast; the click event is logged for all three types even when there is no chapter, with an
	 * empty book id.
	 */
	public void reportListenClick(final GlobalConstants.ListenType type) {
		String bookId = "";
		FBReaderApp fbReaderApp = (FBReaderApp)FBReaderApp.Instance();
		BasicChapterReader reader;
		if (fbReaderApp != null && fbReaderApp.Model != null && fbReaderApp.Model.Book != null &&
				(reader = ((IChapterReadBook)fbReaderApp.Model.Book).getReader()) != null) {
			Chapter chapter = reader.getReadingChapter();
			if (chapter != null) {
				bookId = chapter.getBookId();
				RecommendRequest.requestVideoInfo(new ResponseCallback<VideoInfoToChapter>() {
					@Override
					public void onResponse(VideoInfoToChapter data, RequestDataException e) {
						if (e == null && data != null) {
							if (!TextUtils.isEmpty(data.getLinkUrl())){
								LivePageLauncher.open(ReadActivity.this, data.getLinkUrl(), true);
							} else {
								ToastUtil.show(GlobalApp.getInstance().getString(R.string.txt_not_support_listen_book));
							}
						}
					}
				}, chapter.getBookId(), chapter.getId());
			}
		}
		switch (type) {
			case READ_LISTEN_BOOK:
				StatisticsManager.getInstance().logEvent(bookId, "2004", "4-115");
				break;
			case READ_MENU_LISTEN_BOOK:
				StatisticsManager.getInstance().logEvent(bookId, "2004", "4-116");
				break;
			case READ_DIALOG_LISTEN_BOOK:
				StatisticsManager.getInstance().logEvent(bookId, "2004", "4-118");
				break;
		}
	}

	/**
	 * Only a plain-txt novel gets the time accounting and the shelf prompt; other books leave at
	 * once. A book on the shelf and not recommended leaves directly; otherwise a dialog asks to
	 * add it.
	 */
	public void closeReading() {
		showStatusBar();
		Logger.log(this, ">>>>>>>>>>>>>>ReadActity doCloseReading");

		final FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
		if (fbReader != null && fbReader.Model != null && fbReader.Model.Book instanceof M17kPlainTxtBook) {
			final M17kPlainTxtBook book = (M17kPlainTxtBook) fbReader.Model.Book;
			ZL17KPlainTxtFile myFile = (ZL17KPlainTxtFile) book.File;
			// With no file or shelf book the method returns and the activity stays open.
			if (myFile == null || myFile.getShelfBook() == null) return;

			final ShelfBook shelfBook = myFile.getShelfBook();
			final String readerBookId = shelfBook.getBookId();
			String readTimeKey = readTimeTracker.getReadTimeKey();
			long starttime = readTimeTracker.getReadStartTime();
			// Same minutes accounting as onSaveInstanceState, but the log is flushed right away
			// because the screen is about to go.
			readTimeTracker.setReadStartTime(System.currentTimeMillis());
			long endtime = System.currentTimeMillis();
			int time = (int) ((endtime - starttime) / 1000 / 60);
			LogItem logItem = new LogItem();
			if (readIntent != null) {
				logItem.setDid(readIntent.getBookId());
			}
			Logger.log(this, readTimeKey + "start = " + starttime + " endtime = " + endtime + " -- " + (endtime - starttime));
			logItem.setPft("2004");
			logItem.setPfp("4-60");
			logItem.setMsg("" + time);
			StatisticsManager.getInstance().addLog(logItem);
			StatisticsManager.getInstance().flush();

			if (!TextUtils.isEmpty(readTimeKey)) {
				Logger.log(this, readTimeKey + "readTime = " + time);
				int localTime = readTimeTracker.getLocalReadTime(readTimeKey);
				EarnMoneyUtil.EarnRecordHelper.addRecord(localTime > 0 ? time + localTime : time, 2);
				readTimeTracker.setLocalReadTime(readTimeKey, 0);
			}

			ShelfBookDao bookDao = CacheDatabase.getShelfBookDao();
			final boolean isBookInBookShelf = bookDao.isInShelf(readerBookId);
			final boolean isRecommendBook = bookDao.isRecommendBook(readerBookId);
			if (isBookInBookShelf && !isRecommendBook) {
				super.onBackPressed();
			} else {

				// Cancel closes the reader window without adding; confirm adds or moves the book,
				// then closes and finishes.
				SampleConfirmDialog.newInstance(null, "喜欢就加入书架吧！", "取消", "确定", getResources().getColor(R.color.gray_cc),new SampleConfirmDialog.Callback() {
					@Override
					public void onCancel() {
						if (FBReaderApp.Instance() != null) {
							FBReaderApp.Instance().closeWindow();
						}
					}

					@Override
					public void onConfirm() {
						final FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
						if (fbReader != null && fbReader.Model != null
								&& fbReader.Model.Book instanceof M17kPlainTxtBook) {
							final M17kPlainTxtBook book = (M17kPlainTxtBook) fbReader.Model.Book;
							ZL17KPlainTxtFile myFile = (ZL17KPlainTxtFile) book.File;
							if (myFile == null || myFile.getShelfBook() == null) return;

							// The shelf book is taken from the book here, while the null check
							// above was on its file.
							final ShelfBook shelfBook = book.getShelfBook();
							shelfBook.setLastReadTime(System.currentTimeMillis());
							// Recommended books leave RECOMMEND_GROUP_ID (their old group) for the
							// main shelf; others are added plainly. Message 519 carries arg1
							// = 1 for a recommended book and 0 otherwise.
							if (isRecommendBook) {
								shelfBook.setGroupId(GlobalConstants.RECOMMEND_GROUP_ID);
							}
							// Typed by its book id through ShelfBook.isMiguBookId; all other ids
							// get Type_IxneRen.
							shelfBook.setCustomBookType(ShelfBook.isMiguBookId(shelfBook.getBookId()) ? IBook.BookType.Type_Migu : IBook.BookType.Type_IxneRen);
							final String bookName = shelfBook.getBookName();
							Logger.log(this, ">>>>>>>>>>>是不是推荐位" + isRecommendBook);
							if (isRecommendBook){
								// A recommended book is moved out of its group with an empty group
								// id instead of being added again.
								ShelfBookManager.getInstance().moveToGroup(Collections.singletonList(shelfBook), "");
							}else {
								ShelfBookManager.getInstance().addBook(shelfBook);
							}

							ToastUtil.show("《" + bookName + "》已加入书架");
							Message msg = new Message();
							msg.what = 519;
							msg.arg1 = isRecommendBook ? 1 : 0;
							MessageCenter.send(msg);

							FBReaderApp.Instance().closeWindow();
							ReadActivity.this.finish();
						}
					}
				}).show(this);
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.anim_myself, R.anim.anim_myself);
	}

	public void toggleMenu() {
		// The menu-open event is tagged with the ReadIntent book id, or empty when there is none.
		final String bookId = readIntent != null ? readIntent.getBookId() : "";
		if (menuController.isShowing()) {
			menuController.hide();
		} else {
			reportPageEvent("2004", "4-1", bookId);
			menuController.show();
		}
	}

	@Override
	public void onTurn() {
		toggleBookmark();
	}

	/**
	 * Deletes every bookmark on the current page (from the database and from the model's list), or
	 * adds one at the current chapter when the page has none. It then redraws with the bookmark
	 * force-hidden, updates the icon, and ends with force-hide off and the icon hidden.
	 */
	public void toggleBookmark() {
		final FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
		if (fbReader == null || fbReader.Model == null) return;
		if (fbReader.Model.Book != null && fbReader.Model.Book.File.getShelfBook() != null) {
			reportPageEvent("2004", "4-37", fbReader.Model.Book.File.getShelfBook().getBookId());
		}
		// 当前页有书签则删除，否则添加
		final List<Bookmark> currPageBookmarks = ZLApplication.Instance().getCurrentView().getBookmarksInCurPage();
		if (currPageBookmarks != null && !currPageBookmarks.isEmpty()) {
			for (Bookmark bm : currPageBookmarks) {
				SQLiteBooksDatabase.Instance().deleteBookmark(bm);
			}
			List<Bookmark> bookmarkList = ((FBReaderApp) FBReaderApp
					.Instance()).Model.getAllBookmarks();
			// Without this the page would still find the deleted bookmarks in the model's
			// in-memory list.
			if (bookmarkList != null) bookmarkList.removeAll(currPageBookmarks);
			ToastUtil.show(R.string.txt_mark_delete_success);
		} else {
			final List<Bookmark> bookmarkList = fbReader.Model.getAllBookmarks();
			Bookmark bookmark = createCurrentBookmark();
			if (bookmark != null) {
				// getAllBookmarks is assumed non-null on this path.
				bookmarkList.add(bookmark);
				ToastUtil.show(R.string.txt_mark_add_success);
			} else {
				ToastUtil.show(R.string.txt_mark_add_fail);
			}
		}


		final FBView fbView = (FBView) ZLApplication.Instance().getCurrentView();
		// 先隐藏书签
		fbView.setForceHideBookMark(true);
		getZLWidget().repaint();
		updateBookmarkIcon();
		// 恢复时正常显示书签
		fbView.setForceHideBookMark(false);
		getZLWidget().repaint();
		hideBookmarkIcon();
	}

	public void openBookInfo() {
		// A null shelf book is still handed to BookShelfAdder; only the event's book id falls back
		// to empty.
		ShelfBook book = getCurrentShelfBook();
		reportPageEvent("2004", "4-62", book != null ? book.getBookId() : "");
		BookShelfAdder.open(this, book);
	}

	@Override
	public void onScrollStart() {
		final ZLApplication application = ZLApplication.Instance();
		if (application == null) return;
		FBView fbView = (FBView) application.getCurrentView();
		if (fbView == null) return;
			// 先隐藏书签
		fbView.setForceHideBookMark(true);
		if (getZLWidget() != null) {
			getZLWidget().repaint();
		}
		updateBookmarkIcon();

		updateBookmarkHint(false);
	}

	@Override
	public void onScrollEnd() {
		final ZLApplication application = ZLApplication.Instance();
		if (application == null) return;
		FBView fbView = (FBView) application.getCurrentView();
		if (fbView == null) return;
		// 恢复时正常显示书签
		fbView.setForceHideBookMark(false);
		if (getZLWidget() != null) {
			getZLWidget().repaint();
			hideBookmarkIcon();
		}
	}

	@Override
	public void onMoved2Max() {
		updateBookmarkHint(true);
	}

	/**
	 * Four texts: pull or release, each to add or delete. In release mode, adding previews the
	 * icon and deleting hides it. The arrow goes left and the tip icon right.
	 */
	private void updateBookmarkHint(boolean isHoldUp) {
		final List<Bookmark> currPageBookmarks = ZLApplication.Instance().getCurrentView().getBookmarksInCurPage();
		if (currPageBookmarks != null && !currPageBookmarks.isEmpty() ) {
			if (isHoldUp) {
				headerTipsView.setText("释放删除书签");
				hideBookmarkIcon();
			} else {
				headerTipsView.setText("下拉删除书签");
			}
		}
		else {
			if (isHoldUp) {
				headerTipsView.setText("释放添加书签");
				showBookmarkIconForTheme();
			} else {
				headerTipsView.setText("下拉添加书签");
			}
		}

		Drawable drawable = getResources().getDrawable(R.drawable.rv3_read_top_add_bookmark_tip);
		if (drawable != null) {
			// setCompoundDrawables draws with the bounds already set, so each drawable gets its
			// intrinsic size here first.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}

		Drawable arrowDrawable = null;
		if (isHoldUp) {
			arrowDrawable = getResources().getDrawable(R.drawable.rv3_read_top_add_bookmark_up);
		} else {
			arrowDrawable = getResources().getDrawable(R.drawable.rv3_read_top_add_bookmark_down);
		}
		if (arrowDrawable != null) {
			arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
		}
		headerTipsView.setCompoundDrawables(arrowDrawable, null, drawable, null);
	}


	private void reportPageEvent(final String pageFromKey, final String pageFromPoint, final String did) {
		// The book id goes first to logEvent, before the page key and point.
		StatisticsManager.getInstance().logEvent(did, pageFromKey, pageFromPoint);
	}

	public ShelfBook getCurrentShelfBook() {
		FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
		// With no engine instance a new FBReaderApp is built rather than returning null directly.
		if (fbReader == null) {
			fbReader = new FBReaderApp(this);
		}
		if (fbReader.Model != null && fbReader.Model.Book != null && fbReader.Model.Book.File != null) {
			if (fbReader.Model.Book.File.getShelfBook() != null) {
				return fbReader.Model.Book.File.getShelfBook();
			}
		}
		return null;
	}

	public void closeVolumeDrawer() {
		// Does nothing until openVolumeDrawer has looked up the drawer view.
		if(drawerLayout != null && volumeAndMarkView != null) {
			drawerLayout.closeDrawer(volumeAndMarkView);
			drawerShown = false;
		}
	}

	public void openVolumeDrawer() {
		// The drawer is set up again on every open; its book and chapter are loaded later in
		// onDrawerOpened.
		volumeAndMarkView = (VolumeAndMarkView) findViewById(R.id.left);
		volumeAndMarkView.initView(this);
		drawerShown = true;
		drawerLayout.openDrawer(volumeAndMarkView);
		reportPageEvent("2004", "4-9", "");
	}

	/**
	 * The stored background is either a ZLColor applied as a color or an asset path decoded into a
	 * bitmap; the banner's theme is refreshed first.
	 */
	public void applyBackground() {
		if (bannerAdView != null) {
			bannerAdView.applyTheme();
		}

		Object background = AppPreferences.getInstance().getReadBackground();

		if (background instanceof ZLColor) {
			backgroundView.setBackgroundColor(((ZLColor)background).getIntValue());
		} else {
			Bitmap bitmap = null;
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 uses 2 bytes per pixel rather than 4 and has no alpha, which a
				// full-screen background does not need.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				InputStream in = getAssets().open(background.toString());
				bitmap = BitmapFactory.decodeStream(in, null, options );
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (bitmap != null) {
				Drawable backgroundDrawable = new BitmapDrawable(getResources(), bitmap);
				backgroundView.setBackgroundDrawable(backgroundDrawable);
				backgroundBitmap = bitmap;
			} else {
				// Opaque white when the asset cannot be decoded.
				backgroundView.setBackgroundColor(Color.WHITE);
			}
		}
	}

	private void recycleBackgroundBitmap() {
		if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
	}

	public void showStatusBar() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// Only FLAG_FULLSCREEN is cleared; the other window flags keep their values.
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(attrs);
	}

	public void hideStatusBar() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
	}

	/**
	 * Assigns readTimeTracker as well. The guide shows once: the stored flag is cleared as soon as
	 * it is shown, and a tap or Back hides it.
	 */
	public void initGuideMask() {
		readTimeTracker = EarnTaskManager.getInstance();
		this.guideMaskView = (ImageView) findViewById(R.id.v_guid_mask);
		if (this.readTimeTracker.isShowReadGuide()) {
			this.guideMaskView.setVisibility(View.VISIBLE);
			this.readTimeTracker.setShowReadGuide(false);
			this.guideMaskView.setImageResource(R.drawable.read_guide);
			this.guideMaskView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					guideMaskView.setVisibility(View.GONE);
				}
			});
		} else {
			this.guideMaskView.setVisibility(View.GONE);
		}
	}

	private boolean isGuideMaskVisible() {
		return this.guideMaskView != null && this.guideMaskView.getVisibility() == View.VISIBLE;
	}

	/**
	 * A false request does nothing; a true one drops any pending refresh and posts a single one
	 * 100 ms later, so quick repeats merge.
	 */
	public void scheduleListenRefresh(final boolean required) {
		if (!(required && this.handler != null)) {
			return;
		}
		this.handler.removeMessages(msgRefreshListen);
		this.handler.sendMessageDelayed(this.handler.obtainMessage(msgRefreshListen), 100L);
	}


	/**
	 * Added to groupView by scheduleAdBanner and removed by removeBannerAd or on monthly payment
	 * success.
	 */
	private ReadBannerAdView bannerAdView;
	private LinearLayout groupView;
	/**
	 * Runs 300 ms later on the handler. Migu book ids get no banner and lose any existing one.
	 * Otherwise the existing view reloads, or a new one is appended at full width and wrap height.
	 */
	private void scheduleAdBanner(final String bookId) {
		if (handler != null) {
			handler.postDelayed(new Runnable() {
				public void run() {
					// An empty book id is not treated as excluded, so it still gets a banner.
					if (!TextUtils.isEmpty(bookId) && ShelfBook.isMiguBookId(bookId)) {
						removeBannerAd();
						return;
					}
					if (bannerAdView == null) {
						bannerAdView = new ReadBannerAdView(ReadActivity.this);
						bannerAdView.setPageId(getPageId());
						groupView.addView(bannerAdView, groupView.getChildCount(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						bannerAdView.loadAd();
					} else {
						bannerAdView.loadAd();
					}
				}
			}, 300L);
		}
	}


	/**
	 * Removing a null banner is a no-op, so calling this twice is harmless.
	 */
	private void removeBannerAd() {
		if(this.bannerAdView != null) {
			this.groupView.removeView(this.bannerAdView);
			this.bannerAdView = null;
		}
	}

	public void openChapterPage(Chapter chapter) {
		// Only chapters whose book id passes ShelfBook.isMiguBookId are sent to ReaderNavigator's
		// pay page; all others are ignored.
		if (chapter != null && ShelfBook.isMiguBookId(chapter.getBookId())) {
			ReaderNavigator.startMiGuPay(this, chapter);
		}
	}

	@Override
	public void onCommentsLoaded(boolean success, String bookId, String chapterName, List<CommentItem> commentItemList) {

	}

	@Override
	public void onPageDataChanged(String bookId, String chapterId, int key) {
		FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
		if (fbReader != null && fbReader.getViewWidget() != null) {
			fbReader.getViewWidget().repaint();
		}
	}

	@Override
	public void onCommentSubmitted(boolean success, String bookId, String chapterId, String description) {

	}

	/**
	 * Set from the listen check; checkVipPrivilege and isVipPrivilegeActive both return it.
	 */
	public boolean vipPrivilegeActive = false;

	public boolean isVipPrivilegeActive() {
		return vipPrivilegeActive;
	}

	public void setVipPrivilegeActive(boolean vipPrivilegeActive) {
		this.vipPrivilegeActive = vipPrivilegeActive;
	}

	/**
	 * Reset to true at each chapter change; showInsertAd shows nothing while it is false.
	 */
	private boolean insertAdAllowed = true;
	private AccountData accountData = null;
	private VipStatusBean vipStatusBean = null;

	/**
	 * Chapters counted since the last interstitial; cleared once the ad's chapter threshold is
	 * reached.
	 */
	final List<Chapter> pendingAdChapters = new ArrayList<>();

	/**
	 * Starts true and is cleared on every exit of onChapterChanged, so the first qualifying change
	 * after opening shows no interstitial on the synchronous path.
	 */
	private boolean chapterDialogPending = true;

	/**
	 * Runs at each chapter change. It submits any saved subsidy and reports VIP state, then for
	 * non-VIP users on novel books runs the privilege-chapter counter, the VIP status query or the
	 * interstitial ad.
	 */
	public void onChapterChanged(Chapter chapter, boolean isEndOfChapter) {

		submitSubsidyIfNeeded();

		readerApp = (FBReaderApp) FBReaderApp.Instance();

		Logger.debug("aaaaa", "toEnd::::" + isEndOfChapter);
		insertAdAllowed = true;
		if (chapter == null || readerApp == null || readerApp.Model == null || readerApp.Model.Book == null) {
			chapterDialogPending = false;
			return;
		}

		// A mid-chapter change with no next chapter ends the checks.
		if (!isEndOfChapter && chapter.getNextChapter() == null) {
			chapterDialogPending = false;
			return;
		}
		IChapterReadBook chapterReadBook = (IChapterReadBook) readerApp.Model.Book;
		// Only novel readers are handled, which makes the later cast to M17kPlainTxtBook hold for
		// this path.
		if (!(chapterReadBook.getReader() instanceof MTxtNovelReader)) {
			chapterDialogPending = false;
			return;
		}

		AccountData userData = GlobalApp.getInstance().getAccountData();
		accountData = userData;
		long currentTime = System.currentTimeMillis();

		String bookId = chapter.getBookId();
		if (!TextUtils.isEmpty(bookId) && !TextUtils.isEmpty(chapter.getId())) {
			JSONObject object = new JSONObject();
			// "isvip" is 1 while the privilege has not expired or the user is a valid VIP.
			// Example: a stored expiry of 0 is always passed, so a non-VIP reports 0.
			if (!(currentTime >= AppPreferences.getInstance().getPrivilegeExpireTime() && (userData == null || !userData.isValidityVip()))) {
				try {
					object.put("isvip", "1");
					StatisticsManager.getInstance().logEventWithMsg(bookId, "2019", "1-3", chapter.getId(), object.toString());
					Logger.debug("aaaaa", "拥有VIP上报埋点信息" + chapter.getBookId() + " , " + chapter.getId() + "-----------------" + object.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				try {
					object.put("isvip", "0");
					StatisticsManager.getInstance().logEventWithMsg(bookId, "2019", "1-3", chapter.getId(), object.toString());
					Logger.debug("aaaaa", "无VIP上报埋点信息" + chapter.getBookId() + " , " + chapter.getId() + "-----------------" + object.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// Logged-out users and valid VIPs get no dialogs or ads.
		if (userData == null || userData.isValidityVip()) {
			chapterDialogPending = false;
			return;
		}
		M17kPlainTxtBook chapterReader = (M17kPlainTxtBook) chapterReadBook;
		final ShelfBook shelfBook = chapterReader.getShelfBook();

		// 本地书收费标记为0时从数据库中读取
		int markCharge = shelfBook.getMarkCharge();
		// A zero charge mark on the object is refreshed from the database copy when the book is on
		// the shelf.
		if (markCharge == 0) {
			ShelfBookDao dao = CacheDatabase.getShelfBookDao();
			if (dao.isInShelf(shelfBook.getBookId())) {
				ShelfBook dbBook = dao.getBook(shelfBook.getBookId());
				markCharge = dbBook.getMarkCharge();
				shelfBook.setMarkCharge(markCharge);
			}
		}

		// The chapter's own VIP flag; it decides the privilege counting apart from the book's
		// charge mark.
		final boolean markChargeFinal = chapter.isVipChapter();

		if (markChargeFinal) {
			Logger.debug("aaaaa", "VIP章节");
			long currentTime1 = System.currentTimeMillis();

			if (currentTime1 >= AppPreferences.getInstance().getPrivilegeExpireTime()) {
				Logger.debug("aaaaa", "VIP特权过期或者没有vip特权");

				boolean isShow = AppPreferences.getInstance().isVipDialogShown();

				if (isShow) {
					AppPreferences.getInstance().checkVipDialogShownExpiry();
				}
				Logger.debug("aaaaa", "VIP特权过期，是否显示过dialog::" + isShow);

				//已读章节数
				int numberOfChapter = AppPreferences.getInstance().getReadChapterCount();

				AppPreferences.getInstance().addReadChapterCount();
				int footprint = AppPreferences.getInstance().getPrivilegeChapterLimit();

				Logger.debug("aaaaa", "没有VIP，阅读章节数：" + numberOfChapter);
				// Example with a limit of 40: the count read is 40, no dialog has been shown and
				// the expiry is nonzero, so the counter is cleared. Then count == limit stores the
				// expiry, privilege chapter and price, and submits; with no dialog shown yet, the
				// VIP dialog opens and the method returns.
				if (numberOfChapter >= footprint && !isShow && AppPreferences.getInstance().getPrivilegeExpireTime().longValue() != 0L) {
					Logger.debug("aaaaa", "特权过期，在30天之内没有显示过Dialog，并且大于等于40章的情况下删除之前计算的章节数  重新计算");
					AppPreferences.getInstance().clearReadChapterCount();
				}

				if (numberOfChapter >= footprint && currentTime1 >= AppPreferences.getInstance().getPrivilegeExpireTime()) {
					if (numberOfChapter == footprint) {
						Logger.debug("aaaaa", "阅读章节数等于40时，保存过期时间以及图书信息");
						Logger.debug("aaaaa", "============获取特权");

						// The expiry is set to now, the same value submitSubsidy later shifts back
						// by 30 days.
						AppPreferences.getInstance().setPrivilegeExpireTime(Long.valueOf(currentTime1));
						AppPreferences.getInstance().setPrivilegeChapter(shelfBook.getBookId(), chapter.getId());

						//保存特权价格
						if (privilegeBean != null && privilegeBean.getPrice() != 0) {
							AppPreferences.getInstance().setPrivilegePrice(privilegeBean.getPrice());
						}
						submitSubsidyIfNeeded();
					}

					if (!isShow) {
						Logger.debug("aaaaa", "显示6元补贴特权");
						ReadChapterVipDialog.create(chapter.getName()).show(readerApp.getAppContext());
						AppPreferences.getInstance().setVipDialogShown();
						AppPreferences.getInstance().clearReadChapterCount();
						chapterDialogPending = false;
						return;
					}
				}
			}
		}

		// VIP章节联网查询购买状态，未购买时弹出VIP对话框
		if (markCharge == 0 && markChargeFinal) {

			// Only uncharged books on VIP chapters ask the server. A VIP answer updates the stored
			// account, any other successful answer shows the VIP charge dialog, and a failed
			// request falls back to the interstitial under the same conditions as below.
			RecommendRequest.requestVipStatus(shelfBook.getBookId(), new ResponseCallback<VipStatusBean>() {
				@Override
				public void onResponse(VipStatusBean data, RequestDataException e) {
					if (e == null) {
						if (data != null && data.getCode() == 0) {
							ReadActivity.this.vipStatusBean = data;
							shelfBook.setBuyout(vipStatusBean.getBuyout());
							if (vipStatusBean.getIsVip() == 1) {
								accountData.setIsVip(data.getIsVip());
								accountData.setVipChargeDate(data.getChargeVipDate());
								accountData.setShieldAd(1);
								GlobalApp.getInstance().setUser(accountData);
							} else {
								showVipChargeDialog(shelfBook, chapter, data);
							}
						}
					} else {
						//失败时，弹出插屏广告
						if (!isEndOfChapter && menuController != null && menuController.isShowing() == false && !chapterDialogPending) {
							showInsertAd(shelfBook, chapter, markChargeFinal);
						}
					}
				}
			});
		} else {
			// Interstitials need a mid-chapter change, a hidden menu and no pending dialog.
			if (!isEndOfChapter && menuController != null && menuController.isShowing() == false && chapterDialogPending == false) {
				showInsertAd(shelfBook, chapter, markChargeFinal);
			}
		}
		chapterDialogPending = false;
	}

	/**
	 * Needs a saved privilege book, chapter and a nonzero expiry. Price comes from preferences,
	 * then from privilegeBean; with neither, the switch config is fetched again and nothing is
	 * sent yet.
	 */
	public void submitSubsidyIfNeeded() {
		String bookId = AppPreferences.getInstance().getPrivilegeBookId();
		String chapterId = AppPreferences.getInstance().getPrivilegeChapterId();
		int price = AppPreferences.getInstance().getPrivilegePrice();
		long time = AppPreferences.getInstance().getPrivilegeExpireTime();

		if (!TextUtils.isEmpty(bookId) && !TextUtils.isEmpty(chapterId) && time != 0) {
			if (price != 0) {
				submitSubsidy(bookId, chapterId, price, time);
			} else if (privilegeBean != null && privilegeBean.getPrice() != 0) {
				submitSubsidy(bookId, chapterId, privilegeBean.getPrice(), time);
			} else {
				requestVipSwitch();
			}
		}
	}

	/**
	 * Without network nothing is fetched and the beans keep their values. A reply with code 0
	 * fills the three beans and caches them under fixed DataCache keys.
	 */
	public void requestVipSwitch() {
		Logger.debug("aaaa", "请求开关信息");
		if (AppUtils.isNetworkAvailable()) {
			ApiRequest vipSwitchRequest = new ApiRequest(UrlManager.getMainUrl(), 0) {
				@Override
				public String getPath() {
					return UrlManager.getVipInsertSwitchUrl();
				}

				@Override
				public Map<String, String> getFormParamsMap() {
					return null;
				}

				@Override
				public Map<String, String> getQueryParamsMap() {
					return null;
				}
			};

			RecommendRequest.execute(new RequestTask(String.class, new ResponseCallback<String>() {
				@Override
				public void onResponse(String data, RequestDataException e) {
					Logger.debug("aaaa", "VipInsertSwitch: " + data);
					if (!TextUtils.isEmpty(data)) {
						PrivilegeVipSwitchBean vipSwitchInfo = JsonUtil.fromJson(data, PrivilegeVipSwitchBean.class);
						if (vipSwitchInfo != null && vipSwitchInfo.getCode() == 0) {
							Logger.debug("aaaa", "解析成功");
							PrivilegeVipSwitchBean.DataBean dataBean = vipSwitchInfo.getData();
							if (dataBean != null) {
								ReadActivity.this.vipSubsidyBean = dataBean.getVipSubsidy();
								ReadActivity.this.vipSubsidyMonthBean = dataBean.getVipSubsidyMonth();
								ReadActivity.this.privilegeBean = dataBean.getPrivilege();
								//将它们缓存起来
								DataCache dataCache = DataCache.get(GlobalApp.getInstance());
								dataCache.put("vipSubsidyBean", ReadActivity.this.vipSubsidyBean);
								dataCache.put("vipSubsidyMonthBean", ReadActivity.this.vipSubsidyMonthBean);
								dataCache.put("privilegeBean", ReadActivity.this.privilegeBean);
							}
						}
					}
				}
			}, vipSwitchRequest));
		}
	}

	/**
	 * Sends book, chapter, price, user and a time shifted back 30 days. On code 0 the subsidy is
	 * marked submitted and the privilege chapter is cleared.
	 */
	private void submitSubsidy(final String bookId, final String chapterId, final int price, final long time) {
		if (AppUtils.isNetworkAvailable()) {
			ApiRequest subsidyRequest = new ApiRequest(UrlManager.getMainUrl(), 1) {
				@Override
				public String getPath() {
					return UrlManager.getUpToServerSubsidizationUrl();
				}

				@Override
				public Map<String, String> getFormParamsMap() {
					Map<String, String> paramMap = new HashMap<>();
					paramMap.put("bid", bookId);
					paramMap.put("chid", chapterId);
					paramMap.put("price", "" + price);
					// 30*24*3600 fits in an int (2,592,000) and the 1000L makes the product long,
					// so 2,592,000,000 ms is subtracted without overflow.
					paramMap.put("time", "" + (time - 30 * 24 * 3600 * 1000L));
					paramMap.put("userId", "" + GlobalApp.getInstance().getMyUserId());
					return paramMap;
				}

				@Override
				public Map<String, String> getQueryParamsMap() {
					return null;
				}
			};

			RecommendRequest.execute(new RequestTask(String.class, new ResponseCallback<String>() {
				@Override
				public void onResponse(String data, RequestDataException e) {

					Logger.debug("aaaaa", "提交" + data);

					if (!TextUtils.isEmpty(data)) {
						try {
							JSONObject object = new JSONObject(data);
							int code = object.optInt("code");
							if (code == 0) {
								Logger.debug("aaaaa", "提交获赠接口成功");
								AppPreferences.getInstance().setSubsidySubmitted();

								//提交后清除
								AppPreferences.getInstance().clearPrivilegeChapter();
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}
			}, subsidyRequest));
		}
	}

	/**
	 * Prices default to 0 when the status data is null. The book and its database copy are marked
	 * charged (1), so the next VIP chapter skips the status query, which needs a zero mark.
	 */
	private void showVipChargeDialog(ShelfBook shelfBook, Chapter chapter, VipStatusBean data) {
		//弹出VIPDialog
		if (shelfBook == null || readerApp == null || readerApp.getAppContext() == null || chapter == null)
			return;
		if (AppUtils.isNetworkAvailable()) {

			int vipPrice = 0;
			int vipMarkPrice = 0;

			if (data != null) {
				vipPrice = data.getVipPrice();
				vipMarkPrice = data.getVipMarkPrice();
			}

			ReadChapterVipDialog.createWithPrice(chapter.getName(), vipPrice, vipMarkPrice).show(readerApp.getAppContext());
			shelfBook.setMarkCharge(1);
			ShelfBookDao dao = CacheDatabase.getShelfBookDao();
			ShelfBook dbBook = CacheDatabase.getShelfBookDao().getBook(shelfBook.getBookId());
			if (dbBook != null) {
				dbBook.setMarkCharge(1);
				dao.updateBook(dbBook);
			}
		}
	}

	/**
	 * Counts chapters until the ad's showChapterCount is reached, with 0 or below treated as 1.
	 * Example: count 3 returns on the first two calls and shows the ad on the third, clearing the
	 * list. The dialog also needs a book name and an author.
	 */
	private void showInsertAd(ShelfBook shelfBook, Chapter chapter, boolean markChargeFinal) {
		//弹出插屏广告
		if (AppUtils.isNetworkAvailable() && insertAdAllowed) {
			final AdvertData advertData = AdvertManager.getCachedAd(true);
			if (advertData != null && chapter != null && shelfBook != null) {
				pendingAdChapters.add(chapter);
				int newChapterCount = advertData.getShowChapterCount();
				if (newChapterCount <= 0) {
					newChapterCount = 1;
				}
				Logger.debug("FBView", pendingAdChapters.size() + "章节数：" + newChapterCount);
				// 累计章节数达到配置值后才弹出
				if (pendingAdChapters.size() < newChapterCount) {
					return;
				}
				pendingAdChapters.clear();
				String bookName = shelfBook.getBookName();
				String author = shelfBook.getAuthorName();
				Logger.debug("aaaaa", "author:" + author + "   name:" + bookName);
				if (readerApp != null && readerApp.getAppContext() != null && !TextUtils.isEmpty(bookName) && !TextUtils.isEmpty(author)) {
					if (readerApp.getViewWidget() != null) {
						final ZLAndroidWidget widget = (ZLAndroidWidget) readerApp.getViewWidget();
						// The page widget is flagged as showing an insert page for 200 ms while
						// the dialog opens.
						widget.setShowingInsertPage(true);
						widget.postDelayed(new Runnable() {
							@Override
							public void run() {
								widget.setShowingInsertPage(false);
							}
						}, 200);
					}

					ReadChapterAdDialog.create(bookName, author,
							chapter.getName() == null ? "" : chapter.getName(), markChargeFinal)
							.show(readerApp.getAppContext());
				}
			}
		}
	}

	/**
	 * Runs on the main looper and holds the activity through a SoftReference; messages that come
	 * once the activity is gone or finishing are ignored.
	 */
	private static class ActivityHandler extends Handler {

		private SoftReference<ReadActivity> activityRef;

		ActivityHandler(final ReadActivity activity) {
			super(Looper.getMainLooper());
			activityRef = new SoftReference<ReadActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			ReadActivity activity = activityRef == null ? null : activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}

			switch (msg.what) {
				// Message 1312 carries a book id to watch for monthly payment; it resets the retry
				// count and cancels any queued retry, and the next onResume schedules a check 2 s
				// later.
				case 1312:
					activity.monthlyBookId = (String) msg.obj;
					activity.monthlyRetryCount = 0;
					activity.handler.removeCallbacks(activity.retryRunnable);
					break;
			}
		}
	}
}
