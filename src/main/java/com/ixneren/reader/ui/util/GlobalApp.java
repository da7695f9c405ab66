/*
 * Sets up the application when it is created. It publishes itself as the static instance and
 * caches the WebView user agent. It also starts URL, crash, message, config and analytics
 * services, and installs a `MessageCenter` handler that routes numeric message codes to the reader
 * controller and to account storage. Statistics, the ad SDK and push start only in the main
 * process. Shelf books load in both the main and the reader process. Image loading is configured
 * once, and the display-option presets built here are served by getters. The class also tracks
 * open activities so `releaseResources` can finish them all, and it serves slider data from the
 * cache or from bundled assets.
 */
package com.ixneren.reader.ui.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ak.android.shell.AKAD;
import com.ixneren.ads.juxiao.JuxiaoAdHelper;
import com.ixneren.ads.feed.AdTracker;
import com.ixneren.push.jg.PushManager;
import com.ixneren.reader.index.IndexManager;
import com.ixneren.reader.index.entity.SliderBean;
import com.ixneren.reader.search.SearchManager;
import com.ixneren.reader.util.BitmapUtil;
import com.ixneren.reader.util.CoverUtil;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.utils.StartupHelper;
import com.ixneren.readerapi.content.ContentPaths;
import com.ixneren.readerapi.entity.AccountData;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.DataCache;
import com.ixneren.readerapi.utils.FileUtil;
import com.ixneren.readerapi.utils.JsonUtil;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

public class GlobalApp extends ZLAndroidApplication {

    /**
     * Null until `onCreate` calls `setInstance`.
     */
    private static GlobalApp instance = null;

    public static String cacheDir;

    /**
     * Filled by `pushActivity` and emptied by `removeActivity`. `releaseResources` pops each one
     * and finishes it.
     */
    private Stack<Activity> activityStack = new Stack<Activity>();

    private ZLAndroidHelper zlAndroidHelper;

    public void pushActivity(Activity activity) {
        this.activityStack.push(activity);
    }

    public void removeActivity(Activity activity) {
        // `Stack.remove(Object)` drops only the first matching entry, so an activity pushed twice
        // stays once.
        if (this.activityStack.contains(activity)) {
            this.activityStack.remove(activity);
        }
    }

    private DisplayImageOptions roundedCoverOptions;
    private DisplayImageOptions customRoundedOptions;
    private DisplayImageOptions sliderHeaderOptions;

    private DisplayImageOptions shadowCoverOptions;

    public DisplayImageOptions getCustomRoundedOptions() {
        return customRoundedOptions;
    }

    public DisplayImageOptions getSliderHeaderOptions() {
        return sliderHeaderOptions;
    }

    public NotificationManager notificationManager;

    public NotificationCompat.Builder notificationBuilder;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so anything the later setup steps reach through `getInstance()` sees this
        // object.
        setInstance(this);
        initUserAgent();
        Log.e("FreeBook", "GlobalApp onCreate ");

        UrlManager.init();
        // The crash handler is installed only when debug logging is off, so `Logger.debugEnabled`
        // must already be set at this point.
        if (!Logger.debugEnabled) {
            CrashHandler.getInstance().init(this);
        }
        MessageCenter.init(this);

        // A `Handler` created without a `Looper` binds to the current thread's looper.
        // `Application.onCreate` runs on the main thread, so these messages are handled there.
        MessageCenter.setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Only a `Boolean` or `String` payload is forwarded; null or any other type is
                    // ignored.
                    case 1284:
                        Object value = msg.obj;
                        if (value != null) {
                            if (value instanceof Boolean) {
                                ReaderController.getInstance().handleBoolean((Boolean) value);
                            } else if (value instanceof String) {
                                ReaderController.getInstance().handleString((String) value);
                            }
                        }
                        break;
                    case 1285:
                        // The payload must be an `int[]` with at least four entries; they are
                        // passed to `handleInts` in array order.
                        int[] margins = (int[]) msg.obj;
                        ReaderController.getInstance().handleInts(margins[0], margins[1], margins[2], margins[3]);
                        break;

                    case 1537:
                        // A null user is ignored. `setUser` does not store anything itself; it
                        // posts 1538, which the case below turns into `saveUser`. Then 1288 is
                        // sent.
                        final AccountData user = (AccountData) msg.obj;
                        if (user != null) {
                            setUser(user);
                            Message msgUserChanged = Message.obtain();
                            msgUserChanged.what = 1288;
                            MessageCenter.send(msgUserChanged);
                        }
                        break;
                    case 1538:
                        // A null payload is accepted here, and `saveUser` keeps caches and push
                        // for it.
                        GlobalApp.this.saveUser((AccountData) msg.obj);
                        break;

                    default:
                        break;
                }
            }

        });

        com.ixneren.reader.util.ReaderConfig.init();
        StartupHelper.init();

        // Automatic activity duration tracking is off. The analytics debug mode follows the logger
        // flag, and in debug builds the agent does not catch uncaught exceptions.
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.setDebugMode(Logger.debugEnabled);
        if (Logger.debugEnabled) {
            MobclickAgent.setCatchUncaughtExceptions(false);
        }

        String curProcessName = AppUtils.getProcessName(this);

        Logger.debug("ZX-", "GlobalApp onCreate curProcessName " + curProcessName);

        // Runs only in the main process, whose name equals the package name. Other processes, or
        // an unknown (empty) process name, skip statistics, ads and push.
        if (!TextUtils.isEmpty(curProcessName) && getPackageName().equals(curProcessName)) {

            //初始化用户行为收集
            StatisticsManager.getInstance().start();
            //初始化广告SDK
            AKAD.initSdk(this, false, false);
            AKAD.setLandingPageView(this, JuxiaoAdHelper.getLandingPageView());

            PushManager.init();
        }
        File cachePath=new File(ContentPaths.cachePath);

        // `ImageLoader` must be initialised before any image request. Processing order is LIFO, so
        // the newest requests load first. Three worker threads run at priority `NORM_PRIORITY` - 2
        // = 3. The disk cache is unlimited under `ContentPaths.cachePath` with MD5 file names, and
        // memory caching uses weak references.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .denyCacheImageMultipleSizesInMemory()
                .diskCache(new UnlimitedDiscCache(cachePath))
                .threadPoolSize(3)
                .discCacheFileCount(100)
                .memoryCache(new WeakMemoryCache())
                .build();
        ImageLoader.getInstance().init(config);
        // `defaultImageOptions` and `bookCoverOptions` use identical settings: the small book
        // placeholder while loading, for an empty URI and on failure, with memory and disk
        // caching.
        defaultImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_book_bg_small)
                .showImageForEmptyUri(R.drawable.default_book_bg_small)
                .showImageOnFail(R.drawable.default_book_bg_small)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        bookCoverOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_book_bg_small)
                .showImageForEmptyUri(R.drawable.default_book_bg_small)
                .showImageOnFail(R.drawable.default_book_bg_small)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        // Same as the cover presets except that the shadow drawable is the placeholder.
        shadowCoverOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.shadow_group_cover)
                .showImageForEmptyUri(R.drawable.shadow_group_cover)
                .showImageOnFail(R.drawable.shadow_group_cover)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        // Skips the memory cache and decodes to RGB_565, which uses 2 bytes per pixel instead of
        // ARGB_8888's 4. Images are subsampled by an integer factor. The corner radius of 63 dp is
        // converted to pixels.
        sliderHeaderOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_slider_header)
                .showImageForEmptyUri(R.drawable.img_slider_header)
                .showImageOnFail(R.drawable.img_slider_header)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(AppUtils.dip2px(63)))
                .build();


        // Here the radius 8 is raw pixels, not converted from dp as in the slider preset.
        roundedCoverOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_book_bg_small)
                .showImageForEmptyUri(R.drawable.default_book_bg_small)
                .showImageOnFail(R.drawable.default_book_bg_small)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(8))
                .build();

        // Same decoding and 8-pixel corners as `roundedCoverOptions`, but with no placeholder
        // drawables.
        roundedOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(8))
                .build();

        // Corner radius of 5 dp converted to pixels, plus a 3-pixel margin around the image.
        customRoundedOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(AppUtils.dip2px(5), 3))
                .build();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationBuilder = new NotificationCompat.Builder(getApplicationContext());

        // Shelf books load in the main process and in the ":iwanvi_read_process" process, but in
        // no other.
        if (!TextUtils.isEmpty(curProcessName) && (getPackageName().equals(curProcessName) || (getPackageName() + ":iwanvi_read_process").equals(curProcessName))) {
            ShelfBookManager.getInstance().loadBooks(false);
        }
    }

    public static void setInstance(GlobalApp app) {
        instance = app;
    }

    public static GlobalApp getInstance() {
        return instance;
    }

    private DisplayImageOptions defaultImageOptions;

    public DisplayImageOptions getDefaultImageOptions() {
        return defaultImageOptions;
    }

    private DisplayImageOptions bookCoverOptions;

    public DisplayImageOptions getBookCoverOptions() {
        return bookCoverOptions;
    }

    public DisplayImageOptions getRoundedCoverOptions() {
        return roundedCoverOptions;
    }

    private DisplayImageOptions roundedOptions;

    public DisplayImageOptions getRoundedOptions() {
        return roundedOptions;
    }


    @Override
    public void init(ZLApplication zlApplication) {
        zlAndroidHelper = new ZLAndroidHelper(zlApplication);
    }

    @Override
    public void setBatteryLevel(int percent) {
        if (this.zlAndroidHelper != null) {
            this.zlAndroidHelper.setBatteryLevel(percent);
        }
    }

    /**
     * Stops search, releases the index, finishes every tracked activity from the top of the stack
     * down, drops the reader helper, and clears the ad and bitmap caches.
     */
    public void releaseResources() {
        SearchManager.getInstance().stop();
        IndexManager.getInstance().release();

        while (!activityStack.isEmpty()) {
            activityStack.pop().finish();
        }

        if (this.zlAndroidHelper != null) {
            this.zlAndroidHelper = null;
        }

        AdTracker.clearAllCachedAds();
        BitmapUtil.clearCache();
        CoverUtil.clearCache();
    }

    public void overrideActivityTransition(Context context) {
        // Contexts that are not activities are ignored.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.anim_enter, R.anim.anim_myself);
        }
    }

    /**
     * The cached slider wins. Otherwise the bundled asset is chosen by the Android 7 check and
     * parsed, but it is not written back to the cache. The result is null if the asset cannot be
     * read.
     */
    public SliderBean getSliderBean() {
        SliderBean bean = (SliderBean) DataCache.get(this).getAsObject("slider_json_data");
        if (bean == null) {
            String path = "";
            if (AppUtils.isAndroid7()) {
                path = "slider_data/slider_json_data_7.0.json";
            } else {
                path = "slider_data/slider_json_data.json";
            }

            InputStream open = null;
            try {
                open = this.getAssets().open(path);
                String json = FileUtil.readInputStream(open);
                bean = JsonUtil.fromJson(json, SliderBean.class);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (open != null) {
                    try {
                        open.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return bean;
    }

    /**
     * A null bean is not stored, so the previous cached value stays.
     */
    public void saveSliderBean(SliderBean bean) {
        if (bean != null) {
            DataCache.get(this).put("slider_json_data", bean);
        }
    }

    /**
     * application 级别获取webview的useragent
     */
    private void initUserAgent() {
        // A WebView is created only when no user agent is cached yet. Any failure is printed and
        // leaves the agent empty, so the next call tries again.
        if (TextUtils.isEmpty(WebViewCallback.getInstance().getUserAgent())) {
            try {
                WebView webview = new WebView(this);
                WebSettings webSettings = webview.getSettings();
                String userAgent = webSettings.getUserAgentString();
                WebViewCallback.getInstance().setUserAgent(userAgent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getUserAgent() {
        return WebViewCallback.getInstance().getUserAgent();
    }
}
