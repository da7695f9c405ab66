/*
 * Launch screen that starts app services, prepares resources in the background, shows a splash ad
 * and then opens FrameActivity. If storage is not writable, a dialog whose button closes the
 * activity is shown instead. Otherwise the version check runs, InitTask prepares resources and the
 * ad view is asked for data. The jump is a jumpRunnable posted on handler: onShown times it by the
 * ad's seconds, InitTask falls back to five seconds when no time is set, and onFinished jumps at
 * once. startTime, splashSeconds, remainingDelay and paused let onPause stop that timer and
 * onResume restart it with the time left.
 */
package com.ixneren.reader.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixneren.ads.AdvertManager;
import com.ixneren.ads.feed.SplashAdController;
import com.ixneren.ads.view.AdvtisementSpreadView;
import com.ixneren.push.getui.PushManager;
import com.ixneren.reader.constants.ReaderConstants;
import com.ixneren.reader.ui.util.EarnTaskManager;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.RecommendManager;
import com.ixneren.reader.ui.util.ShelfBookManager;
import com.ixneren.reader.ui.util.StatisticsManager;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.util.EarnMoneyUtil.EarnIntegralCache;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.db.CacheDatabase;
import com.ixneren.readerapi.db.ShelfBookDao;
import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.ShelfBook;
import com.ixneren.readerapi.network.NetworkUtils;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.FileUtil;
import com.ixneren.readerapi.utils.Logger;
import com.ixneren.readerapi.utils.StartupHelper;
import com.mianfeia.book.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.utils.Log;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页
 */

public class FlashActivity extends AnalyticsSupportedActivity implements SplashAdController.SplashListener {

    private Handler handler;
    /**
     * When the pending jump was timed; onPause measures elapsed time from here.
     */
    private long startTime;
    private boolean versionChanged = false;
    private EarnTaskManager prefs;
    /**
     * Stays 0 until onShown or InitTask times a jump; onResume only reschedules once it is above
     * 0.
     */
    private long splashSeconds = 0;
    /**
     * Milliseconds of splash time left when the activity was last paused; zero or less means the
     * jump is due.
     */
    private long remainingDelay = 0;
    private boolean paused = false;
    private AdvtisementSpreadView adView;
    /**
     * Book from a deep link, forwarded to FrameActivity by enterMainScreen.
     */
    private ShelfBook launchBook;
    /**
     * Fallback splash length used by InitTask when no ad has set a time.
     */
    private static final long splashDelaySeconds = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdvertManager.resetDailyAdData();
        NetworkUtils.init();
        StatisticsManager.getInstance().start();
        StatisticsManager.getInstance().startSession();
        GlobalApp.getInstance().pushActivity(this);
        startTime = System.currentTimeMillis();
        handler = new Handler(Looper.getMainLooper());
        initViews();
        // Parsing also adds the linked book to the shelf right away, before resources are
        // prepared.
        launchBook = parseLaunchBook(getIntent());
        StatisticsManager.getInstance().logEvent("2003", "3-6");
        PushManager.init();
        Log.LOG = true;
        prefs = EarnTaskManager.getInstance();
        //是否有读写SD卡的权限
        if (!AppUtils.isSdCardWritable()) {
            String info = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? GlobalApp.getInstance().getString(R.string.txt_not_get_SDCard_permission) : GlobalApp.getInstance().getString(R.string.txt_not_get_SDCard);

            new AlertDialog.Builder(FlashActivity.this).setMessage(info)
                    .setNegativeButton(GlobalApp.getInstance().getString(R.string.txt_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FlashActivity.this.finish();
                        }
                    })
                    .create().show();
        } else {//是否有读写SD卡的权限
            // versionChanged has to be set before InitTask starts, because its background step
            // reads it.
            this.versionChanged = checkVersionChanged();
            new InitTask(this).execute("");
            adView.getAdvertisementData();
        }
    }

    /**
     * Compares the installed versionCode with the one stored under "verCode1". A missing or
     * non-numeric stored value parses as -1 and counts as a change. Example: stored "41",
     * installed 42, so "42" is written, "isAllowWifi" is reset to "no" and true is returned. If
     * the package lookup fails, code stays 1.
     */
    public boolean checkVersionChanged() {
        PackageInfo packageInfo = null;
        int code = 1;
        try {
            packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            code = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String tempStr = prefs.getString("verCode1");
        int baseCode = -1;
        try {
            baseCode = Integer.parseInt(tempStr);
        } catch (Exception e) {
        }

        if (code != baseCode) {
            prefs.putString("verCode1", "" + code);
            prefs.putString("isAllowWifi", "no");
            return true;
        } else {
            return false;
        }
    }


    /**
     * Holds the activity through a SoftReference so the task does not keep it alive; both steps
     * stop early once it is gone.
     */
    static class InitTask extends AsyncTask<String, Object, Boolean> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        private SoftReference<FlashActivity> activityRef;

        public InitTask(FlashActivity flashActivity) {
            activityRef = new SoftReference<>(flashActivity);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return this.initResources(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            this.onInitResult(result);
        }

        /**
         * Runs on the background thread; the result is false only when the activity is gone or
         * copying the bundled books fails.
         */
        protected Boolean initResources(String... params) {
            boolean flag = true;
            final FlashActivity activity = activityRef == null ? null : activityRef.get();
            if (activity == null) {
                return false;
            }
            if (activity.versionChanged) {
                EarnIntegralCache.getInstance().clear();
                flag = activity.copyBundledBooks();
            }
            RecommendManager.getInstance().init();
            StartupHelper.init();
            return flag;
        }

        protected void onInitResult(Boolean result) {
            super.onPostExecute(result);
            final FlashActivity activity = activityRef == null ? null : activityRef.get();
            if (activity == null) {
                return;
            }
            if (result) {
                activity.prefs.putBoolean("hasInitedRes", true);
            } else {
                ToastUtil.show(R.string.txt_init_fail);
            }
            // Times a jump only if onShown has not already done so.
            if (activity.splashSeconds <= 0) {
                activity.splashSeconds = splashDelaySeconds;
                activity.startTime = System.currentTimeMillis();
                activity.handler.postDelayed(activity.jumpRunnable, activity.splashSeconds * 1000);
            }
        }
    }

    /**
     * Reads the bundled list from assets, inserts each book the shelf does not already hold, and
     * copies every listed book's asset folder into the book path, including books already on the
     * shelf. Returns false for a missing list, an empty list or an IOException, and true after the
     * whole list is handled.
     */
    private boolean copyBundledBooks() {
        try {
            AssetManager assetManager = getAssets();
            String json = FileUtil.readInputStream(assetManager.open("book_data/pack_data.json"));
            ShelfBookDao shelfBookDao = CacheDatabase.getShelfBookDao();
            if (json != null) {
                List<ShelfBook> list = parseBookShelf(json);
                if (list == null || list.size() <= 0) {
                    return false;
                }

                for (int i = 0; i < list.size(); i++) {
                    ShelfBook book = list.get(i);
                    if (!shelfBookDao.hasBook(book.getBookId())) {
                        shelfBookDao.insert(list.get(i));
                    }
                    FileUtil.copyAssetDir(getApplicationContext(), "book_data/" + book.getBookId()
                            , GlobalConstants.BOOK_PATH + "/" + book.getBookId(), GlobalConstants.BOOK_FILE_EXT);
                }
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Expects an object with a "data" array; missing fields fall back to empty strings or 0. A
     * JSONException ends parsing and returns the books read so far, so if the third entry is
     * malformed, the first two are still returned.
     */
    private List<ShelfBook> parseBookShelf(String data) {
        List<ShelfBook> list = new ArrayList<>();
        Logger.d("myselfBook", "bookShelf info：" + data);
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject bookShelfJson = new JSONObject(data);
                JSONArray jsonArray = bookShelfJson.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    ShelfBook shelfBook = new ShelfBook();
                    JSONObject json = jsonArray.getJSONObject(i);
                    shelfBook.setBookId(json.optString("mBookId"));
                    shelfBook.setBookName(json.optString("mBookName"));
                    shelfBook.setAuthorName(json.optString("mAuthorName"));
                    shelfBook.setCustomBookType(IBook.BookType.Type_IxneRen);
                    shelfBook.setBookImgUrl(json.optString("mCoverUrl"));
                    shelfBook.setLastReadTime(json.optLong("mLastReadTime"));
                    shelfBook.setGroupId(json.optString("mGroupId"));
                    shelfBook.setFirstChapter(json.optString("mFirstChapter"));
                    shelfBook.setLastChapter(json.optString("mLastChapter"));

                    list.add(shelfBook);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initViews() {
        setContentView(R.layout.flash_act);
        adView = (AdvtisementSpreadView) findViewById(R.id.flash_main);
        adView.setClickListener(FlashActivity.this);
    }


    @Override
    public String getPageId() {
        return "flashActivity";
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalApp.getInstance().removeActivity(this);
        handler.removeCallbacksAndMessages(null);
    }

    public void enterMainScreen() {
        try {
            // The push extras are forwarded only when non-empty.
            String pushUrl = getIntent().getStringExtra("url");
            String otherActivity = getIntent().getStringExtra("other_activity");
            Intent intent = new Intent(FlashActivity.this, FrameActivity.class);
            if (!TextUtils.isEmpty(otherActivity)) {
                intent.putExtra("other_activity", otherActivity);
            }
            if (!TextUtils.isEmpty(pushUrl)) {
                Logger.d("Push", "Push传递到flashActivity的url:" + pushUrl);
                intent.putExtra("url", pushUrl);
            }
            if (launchBook != null) {
                intent.putExtra("h5_post_activity", launchBook);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The launch screen finishes even if starting FrameActivity threw.
        finish();
    }


    public void gotoGuide() {
        Intent intent = new Intent(FlashActivity.this, FirstGuideActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private ShelfBook parseLaunchBook(Intent intent) {
        Uri uri = intent.getData();
        ShelfBook shelfBook = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String action = intent.getAction();
            // A book is built only for a VIEW intent whose scheme and host both match; the query
            // values may be null when a parameter is absent.
            if (action != null && action.equals(Intent.ACTION_VIEW) && "androidfreebookh5".equals(scheme) && "h5".equals(host)) {
                String bookId = uri.getQueryParameter("bookid");
                String bookName = uri.getQueryParameter("bookname");
                String bookAuthor = uri.getQueryParameter("authorname");
                shelfBook = new ShelfBook();
                shelfBook.setBookId(bookId);
                shelfBook.setBookName(bookName);
                shelfBook.setAuthorName(bookAuthor);
                shelfBook.setLastReadTime(System.currentTimeMillis());//插入当前时间毫秒数
                shelfBook.setCustomBookType(IBook.BookType.Type_IxneRen);

                ShelfBookManager.getInstance().addBook(shelfBook);
            }

        }
        return shelfBook;
    }


    private Runnable jumpRunnable = new Runnable() {
        @Override
        public void run() {
            // Guards against jumping again once the activity is finishing, for example after
            // onFinished has already jumped.
            if (!isFinishing()) {
                enterMainScreen();
            }
        }
    };


    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;
        // Elapsed time is counted from when the jump was timed. Example: with splashSeconds 5, a
        // pause 2000 ms after that leaves remainingDelay at 3000 ms.
        long time = System.currentTimeMillis() - startTime;
        this.remainingDelay = this.splashSeconds * 1000 - time;
        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Screens of at least 1000 by 700 pixels are reported as pads, and all others as
            // phones.
            if (GlobalApp.getInstance().getScreenHeight() >= 1000 && GlobalApp.getInstance().getScreenWidth() >= 700) {
                MobclickAgent.onEvent(this, ReaderConstants.ACTION_SEND_PAD_START);
            } else {
                MobclickAgent.onEvent(this, ReaderConstants.ACTION_SEND_MOBILE_START);
            }
        } catch (Exception e) {

        }
        // Only a resume after a pause reschedules, and only once onShown or InitTask has timed a
        // jump. The first resume leaves that delay in place; the storage dialog times none.
        if (paused && splashSeconds > 0) {
            if (this.remainingDelay <= 0) {
                this.jumpRunnable.run();
            } else {
                // startTime is moved back by the time already spent, so a later pause counts that
                // time too. Example: splashSeconds 5 and remainingDelay 3000 give startTime = now
                // - 2000.
                startTime = System.currentTimeMillis() - (splashSeconds * 1000 - remainingDelay);
                handler.postDelayed(this.jumpRunnable, this.remainingDelay);
            }
        }
        paused = false;
    }

    @Override
    public void onFinished() {
        if (isFinishing() || handler == null)
            return;
        handler.removeCallbacksAndMessages(null);
        if (paused) {
            remainingDelay = 0;
        } else {
            jumpRunnable.run();
        }
    }

    @Override
    public void onShown(final long seconds) {
        if (isFinishing() || handler == null)
            return;
        handler.removeCallbacksAndMessages(null);
        this.splashSeconds = seconds;
        startTime = System.currentTimeMillis();
        handler.postDelayed(jumpRunnable, this.splashSeconds * 1000);
    }
}
