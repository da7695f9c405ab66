/*
 * Connects a WebView page's JavaScript to native app actions. Each @JavascriptInterface method
 * takes a JSON string from the page, parses it with org.json, and then opens books, screens,
 * dialogs, ads, logins or earn-task records. The WebView calls these methods on a thread other
 * than the main one, so many of them post their UI work through mMainHandler or a new main-looper
 * Handler. Results go back to the page as javascript: URLs passed to controller.loadUrl.
 * jsControlClient and jsControlAds pick a private helper by the JSON "fun" name. The host must
 * call destroy() when it goes away; after that, calls that null-check the cleared fields do
 * nothing.
 */
package com.ixneren.reader.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.ak.android.engine.nav.NativeAd;
import com.ixneren.ads.AdvertManager;
import com.ixneren.ads.AdvertisementService;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.feed.AdTracker;
import com.ixneren.ads.feed.H5AdLoader;
import com.ixneren.live.LivePageLauncher;
import com.ixneren.reader.book.BookShelfAdder;
import com.ixneren.reader.index.entity.EarnLogBean;
import com.ixneren.reader.index.entity.EarnReadTimeBean;
import com.ixneren.reader.index.entity.EarnReadTimeData;
import com.ixneren.reader.index.fragment.FragmentTabIndex;
import com.ixneren.reader.ui.ChapterContentActivity;
import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.ui.SocialShareActivity;
import com.ixneren.reader.ui.WebViewActivity;
import com.ixneren.reader.ui.dialog.AreaSeletedProvinceDialog;
import com.ixneren.reader.ui.dialog.BirthDaySeletedDialog;
import com.ixneren.reader.ui.dialog.SelectPhotoDialog;
import com.ixneren.reader.ui.dialog.VersionUpdateDialog;
import com.ixneren.reader.ui.dialog.WebDialog;
import com.ixneren.reader.ui.view.DetailWebViewActivity;
import com.ixneren.reader.ui.view.RecommendWebActivity;
import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.ixneren.reader.ui.view.WebViewController;
import com.ixneren.reader.util.BookGroupUtil;
import com.ixneren.reader.util.EarnMoneyUtil;
import com.ixneren.reader.util.JsonFieldUtil;
import com.ixneren.readerapi.content.BookOpener;
import com.ixneren.readerapi.db.CacheDatabase;
import com.ixneren.readerapi.db.ShelfBookDao;
import com.ixneren.readerapi.entity.BirthBean;
import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.LogItem;
import com.ixneren.readerapi.entity.ShelfBook;
import com.ixneren.readerapi.entity.VersionInfo;
import com.ixneren.readerapi.network.AccountSwitcher;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.request.RecommendRequest;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseCallback;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.DataCache;
import com.ixneren.readerapi.utils.JsonUtil;
import com.ixneren.readerapi.utils.Logger;
import com.ixneren.readerapi.utils.ThirdLoginResult;
import com.ixneren.readerapi.utils.ThirdLoginUtil;
import com.mianfeia.book.R;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.library.M17kPlainTxtBook;
import org.json.JSONException;
import org.json.JSONObject;

public class H5Android implements Serializable {

    /**
     * Fixed serialization id for the Serializable declaration, so serialized forms stay compatible
     * while the field layout is unchanged.
     */
    private static final long serialVersionUID = 534022995350381242L;
    /**
     * Log tag taken from the simple class name and used by most Logger.d calls below; a few calls
     * use literal tags instead.
     */
    private String TAG = H5Android.class.getSimpleName();

    /**
     * The host Activity is used to start activities and services, to show dialogs and to resolve
     * strings. jsCommonCloseDialog and jsOneKeyRegist check its runtime type to choose
     * host-specific behaviour.
     */
    private Activity mContext;
    /**
     * The page's controller is used for javascript: callbacks, for reloading, for clearing the
     * cache and for dispatching. destroy() sets it to null, so later callbacks that null-check it
     * stop quietly.
     */
    private WebViewController controller;

    /**
     * Reused holder for the last intent built by startNewWebView. It is overwritten on each
     * navigation and cleared in destroy().
     */
    private Intent mIntent = null;
    /**
     * Ad loader created lazily on the first successful ad callback and then shared by funFetchAds
     * and fetchFindAdsData. destroy() releases it.
     */
    private H5AdLoader mAdSdk;
    /**
     * Main-looper handler that receives the area picker's MSG_AREA_SELECTED result. destroy()
     * nulls it, and modifyAddress recreates it if needed.
     */
    private MessageHandler areaHandler = null;
    /**
     * The native web overlay currently open, if any. showWebDialog replaces it, and
     * dismissWebDialog closes it and clears it only when it is still showing.
     */
    private WebDialog mWebDialog;
    /**
     * Main-thread handler used to move JavaScript-thread calls onto the UI thread. destroy()
     * removes its pending runnables and sets it to null.
     */
    private Handler mMainHandler;
    /**
     * Per-context object cache that stores the earn read-task bean under "earn_read_task_key" and
     * the APK download logs under time-based keys.
     */
    private DataCache mACache;
    /**
     * Placeholder View created on the first ad click and reused, because both ad SDK click APIs
     * need a View argument.
     */
    private View view;

    /**
     * Values of the "fun" field that jsControlAds and jsControlClient compare with equals() to
     * choose a handler. A name that matches none of them is ignored.
     */
    private static final String FUN_ADS_DATA = "fetchAdsData";
    private static final String FUN_CLEAR_WEB_CACHE = "clearWebCache";
    private static final String FUN_ADS_DATA_CLICK = "clickAdsData";
    private static final String FUN_TOUCHINADSLIDER = "touchInAdSlider";
    private static final String FUN_LIVE_DATA = "fetchLiveData";

    private static final String FUN_DETECTIONVERSION = "detectionNewVersion";
    private static final String FUN_MODIFYADDRESS = "modifyAddress";

    private static final String FUN_COMPETITIVE_DATA = "fetchCompetitiveAdsData";
    private static final String FUN_FIND_ADS_DATA = "fetchFindAdsData";

    private static final String FUN_CHARGE_VIP = "fetchChargeVip"; //微信充值

    private static final String FUN_LIVE_TASK_TIME = "fetchClearLiveTaskTime";

    /**
     * Builds the bridge for one Activity and its controller. The cache, the main handler and the
     * area handler are all created here, so they exist from the first script call until destroy().
     */
    public H5Android(Activity mContext, WebViewController controller) {
        super();
        this.mContext = mContext;
        this.controller = controller;
        mACache = DataCache.get(mContext);
        // Bound to the main looper, whichever thread builds the bridge, so runnables posted from
        // the JavaScript thread always run on the UI thread.
        mMainHandler = new Handler(Looper.getMainLooper());
        areaHandler = new MessageHandler(H5Android.this);
    }

    /**
     * Teardown for when the host page goes away. Pending messages and runnables are removed first,
     * so queued work cannot touch the controller after it has been cleared. After this, methods
     * that check mMainHandler or controller for null return early.
     */
    public void destroy() {
        if (areaHandler != null) {
            // Passing null removes every callback and message queued on this handler, not just one
            // kind.
            areaHandler.removeCallbacksAndMessages(null);
            areaHandler = null;
        }

        if (mMainHandler != null) {
            mMainHandler.removeCallbacksAndMessages(null);
            mMainHandler = null;
        }

        if (mAdSdk != null) {
            mAdSdk.release();
            mAdSdk = null;
        }

        // The controller and cache are dropped after the handlers are emptied, because a runnable
        // already queued would otherwise reach them.
        this.controller = null;
        mIntent = null;
        this.mACache = null;
    }

    /**
     * 打开书籍试读
     *
     * @param book
     */
    @JavascriptInterface
    public void jsProbationRead(String book) {
        // Runs directly on the calling JavaScript thread. Nothing is posted, so BookOpener.open is
        // called from that thread.
        Logger.d("ygzhang", "H5Android jsProbationRead json = " + book);
        try {
            // An empty payload returns before parsing. Malformed JSON is caught below and only
            // printed.
            if (TextUtils.isEmpty(book)) return;
            JSONObject jsonObject = new JSONObject(book);
            String bookId = jsonObject.optString("bookId");
            String bookName = jsonObject.optString("bookName");
            String authorname = jsonObject.optString("author");
            String bookType = jsonObject.optString("bookType");
            String bookCover = jsonObject.optString("bookCover");
            // optString returns an empty string for missing keys, so this check rejects payloads
            // without an id, a name or an author before any statistic is logged.
            if (TextUtils.isEmpty(bookId) || TextUtils.isEmpty(bookName) ||
                    TextUtils.isEmpty(authorname))
                return;
            StatisticsManager.getInstance().logEvent(bookId, "2001", "1-61");
            ShelfBook shelfBook = new ShelfBook();
            shelfBook.setBookId(bookId);
            shelfBook.setBookName(bookName);
            shelfBook.setBookImgUrl(bookCover);
            // Only the exact value "migu" selects Type_Migu. Any other or absent bookType falls
            // back to Type_IxneRen.
            if (!TextUtils.isEmpty(bookType) && bookType.equals("migu")) {
                shelfBook.setCustomBookType(IBook.BookType.Type_Migu);
            } else {
                shelfBook.setCustomBookType(IBook.BookType.Type_IxneRen);
            }
            shelfBook.setAuthorName(authorname);
            String chapterId = jsonObject.optString("chapterId");
            // chapterId may be empty when the page omits it. It is passed to BookOpener.open as it
            // is.
            BookOpener.open(mContext, shelfBook, chapterId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载书籍
     */
    @JavascriptInterface
    public void jsDownLoad(final String json) {
        // A new main-looper Handler is built for this one post, so this method does not depend on
        // mMainHandler and still posts after destroy().
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any open overlay is closed first, on the UI thread, before the download is
                // handled.
                dismissWebDialog();
                Logger.d("ygzhang", "H5Android jsDownLoad json = " + json);
                try {
                    if (TextUtils.isEmpty(json)) return;
                    JSONObject jsonObject = new JSONObject(json);
                    String bookId = jsonObject.optString("bookId");
                    String bookName = jsonObject.optString("bookName");
                    String authorname = jsonObject.optString("author");
                    int isShow = jsonObject.optInt("isShow");
                    /**
                     * 下载统计 1-60
                     */
                    StatisticsManager.getInstance().logEvent(bookId, "2001", "1-60");
                    // The download statistic above is logged before both the network check and the
                    // field check, so it is recorded even when the download is then skipped.
                    if (AppUtils.isNetworkAvailable()) {
                        if (TextUtils.isEmpty(bookId) || TextUtils.isEmpty(bookName) ||
                                TextUtils.isEmpty(authorname))
                            return;
                        ShelfBook shelfBook = new ShelfBook();
                        shelfBook.setBookId(bookId);
                        shelfBook.setBookName(bookName);
                        shelfBook.setAuthorName(authorname);
                        shelfBook.setCustomBookType(IBook.BookType.Type_IxneRen);
                        shelfBook.setLastReadTime(System.currentTimeMillis());
                        // The book is stamped with the current time as its last-read time and
                        // handed to BookShelfAdder with the default type.
                        BookShelfAdder.add(mContext, shelfBook);
                    } else {
                        ToastUtil.show(R.string.txt_network_exception);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 加入书架，不存在则添加
     */
    @JavascriptInterface
    public void jsAddShelf(final String json) {
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Same flow as jsDownLoad up to building the ShelfBook, but the shelf is then
                // changed directly through the DAO and ShelfBookManager.
                dismissWebDialog();
                Logger.d("zxing", "H5Android jsAddShelf json = " + json);
                try {
                    if (TextUtils.isEmpty(json)) return;
                    JSONObject jsonObject = new JSONObject(json);
                    String bookId = jsonObject.optString("bookId");
                    String bookName = jsonObject.optString("bookName");
                    String authorname = jsonObject.optString("author");
                    // This statistic is logged before the network check and field validation, as
                    // in jsDownLoad.
                    StatisticsManager.getInstance().logEvent(bookId, "2001", "1-60");/**
                     * 下载统计 1-60
                     */
                    if (AppUtils.isNetworkAvailable()) {
                        if (TextUtils.isEmpty(bookId) || TextUtils.isEmpty(bookName) ||
                                TextUtils.isEmpty(authorname))
                            return;
                        ShelfBook shelfBook = new ShelfBook();
                        shelfBook.setBookId(bookId);
                        shelfBook.setBookName(bookName);
                        shelfBook.setAuthorName(authorname);
                        shelfBook.setCustomBookType(IBook.BookType.Type_IxneRen);
                        shelfBook.setLastReadTime(System.currentTimeMillis());


                        //加入书架
                        if (shelfBook != null) {
                            // The DAO is used only to look up the stored copy. All changes go
                            // through ShelfBookManager.
                            ShelfBookDao dao = CacheDatabase.getShelfBookDao();
                            ShelfBookManager shelfManager = ShelfBookManager.getInstance();
                            ShelfBook storedBook = dao.getBook(shelfBook.getBookId());
                            // Case 1: the book is not stored yet, so it is added with an empty
                            // group id, which places it outside any group.
                            if (storedBook == null) {
                                shelfBook.setGroupId("");
                                shelfManager.addBook(shelfBook);
                            } else if (dao.hasGroup(storedBook.getBookId())) {
                                List<ShelfBook> bookList = new ArrayList<ShelfBook>();
                                storedBook.setLastReadTime(System.currentTimeMillis());
                                bookList.add(storedBook);
                                shelfManager.moveToGroup(bookList, "");
                                // The group refreshed is the one returned by
                                // storedBook.getGroupId() after moveToGroup has run.
                                BookGroupUtil.refreshGroup(storedBook.getGroupId());
                                //同步阅读器中当前书籍的分组
                                FBReaderApp nowApp = (FBReaderApp) FBReaderApp.Instance();
                                // Keeps the reader's open book in step. If the reader's current
                                // model holds this type of book, its cached ShelfBook group is
                                // also cleared. This check does not compare book ids.
                                if (nowApp != null && nowApp.Model != null && nowApp.Model.Book instanceof M17kPlainTxtBook) {
                                    M17kPlainTxtBook plainTxtBook = (M17kPlainTxtBook) nowApp.Model.Book;
                                    if (plainTxtBook != null) {
                                        ShelfBook readerBookInfo = plainTxtBook.getShelfBook();
                                        if (readerBookInfo != null) {
                                            readerBookInfo.setGroupId("");
                                        }
                                    }
                                }
                            }
                            // The shelf list is reloaded and the "added" toast is shown in every
                            // case that gets past the network and field checks.
                            shelfManager.loadBooks(false);

                            ToastUtil.show(GlobalApp.getInstance().getString(R.string.txt_added_bookshelf, bookName));
                        }


                    } else {
                        ToastUtil.show(R.string.txt_network_exception);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 跳转到阅读器目录页面
     *
     * @param book
     */
    @JavascriptInterface
    public void jsFetchVolume(String book) {
        // Runs on the JavaScript thread. It starts the table-of-contents screen directly, without
        // posting.
        Logger.d("ygzhang", "H5Android jsFetchVolume json = " + book);
        try {
            if (TextUtils.isEmpty(book)) return;
            JSONObject jsonObject = new JSONObject(book);
            String bookId = jsonObject.optString("bookId");
            String bookName = jsonObject.optString("bookName");
            String authorname = jsonObject.optString("author");
            String bookType = jsonObject.optString("bookType");
            String bookCover = jsonObject.optString("bookCover");
            if (AppUtils.isNetworkAvailable()) {
                // Unlike jsProbationRead, the author is not required here; only the id and the
                // name are.
                if (TextUtils.isEmpty(bookId) || TextUtils.isEmpty(bookName)) return;
                Intent intent = new Intent(mContext, ChapterContentActivity.class);
                intent.putExtra("bookId", bookId);
                intent.putExtra("bookName", bookName);
                intent.putExtra("higherName", bookName);
                intent.putExtra("authorPenname", authorname);
                intent.putExtra("imageurl", bookCover);
                ShelfBook shelfBook = new ShelfBook();
                shelfBook.setBookId(bookId);
                shelfBook.setBookName(bookName);
                shelfBook.setAuthorName(authorname);
                shelfBook.setBookImgUrl(bookCover);
                // The book type is stored as the enum ordinal through setBookType, while
                // jsProbationRead uses setCustomBookType with the enum itself.
                if (!TextUtils.isEmpty(bookType) && bookType.equals("migu")) {
                    shelfBook.setBookType(IBook.BookType.Type_Migu.ordinal());
                } else {
                    shelfBook.setBookType(IBook.BookType.Type_IxneRen.ordinal());
                }
                intent.putExtra("book_data", shelfBook);
                // NEW_TASK together with CLEAR_TOP reuses an existing ChapterContentActivity in
                // the task and clears any screens above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
            } else {
                ToastUtil.show(R.string.txt_network_exception);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 修改用户信息
     *
     * @param info
     */
    @JavascriptInterface
    public void jsAlterUserInfo(String info) {
        // Picks a profile editor by "type": 1 opens the birthday picker with the current birthDay,
        // and 2 opens the photo chooser. Other values do nothing, and parse errors are swallowed
        // silently.
        Logger.d(TAG, "jsAlterUserInfo:" + info);
        if (!TextUtils.isEmpty(info)) {
            try {
                JSONObject jsonObject = new JSONObject(info);
                final int type = jsonObject.optInt("type");
                final String birthDay = jsonObject.optString("birthDay");

                // The dialogs need the UI thread, so only the parsed values are captured and the
                // choice is made inside the posted runnable.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (type == 1) {
                            showBirthSelectDialog(birthDay);

                        } else if (type == 2) {
                            SelectPhotoDialog.newInstance().showDialog(mContext);
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows the birthday picker seeded with the page's value. A selection sends the new date for
     * the current user id and reloads the page on success, so it shows the saved value.
     */
    private void showBirthSelectDialog(String birthDay) {

        BirthDaySeletedDialog.BirthSelectListener listener = new BirthDaySeletedDialog
                .BirthSelectListener() {
            @Override
            public void onSelected(final String birthDay) {
                if (AppUtils.isNetworkAvailable()) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The user id is turned into a String by concatenating it with an
                            // empty literal.
                            RecommendRequest.modifyBirthday("" + GlobalApp.getInstance().getMyUserId(), birthDay, new ResponseCallback() {
                                @Override
                                public void onResponse(Object data, RequestDataException exception) {
                                    handleBirthResult((BirthBean) data, exception);
                                }

                                public void handleBirthResult(BirthBean bean, RequestDataException exception) {
                                    // Only a null exception with a non-null bean and code 0 counts
                                    // as success. A non-zero code or a null bean shows the failure
                                    // toast. A non-null exception shows nothing.
                                    if (exception == null) {
                                        if (bean != null && bean.getCode() == 0) {
                                            ToastUtil.show(R.string.txt_modify_success);

                                            if (H5Android.this.controller != null) {
                                                H5Android.this.controller.reloadWebView();
                                            }
                                        } else {
                                            ToastUtil.show(R.string.txt_modify_fail);
                                        }
                                    }
                                }
                            });

                        }
                    });
                } else {
                    // When offline, the request is not sent and the same failure toast is shown.
                    ToastUtil.show(R.string.txt_modify_fail);
                }
            }
        };
        BirthDaySeletedDialog.newInstance(birthDay,
                listener).showDialog(mContext);
    }


    /**
     * 显示一个网页浮层
     */
    @JavascriptInterface
    public void jsCommonShowDialog(String info) {
        // Only "type" 1 opens an overlay. The height comes from optDouble and is NaN when the key
        // is absent.
        Logger.d(TAG, "jsCommonShowDialog:" + info);
        if (!TextUtils.isEmpty(info)) {
            try {
                JSONObject jsonObject = new JSONObject(info);
                final int type = jsonObject.optInt("type");
                final String url = jsonObject.optString("url");
                final double height = jsonObject.optDouble("height");

                // Parsing happens on the JavaScript thread, and only the dialog creation is posted
                // to the UI thread.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (type == 1) {
                            showWebDialog(url, height);
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes any current overlay before opening a new one, so at most one WebDialog tracked by
     * this bridge is open. The page url is expanded through UrlManager.getCommonUrl.
     */
    private void showWebDialog(final String url, final double height) {
        dismissWebDialog();
        mWebDialog = WebDialog.newInstance(UrlManager.getCommonUrl(url), height);
        mWebDialog.showDialog(mContext);
    }

    /**
     * Closes overlays on both sides. The page's own dialog is closed through a CLOSE_DIALOG JS
     * call, then the native WebDialog is dismissed.
     */
    private void dismissWebDialog() {
        if (controller != null) {
            controller.dispatchJsFun(WebViewController.JsFun.CLOSE_DIALOG, null);
        }
        // mWebDialog is cleared only when it was showing. A dialog that has already closed stays
        // referenced until the next showWebDialog replaces it.
        if (mWebDialog != null && mWebDialog.isDialogShowing()) {
            mWebDialog.dismiss();
            mWebDialog = null;
        }
    }

    /**
     * 先关闭弹窗，再按type处理：0 不再处理，1 打开新页面，2 打开弹窗，3 关闭当前页面，4 在本页面打开新地址，5 打开赚钱页面
     */
    @JavascriptInterface
    public void jsCommonCloseDialog(String info) {
        // Parse errors are swallowed silently. An empty info string returns before the dialog is
        // closed.
        Logger.d(TAG, "jsCommonCloseDialog:" + info);
        if (!TextUtils.isEmpty(info)) {
            try {
                JSONObject jsonObject = new JSONObject(info);
                final int type = jsonObject.optInt("type");
                final String url = jsonObject.optString("url");
                // The height is read from the key "heihgt". optDouble gives NaN when that key is
                // missing.
                final double height = jsonObject.optDouble("heihgt");


                // Type 0 falls through after the dismiss, so it only closes the dialog.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissWebDialog();
                        Logger.d("zx", "type=" + type);
                        if (type == 0) {

                        } else if (type == 1) {//打开新的网路页面
                            // Type 1 uses startNewWebView with showAd 0, so StartNewWebActivity is
                            // the page target, and the one-second click throttle still applies.
                            startNewWebView(url, type, 0);
                        } else if (type == 2) {//打开个弹窗
                            showWebDialog(url, height);
                        } else if (type == 3) {//直接关闭新页面
                            mContext.finish();
                        } else if (type == 4 && mContext instanceof StartNewWebActivity) {//在本页面（StartNewWebActivity）打开新页面
                            ((StartNewWebActivity) mContext).loadNewUrl(url);
                        } else if (type == 5) {  //打开赚钱页面
                            // Type 5 depends on the host: StartNewWebActivity opens its make-money
                            // view, FrameActivity switches to the MAKE_MONEY tab, and any other
                            // host does nothing.
                            if (mContext instanceof StartNewWebActivity) {
                                ((StartNewWebActivity) mContext).openMakeMoney();
                            } else if (mContext instanceof FrameActivity) {
                                ((FrameActivity) mContext).setCurrentView(FragmentTabIndex.MAKE_MONEY);
                            }
                        }
                    }
                });
            } catch (JSONException e) {
            }
        }
    }

    /**
     * 打开新的网页
     */
    @JavascriptInterface
    public void jsCreateNewWebActivity(String info) {
        // Opens a page described by "type", "url" and "showAd". The network check runs on the UI
        // thread just before navigation.
        Logger.d(TAG, "jsCreateNewWebActivity:" + info);
        if (!TextUtils.isEmpty(info)) {
            try {
                JSONObject jsonObject = new JSONObject(info);
                final int type = jsonObject.optInt("type");
                final String url = jsonObject.optString("url");
                final int showAd = jsonObject.optInt("showAd");

                // startNewWebView reads and writes lastClicked and mIntent, and running it only
                // through posts keeps those accesses on the main thread.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (AppUtils.isNetworkAvailable()) {
                            startNewWebView(url, type, showAd);
                        } else {
                            ToastUtil.show(R.string.txt_network_exception);
                        }
                    }
                });
            } catch (JSONException e) {
            }
        }
    }

    /**
     * 切换账号通知
     *
     * @param info
     */
    @JavascriptInterface
    public void jsChangeAccount(final String info) {
        // The raw info string is passed unparsed to AccountSwitcher. An empty string is ignored.
        Logger.d(TAG, "jsChangeAccount:" + info);
        if (!TextUtils.isEmpty(info)) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A finishing or missing Activity skips the switch, because the switcher is
                    // handed the Activity itself.
                    if (mContext != null && !mContext.isFinishing()) {
                        AccountSwitcher.switchAccount(info, mContext);
                    }
                }
            });
        }
    }


    /**
     * 跳转到书架
     */
    @JavascriptInterface
    public void jsDoJumpShelf() {
        // Finishes the current page, then starts FrameActivity on the BOOK_SHELF tab, using the
        // same Activity as the Context.
        Logger.d(TAG, "jsDoJumpShelf use");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mContext != null && !mContext.isFinishing()) {
                    mContext.finish();
                }
                Intent intent = FrameActivity.instance(mContext, FragmentTabIndex.BOOK_SHELF.index);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * 跳转到我的
     */
    @JavascriptInterface
    public void jsDoJumpMy() {
        // Same as jsDoJumpShelf, except FrameActivity opens on the MY tab.
        Logger.d(TAG, "jsDoJumpMy use");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mContext != null && !mContext.isFinishing()) {
                    mContext.finish();
                }
                Intent intent = FrameActivity.instance(mContext, FragmentTabIndex.MY.index);
                mContext.startActivity(intent);
            }
        });
    }


    /**
     * Time in milliseconds of the last accepted startNewWebView call. It starts at 0, so the first
     * call always passes.
     */
    private long lastClicked = 0;

    /**
     * Routes a url to the right screen, with a one-second throttle against double taps. Relative
     * urls are expanded first. Order: the score page opens FrameActivity, then
     * ReaderNavigator.handleUrl, then the VIP page, then a web activity chosen by showAd.
     */
    public void startNewWebView(String url, int type, int showAd) {
        long curTime = System.currentTimeMillis();
        // Example: accepted calls at t=5000 and t=6000 both pass because the test uses >=, but a
        // call at t=5600 is dropped. The timestamp is updated before the url is checked, so an
        // empty url still starts a new window.
        if (curTime - lastClicked >= 1000) {
            lastClicked = curTime;

            if (!TextUtils.isEmpty(url)) {
                // The prefix test also matches https urls. Anything else is treated as a path and
                // expanded with UrlManager.getCommonUrl.
                if (!url.startsWith("http")) {
                    url = UrlManager.getCommonUrl(url);
                }

                // Urls containing the score path open FrameActivity with the "other_activity"
                // extra, unless type is 3.
                if (url.contains("cx/userscore/myscore") && type != 3) {
                    mIntent = new Intent(mContext, FrameActivity.class);
                    mIntent.putExtra("other_activity", "FrameActivity.SearchFragment");
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(mIntent);
                } else {
                    // handleUrl returning true means the navigator has already opened a screen for
                    // this url, so none of the fallbacks below run.
                    if (!ReaderNavigator.handleUrl(mContext, url)) {
                        if (UrlManager.isMyVipUrl(url)) {
                            ReaderNavigator.openMyVip(mContext);
                        } else {
                            // showAd 0 opens StartNewWebActivity and any other value opens
                            // DetailWebViewActivity. The type is passed along as
                            // "web_refresh_flag".
                            if (showAd == 0) {
                                mIntent = new Intent(mContext, StartNewWebActivity.class);
                            } else {
                                mIntent = new Intent(mContext, DetailWebViewActivity.class);
                            }
                            mIntent.putExtra("url", url);
                            mIntent.putExtra("web_refresh_flag", type);
                            mContext.startActivity(mIntent);
                        }
                    }
                }
            }
        }
    }


    /**
     * params are only logged. The earn-integral screen always opens with a null argument.
     */
    @JavascriptInterface
    public void jsEarnIntegral(String params) {
        Logger.log(this, "jsEarnIntegral  params =  " + params);
        ReaderNavigator.openEarnIntegral(mContext, null);
    }

    /**
     * 网络判断接口
     */
    @JavascriptInterface
    public void jsIsOnLine() {
        // Reports only the offline case, with a toast. Nothing is returned to the page.
        if (!AppUtils.isNetworkAvailable()) {
            ToastUtil.show(R.string.txt_network_exception);
        }
    }

    /**
     * 提示接口
     */
    @JavascriptInterface
    public void jsToastUtil(String info) {
        // Shows the "msg" field as a toast. Missing or empty msg shows nothing. Invalid JSON is
        // printed and ignored.
        Logger.d(TAG, "jsToastUtil:" + info);
        if (!TextUtils.isEmpty(info)) {
            try {
                JSONObject jsonObject = new JSONObject(info);
                final String msg = jsonObject.optString("msg");
                if (!TextUtils.isEmpty(msg)) {
                    ToastUtil.show(msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 一键注册
     */
    @JavascriptInterface
    public void jsOneKeyRegist() {
        // Sends the user to the make-money view of the current host: a tab switch for
        // FrameActivity or openMakeMoney for StartNewWebActivity. The statistic below is added for
        // any host.
        Logger.d(TAG, "jsOnkeyRegist");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mContext instanceof FrameActivity) {
                    ((FrameActivity) mContext).setCurrentView(FragmentTabIndex.MAKE_MONEY);
                } else if (mContext instanceof StartNewWebActivity) {
                    ((StartNewWebActivity) mContext).openMakeMoney();
                }
                // A bare LogItem with only the pft code set, handed to the statistics queue.
                LogItem logItem = new LogItem();
                logItem.setPft("1231");
                StatisticsManager.getInstance().addLog(logItem);
            }
        });
    }

    /**
     * 一键分享
     */
    @JavascriptInterface
    public void jsDoShare(String info) {
        // info is only logged. The share screen opens with no extras.
        Logger.d(TAG, "jsDoShare:" + info);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mContext, SocialShareActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });

    }

    /**
     * 第三方登录
     *
     * @param params
     */
    @JavascriptInterface
    public void jsThirdLogin(final String params) {
        // The platform name from the JSON is passed to ThirdLoginUtil. The result comes back
        // through the callback, whose state value chooses one of three outcomes.
        Logger.info(TAG, "jsThirdLogin params:" + params);
        if (!TextUtils.isEmpty(params)) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(params);
                        final String platform = jsonObject.optString("platform");
                        // Parsing happens inside the posted runnable, so a JSONException here is
                        // thrown and caught on the UI thread.
                        ThirdLoginUtil.login(mContext, platform,
                                new ThirdLoginUtil.LoginCallback() {
                                    @Override
                                    public void onResult(int state, ThirdLoginResult result) {
                                        // State 0 forwards the auth info to the page's oauthLogin
                                        // function inside single quotes. Nothing happens if the
                                        // controller has already been cleared.
                                        if (state == 0) {
                                            Logger.log(TAG, "jsThirdLogin result:" + result.getAuthInfo());
                                            if (controller != null) {
                                                controller.loadUrl("javascript:oauthLogin('" + result.getAuthInfo() + "');");
                                            }
                                        } else if (state == 3) {
                                            // A display name is filled in only for the "weixin"
                                            // platform. For other platforms the not-installed
                                            // message gets an empty name.
                                            String appName = "";
                                            if ("weixin".equals(platform)) {
                                                appName = "微信";
                                            }
                                            ToastUtil.show(mContext.getString(R.string.app_not_installed, appName));
                                        } else if (state == 1) {
                                            ToastUtil.show(mContext.getString(R.string.oauth_fail));
                                        }
                                    }
                                }
                        );


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * H5任务存储
     *
     * @param params 活动相关的数据
     */
    @JavascriptInterface
    public void jsEarnTask(String params) {
        // Stores earn tasks sent by the page. Type 1 marks the new-user task and flushes
        // statistics. Any other type saves the task list from "data", and type 3 also sets the
        // live-task flag first.
        Logger.log(this, "jsEarnTask  领取任务   " + params);
        try {
            if (!TextUtils.isEmpty(params)) {
                JSONObject jsonObject = new JSONObject(params);
                final int taskType = jsonObject.optInt("type");

                if (taskType == 1) {
                    EarnTaskManager.getInstance().setNewUserTask(true);
                    StatisticsManager.getInstance().flush();
                } else {
                    // Type 3 is the value funClearLiveTask later removes from the cached read-task
                    // list.
                    if (taskType == 3) {
                        EarnTaskManager.getInstance().setLiveTask(true);
                    }
                    // "data" is itself a JSON array string, which is parsed into EarnReadTimeData
                    // objects before saving.
                    final String data = jsonObject.optString("data");
                    Logger.log(this, "jsEarnTask >>>>>>>>>>>>> " + data);
                    EarnMoneyUtil.EarnRecordHelper.saveTasks(JsonUtil.parseList(data, EarnReadTimeData.class));
                }
            }
        } catch (JSONException e) {
            Logger.log(this, "jsEarnTask json 数据解析失败");
        }
    }


    /**
     * 阅读任务
     *
     * @param params 活动相关的数据
     */
    @JavascriptInterface
    public void jsEarnReadTask(String params) {
        // Returns the cached read-task bean to the page through earnReadTime(...). The cache is
        // read on the calling thread, and only the loadUrl call is posted.
        Logger.d(TAG, "jsEarnReadTask:" + params);
        EarnReadTimeBean earnReadTimeBean = null;
        if (mACache != null) {
            earnReadTimeBean = (EarnReadTimeBean) mACache.getAsObject("earn_read_task_key");
        }
        // After destroy() both fields are null, so the page gets no callback at all, not even
        // earnReadTime(null).
        if (mMainHandler == null || controller == null) return;

        // A missing bean, a null list and an empty list all send the literal null, so the page
        // sees one empty case.
        if (earnReadTimeBean == null || earnReadTimeBean.getData() == null || earnReadTimeBean.getData().isEmpty()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (controller != null) {
                        controller.loadUrl("javascript:earnReadTime(null)");
                    }
                }
            });
        } else {
            // The bean is serialized here, before posting, so the runnable only carries the
            // finished JSON string.
            final String data = JsonUtil.toJson(earnReadTimeBean);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (controller != null) {
                        controller.loadUrl("javascript:earnReadTime(" + data + ")");
                    }
                }
            });
        }
    }

    /**
     * 清除阅读任务
     *
     * @param params 活动相关的数据
     */
    @JavascriptInterface
    public void jsClearEarnReadTask(String params) {
        // Removes the read tasks whose ids appear in the comma-separated "data" string, then
        // writes the remaining list back to "earn_read_task_key" or deletes the key when nothing
        // is left.
        Logger.d(TAG, "jsClearEarnReadTask:" + params);
        if (TextUtils.isEmpty(params)) return;
        try {
            JSONObject jsonObject = new JSONObject(params);
            String id = jsonObject.optString("data");
            if (TextUtils.isEmpty(id)) return;
            // Example: data "3,7" removes entries with id 3 and id 7. Spaces are not trimmed, so "
            // 7" would not match id 7.
            String[] ids = id.split(",");
            EarnReadTimeBean earnReadTimeBean = (EarnReadTimeBean) mACache.getAsObject("earn_read_task_key");
            if (earnReadTimeBean == null || earnReadTimeBean.getData() == null || earnReadTimeBean.getData().isEmpty()) return;
            List<EarnReadTimeData> list = earnReadTimeBean.getData();
            // Each id scans the whole list again, and every entry whose id matches is removed, so
            // duplicate ids are all dropped.
            for (int i = 0; i < ids.length; i++) {
                Iterator<EarnReadTimeData> iterator = list.iterator();
                while (iterator.hasNext()) {
                    if (("" + iterator.next().getId()).equals(ids[i])) {
                        iterator.remove();
                    }
                }
            }
            // When every task is gone, the key is deleted instead of storing an empty bean.
            if (list.isEmpty()) {
                mACache.remove("earn_read_task_key");
            } else {
                earnReadTimeBean.setData(list);
                mACache.put("earn_read_task_key", earnReadTimeBean);
            }
        } catch (JSONException e) {
            Logger.log(this, "jsEarnTask json 数据解析失败");
        }
    }


    /**
     * 在缓存数据中查询数据
     */
    public int fetchCacheDataById(List<EarnReadTimeData> list, int id) {
        // Linear search by id. Returns the first matching index, skips null entries, and returns
        // -1 for a null list, an empty list or no match.
        if (null == list || list.isEmpty()) return -1;
        for (int index = 0; index < list.size(); index++) {
            EarnReadTimeData data = list.get(index);
            if (data != null) {
                if (data.getId() == id) {
                    return index;
                }
            }
        }
        return -1;
    }


    /**
     * 判断是否安装了某个app
     */
    @JavascriptInterface
    public void jsIsInstalled(String params) {
        // Tells the page whether the given package is installed. The callback's first argument is
        // 1 or 0, followed by index and integral converted by toJsValue.
        Logger.log(this, "jsIsInstalled :" + params);
        if (TextUtils.isEmpty(params)) return;
        try {
            JSONObject jsonObject = new JSONObject(params);
            String packname = jsonObject.optString("packname");
            final String index = jsonObject.optString("index");
            final String integral = jsonObject.optString("integral");
            boolean installed = AppUtils.isAppInstalled(packname);
            // Example: index "2" and integral "abc" give jsIsInstalled_callBack(1,2,"abc"),
            // because only numeric text stays unquoted.
            final String indexArg = toJsValue(index);
            final String integralArg = toJsValue(integral);
            if (installed) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback runs on the UI thread through mMainHandler.
                        controller.loadUrl("javascript:jsIsInstalled_callBack(1," + indexArg + "," + integralArg + ")");
                    }
                });
            } else {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        controller.loadUrl("javascript:jsIsInstalled_callBack(0," + indexArg + "," + integralArg + ")");
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a string into a JS literal. Numeric text becomes a JSON number and anything else
     * becomes a quoted, escaped JSON string.
     */
    private static String toJsValue(String value) {
        try {
            // Whole numbers lose the fraction, so "5" and "5.0" both become 5. Text such as "NaN"
            // parses as a double but is rejected by numberToString.
            return JSONObject.numberToString(Double.valueOf(value));
        } catch (NumberFormatException e) {
            // Text that does not parse as a double, such as "abc", becomes "\"abc\"".
            return JSONObject.quote(value);
        } catch (JSONException e) {
            return JSONObject.quote(value);
        }
    }

    /**
     * 下载apk包
     */
    @JavascriptInterface
    public void jsDownloadApk(String params) {
        // Records a download log entry for the package in the cache. If a download url is given,
        // it also logs a statistic and asks AdvertisementService to fetch the APK.
        Logger.log(this, "jsDownloadApk params:" + params);
        if (TextUtils.isEmpty(params)) return;
        try {
            JSONObject jsonObject = new JSONObject(params);
            int earnId = jsonObject.optInt("earnId");
            String packName = jsonObject.optString("packname");
            jsonObject.optInt("type");
            int aType = jsonObject.optInt("adtype");
            String downUrl = jsonObject.optString("downurl");
            String time = jsonObject.optString("time");

            EarnLogBean earnLogBean = new EarnLogBean();
            earnLogBean.setCreateTime(time);
            earnLogBean.setEarnApkName(packName);
            earnLogBean.setEarnId(earnId);
            earnLogBean.setEtype(aType);

            // The cached list key is built from the page's time string. For example, time "T"
            // gives key "T_temp", and the latest time is also saved under
            // "earn_integral_data_key".
            String temp_key = time + "_temp";

            mACache.put("earn_integral_data_key", time);
            List<EarnLogBean> list = (List<EarnLogBean>) mACache.getAsObject(temp_key);
            if (list != null && !list.isEmpty()) {
                // Each package has at most one entry in the list. A repeat for the same package
                // replaces the old entry at its index instead of appending.
                int index = fetchCacheData(list, packName);
                if (index >= 0) {
                    list.set(index, earnLogBean);
                } else {
                    list.add(earnLogBean);
                }
                mACache.put(temp_key, (Serializable) list);
            } else {
                List<EarnLogBean> newList = new ArrayList<>();
                newList.add(earnLogBean);
                mACache.put(temp_key, (Serializable) newList);
            }

            // Without a downurl only the cache entries are written. No statistic is logged and no
            // service is started.
            if (!TextUtils.isEmpty(downUrl)) {
                LogItem logItem = new LogItem();
                logItem.setDid(earnId + "");
                logItem.setPft("2700");
                logItem.setPfp("1-5");
                try {
                    logItem.setMsg("zt_native_" + URLEncoder.encode(packName, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                StatisticsManager.getInstance().addLog(logItem);

                // The service receives the url under the "Down_App_Action" extra. The toast
                // appears as soon as the service is started, before any download result.
                Intent intent = new Intent(mContext, AdvertisementService.class);
                intent.putExtra("Down_App_Action",
                        downUrl);
                mContext.startService(intent);
                ToastUtil.show(R.string.txt_app_downing);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void jsAdJumpWeb(String params) {
        // Credits the earn event on the UI thread. Then, if a url is given, it logs a statistic
        // and opens the url in WebViewActivity.
        Logger.log(this, "jsAdJumpWeb params:" + params);
        if (TextUtils.isEmpty(params)) return;
        try {
            JSONObject jsonObject = new JSONObject(params);
            final int earnId = jsonObject.optInt("earnId");
            final int type = jsonObject.optInt("type");
            final int aType = jsonObject.optInt("adtype");
            final String url = jsonObject.optString("url");

            // earnIntegral is posted, while the statistic and activity start below run directly on
            // the JavaScript thread, so they can happen before the credit call runs.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    EarnIntegralHelper.earnIntegral(earnId, type, aType, url);
                }
            });

            // An empty url still triggers the credit call but opens no page.
            if (!TextUtils.isEmpty(url)) {
                StatisticsManager.getInstance().logEvent(earnId + "", "2700", "1-4", "zt_native_page");

                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("url", url);
                mContext.startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 在缓存数据中查询数据
     */
    public int fetchCacheData(List<EarnLogBean> list, String packageName) {
        // Returns the index of the first entry whose package name equals packageName, skipping
        // null entries and empty names. Returns -1 for a null list, an empty list or no match.
        if (list == null || list.isEmpty()) return -1;
        for (int index = 0; index < list.size(); index++) {
            EarnLogBean earnLogBean = list.get(index);
            if (earnLogBean != null) {
                if (!TextUtils.isEmpty(earnLogBean.getEarnApkName()) &&
                        earnLogBean.getEarnApkName().equals(packageName)) {
                    return index;
                }
            }
        }
        return -1;
    }


    /**
     * 操控app
     */
    @JavascriptInterface
    public void jsControlClient(final String json) {
        // All parsing and dispatch happen in the posted runnable. After destroy(), mMainHandler is
        // null and the call is dropped.
        Logger.d(TAG, "jsControlClient json:" + json);
        if (mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The literal text "undefined", in any letter case, is treated as an empty
                        // payload.
                        if (TextUtils.isEmpty(json) || "undefined".equalsIgnoreCase(json))
                            return;
                        JSONObject jsonObject = new JSONObject(json);
                        String fun = jsonObject.optString("fun");
                        String data = jsonObject.optString("data");
                        if (TextUtils.isEmpty(fun)) return;
                        // Unknown fun names fall through the chain and nothing happens.
                        if (FUN_TOUCHINADSLIDER.equals(fun)) {
                            funTouchInAdSlider(data);
                        } else if (FUN_DETECTIONVERSION.equals(fun)) {
                            detectionNewVersion(data);
                        } else if (FUN_MODIFYADDRESS.equals(fun)) {
                            modifyAddress();
                        } else if (FUN_CLEAR_WEB_CACHE.equals(fun)) {
                            funWebClearCache();
                        } else if (FUN_CHARGE_VIP.equals(fun)) {
                            funChargeVip(data);
                        } else if (FUN_LIVE_DATA.equals(fun)) {
                            funLivePage(data);
                        } else if (FUN_LIVE_TASK_TIME.equals(fun)) {
                            funClearLiveTask(data);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Clears the live-task flag, then removes every type 3 entry from the cached read-task list.
     * The list is saved back, or the key is deleted when no entries remain.
     */
    private void funClearLiveTask(String data) {
        EarnTaskManager.getInstance().setLiveTask(false);
        Logger.log(this, "funClearLiveTask method");
        EarnReadTimeBean earnReadTimeBean = (EarnReadTimeBean) mACache.getAsObject("earn_read_task_key");
        if (earnReadTimeBean == null) return;
        List<EarnReadTimeData> tasks = earnReadTimeBean.getData();
        if (tasks != null && !tasks.isEmpty()) {
            Iterator<EarnReadTimeData> iterator = tasks.iterator();
            while (iterator.hasNext()) {
                EarnReadTimeData next = iterator.next();
                if (next != null) {
                    // Type 3 matches the task type that jsEarnTask uses to set the live-task flag.
                    if (next.getType() == 3) {
                        iterator.remove();
                    }
                }
            }
        }

        // A null task list also deletes the key, so the cache never keeps a bean without tasks.
        if (tasks == null || tasks.isEmpty()) {
            mACache.remove("earn_read_task_key");
        } else {
            earnReadTimeBean.setData(tasks);
            mACache.put("earn_read_task_key", earnReadTimeBean);
        }
    }

    /**
     * data is passed to LivePageLauncher as received.
     */
    private void funLivePage(String data) {
        LivePageLauncher.launch(mContext, data);
    }

    /**
     * Opens the "wapUrl" from data with ACTION_VIEW, but only if the required payment app package
     * is installed. A missing app and an empty url each show their own toast.
     */
    private void funChargeVip(final String data) {
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                final String wapUrl = jsonObject.optString("wapUrl");
                if (!AppUtils.isAppInstalled("com.tencent.mm")) {
                    ToastUtil.show(R.string.txt_weixin_not_install);
                } else {
                    if (TextUtils.isEmpty(wapUrl)) {
                        ToastUtil.show(R.string.txt_get_weixin_author_fail);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // The url is trimmed before parsing, so surrounding spaces from the page
                        // do not break the view intent.
                        intent.setData(Uri.parse(wapUrl.trim()));
                        mContext.startActivity(intent);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the controller to clear the web cache. Any exception is caught and printed so it cannot
     * escape the posted runnable.
     */
    private void funWebClearCache() {
        if (controller != null) {
            try {
                controller.clearWebCache();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 操控广告接口
     */
    @JavascriptInterface
    public void jsControlAds(final String json) {
        // Same dispatch pattern as jsControlClient, but for ad functions. Parsing runs on the UI
        // thread after the post.
        Logger.info(TAG, "jsControlAds json:" + json);
        if (mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (TextUtils.isEmpty(json)) return;
                        JSONObject jsonObject = new JSONObject(json);
                        String fun = jsonObject.optString("fun");
                        String data = jsonObject.optString("data");
                        if (TextUtils.isEmpty(fun)) return;
                        if (FUN_ADS_DATA.equals(fun)) {
                            funFetchAds(data);
                        } else if (FUN_ADS_DATA_CLICK.equals(fun)) {
                            funClickAds(data);
                        } else if (FUN_FIND_ADS_DATA.equals(fun)) {
                            fetchFindAdsData(data);
                        } else if (FUN_COMPETITIVE_DATA.equals(fun)) {
                            fetchFindAdsData(data);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Replays a click on an ad cached for this controller. The matching SDK object gets the click,
     * the click is reported with adType 4, and on an earn-mode host the integral is credited with
     * the ad's image url.
     */
    private void funClickAds(String data) {
        if (TextUtils.isEmpty(data)) return;
        try {
            JSONObject jsonObject = new JSONObject(data);
            String adsid = JsonFieldUtil.getString(jsonObject, "adsid");
            String bookid = JsonFieldUtil.getString(jsonObject, "bookid");
            String advId = JsonFieldUtil.getString(jsonObject, "advId");
            int adId = JsonFieldUtil.getInt(jsonObject, "adId");
            int id = JsonFieldUtil.getInt(jsonObject, "id");
            boolean isLimitClick = JsonFieldUtil.getBoolean(jsonObject, "isLimitClick", false);

            // If no cached ad matches advId and adsid, the method returns without reporting
            // anything.
            Object cacheAdData = AdTracker.getCachedAd(controller, advId, adsid);
            if (cacheAdData == null) return;
            boolean hasCache = false;
            String img = null;
            String type = null;
            if (cacheAdData instanceof NativeADDataRef) {
                // Both SDK click calls need a View, so one placeholder is created here and reused
                // for all later clicks.
                if (view == null) view = new View(mContext);
                NativeADDataRef adDataRef = (NativeADDataRef) cacheAdData;
                adDataRef.onClicked(view);
                img = adDataRef.getIconUrl();
                hasCache = true;
                type = "GDT";
            } else if (cacheAdData instanceof NativeAd) {
                if (view == null) view = new View(mContext);
                NativeAd nad = (NativeAd) cacheAdData;
                nad.onAdClick(mContext, view);
                if (nad.getContent() != null) {
                    img = JsonFieldUtil.getString(nad.getContent(), "logo");
                }
                hasCache = true;
                type = "JUXIAO";
            }

            // hasCache is true only for the two recognised ad object types. Any other cached
            // object is not clicked or reported.
            if (hasCache) {
                AdvertData advertData = new AdvertData();
                advertData.setSdkId(type);
                advertData.setAdType(4);
                advertData.setLimitClick(isLimitClick);
                advertData.setId(id);
                advertData.setAdId(adId);

                AdTracker.reportClick(null, advId, advertData);
                // Credit is given only when the host reports EARN_HOST_MODE. The earn id is then
                // read by casting the host to RecommendWebActivity.
                if (mContext instanceof EarnMoneyUtil.EarnMoneyHost) {
                    int limitType = ((EarnMoneyUtil.EarnMoneyHost) mContext).getSourceSign();
                    if (limitType == RecommendWebActivity.EARN_HOST_MODE) {
                        EarnIntegralHelper.earnIntegral(((RecommendWebActivity) mContext).getEarnId(), 0, 9, img);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the ad with id "adid" and lets the shared loader render it into the page together
     * with the class, book id and count.
     */
    private void funFetchAds(String data) {
        if (TextUtils.isEmpty(data)) return;
        try {
            final JSONObject jsonObject = new JSONObject(data);
            final String adClass = JsonFieldUtil.getString(jsonObject, "adClass");
            final String adId = JsonFieldUtil.getString(jsonObject, "adid");
            final String bookId = JsonFieldUtil.getString(jsonObject, "bookid");
            final int num = JsonFieldUtil.getInt(jsonObject, "num");
            if (!TextUtils.isEmpty(adId)) {
                AdvertManager.requestAd(adId, new AdvertManager.AdvertCallback() {
                    @Override
                    public void onAdLoaded(AdvertData data) {
                        // Answers without an sdk id, or for a different ad id than the one
                        // requested, are ignored, so a late answer for another slot is not
                        // rendered here.
                        if (data == null || TextUtils.isEmpty(data.getSdkId()) || !adId.equals(data.getAdvId())) return;
                        // The loader is created on the first accepted answer and kept, so later
                        // requests reuse it until destroy() releases it.
                        if (mAdSdk == null)
                            mAdSdk = new H5AdLoader(mContext, controller);
                        mAdSdk.loadH5Ads(data, adClass, bookId, num);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as funFetchAds, except that no book id is read and null is passed in its place.
     */
    private void fetchFindAdsData(String data) {
        if (TextUtils.isEmpty(data)) return;
        try {
            JSONObject jsonObject = new JSONObject(data);
            final String adClass = JsonFieldUtil.getString(jsonObject, "adClass");
            final String adId = JsonFieldUtil.getString(jsonObject, "adid");
            final int num = JsonFieldUtil.getInt(jsonObject, "num");

            if (!TextUtils.isEmpty(adId)) {

                AdvertManager.requestAd(adId, new AdvertManager.AdvertCallback() {
                    @Override
                    public void onAdLoaded(AdvertData data) {
                        if (data == null || TextUtils.isEmpty(data.getSdkId()) || !adId.equals(data.getAdvId())) return;
                        if (mAdSdk == null) {
                            mAdSdk = new H5AdLoader(mContext, controller);
                        }
                        // A null book id is passed for these ad requests.
                        mAdSdk.loadH5Ads(data, adClass, null, num);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 操作广告活动
     */
    private void funTouchInAdSlider(String data) {
        // Forwards the page's "action" string to the controller. Empty data is ignored and parse
        // errors are printed.
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                final String action = jsonObject.optString("action");
                controller.onAdSliderTouch(action);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static nested class with a weak reference to the bridge, so messages still queued on the
     * main looper do not keep the bridge and its Activity alive.
     */
    private static class MessageHandler extends Handler {

        private WeakReference<H5Android> hostRef;

        public MessageHandler(H5Android host) {
            super(Looper.getMainLooper());
            hostRef = new WeakReference<H5Android>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the bridge has already been collected, the message is dropped.
            if (hostRef == null || hostRef.get() == null) return;
            H5Android host = hostRef.get();

            switch (msg.what) {
                // The area dialog sends the chosen province and city as a String in msg.obj. It is
                // passed to the page inside double quotes, followed by a success toast.
                case AreaSeletedProvinceDialog.MSG_AREA_SELECTED: // 城市修改成功
                    String provinceAndCity = (String) msg.obj;
                    if (!TextUtils.isEmpty(provinceAndCity)) {
                        host.controller.loadUrl("javascript:jsUpdateCity_callBack(\""
                                + provinceAndCity + "\")");
                        ToastUtil.show(R.string.txt_modify_success);
                    }
                    break;
            }
        }
    }

    /**
     * 检测新版本
     */
    private void detectionNewVersion(String params) {
        // The statistic is logged first, even when params is empty and nothing else happens.
        StatisticsManager.getInstance().logEvent("2001", "1-116");/**
         * 检测版本统计 1-116
         */
        if (!TextUtils.isEmpty(params)) {
            try {
                JSONObject jsonObject = new JSONObject(params);
                String versionInfo = jsonObject.optString("verinfo");
                String version = jsonObject.optString("version");
                String url = jsonObject.optString("url");
                VersionInfo info = new VersionInfo();
                info.setUrl(url);
                info.setVersionInfo(versionInfo);
                // A non-empty verinfo is treated as a new version and opens the update dialog with
                // the url. An empty verinfo shows the already-newest toast.
                if (!TextUtils.isEmpty(versionInfo)) {
                    VersionUpdateDialog.newInstance(info).showDialog(mContext);
                } else {
                    ToastUtil.show(R.string.txt_app_already_newversion);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Opens the province and city picker when online. Its result comes back as a message to
     * areaHandler, which is recreated here if destroy() has cleared it.
     */
    private void modifyAddress() {
        if (AppUtils.isNetworkAvailable()) {
            if (areaHandler == null) {
                areaHandler = new MessageHandler(H5Android.this);
            }
            AreaSeletedProvinceDialog.newInstance(areaHandler).showDialog(mContext);
        } else {
            ToastUtil.show(R.string.txt_network_exception);
        }

    }

    /**
     * Forwards the raw json string to controller.dispatchUrl on the UI thread. An empty if-body
     * follows, so the boolean result has no effect here.
     */
    @JavascriptInterface
    public void jsClient(final String json) {
        if (mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (controller.dispatchUrl(json)) {

                    }
                }
            });
        }
    }

}
