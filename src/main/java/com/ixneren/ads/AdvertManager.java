/*
 * Fetches advert data over Volley, keeps the single "GG-31" advert in a time-limited static cache,
 * and delivers every other advert to a callback or the event bus on the main thread. It also
 * downloads GIFs one at a time on a background thread and sends exposure and click reports. All
 * state is static: one lazily created request queue is shared by fetches and reports, and one
 * main-looper handler is shared by the delayed refresh, result dispatch and GIF callbacks.
 * getCachedAd and showAd only read the cache; fetch responses are the only writers, so the cache
 * fills asynchronously after a fetch. Requests are tagged with the ad id, so a new fetch cancels a
 * pending one for the same id.
 */
package com.ixneren.ads;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.feed.AdTracker;
import com.ixneren.reader.ui.util.EarnTaskManager;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.util.JsonFieldUtil;
import com.ixneren.readerapi.EventBus.EventBusHub;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.db.CacheDatabase;
import com.ixneren.readerapi.entity.AccountData;
import com.ixneren.readerapi.network.NetworkStatus;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.FileUtil;
import com.ixneren.readerapi.utils.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertManager {
    private static final String TAG = AdvertManager.class.getSimpleName();
    /**
     * In seconds; it replaces a GG-31 showTime of 0. The expiry check multiplies by 1000, so the
     * default keeps the cache valid for 180000 ms.
     */
    private static final int DEFAULT_SHOW_TIME = 180;

    /**
     * Set only by a successful GG-31 response, and cleared for that id on an empty response, a
     * missing advId, a JSON error or a network error.
     */
    private static AdvertData cachedAd;
    private static RequestQueue requestQueue;
    private static ExecutorService gifExecutor;
    private static LinkedBlockingQueue<GifDownloadTask> downloadQueue;
    /**
     * Created on the main looper by whichever of getCachedAd, dispatchResult or
     * GifDownloadTask.download needs it first.
     */
    private static Handler handler;

    /**
     * Refetches GG-31 with no callback; the response only refreshes cachedAd, because GG-31
     * results are never dispatched.
     */
    private static Runnable refreshRunnable = new Runnable() {
        public void run() {
            fetchAd("GG-31", -1, null);
        }
    };

    private AdvertManager() {

    }

    /**
     * Ads are shown when there is no account; only an account that flags shielding hides them.
     */
    public static boolean isAdShielded() {
        AccountData user = GlobalApp.getInstance().getAccountData();
        return user != null && user.isShieldAd();
    }

    /**
     * Clears the ad records at most once per calendar day: if the last reset was yesterday it
     * clears and stamps now, and a second call today does nothing.
     */
    public static void resetDailyAdData() {
        if (!DateUtils.isToday(EarnTaskManager.getInstance().getLastAdResetTime())) {
            CacheDatabase.getInstance().clearAdRecords();
            EarnTaskManager.getInstance().setLastAdResetTime(System.currentTimeMillis());
        }
    }

    /**
     * 获取缓存的广告
     * @param delay 延时刷新广告数据
     */
    public static AdvertData getCachedAd(boolean delay) {
        AdvertData ad = null;
        if (!isAdShielded()) {
            // Valid while requestTime + showTime * 1000 is still in the future; for example
            // showTime 180 requested at t stays valid until t + 180000 ms.
            if (cachedAd != null && cachedAd.getRequestTime() + cachedAd.getShowTime() * 1000 > System.currentTimeMillis()) {
                // 广告缓存时间未过期，返回
                ad = cachedAd;
            }

            // Dropping the pending refresh first collapses repeated calls into a single fetch.
            if (handler != null) {
                handler.removeCallbacks(refreshRunnable);
            }

            if (delay) {
                // 延时刷新广告数据
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }

                // The refresh runs after 1 s, so this call still returns the old cache, and the
                // new data is only visible to a later call.
                handler.postDelayed(refreshRunnable, 1000);
            } else {
                // Fetching is asynchronous, so the value returned below is still the previous
                // cache.
                fetchAd("GG-31", -1, null);
            }
        }

        // Null when ads are shielded, nothing is cached, or the cache has expired.
        return ad;
    }

    /**
     * 展示广告
     * @param id 广告id
     * @param page 请求广告的页面
     */
    public static void showAd(String id, int page) {
        if (!isAdShielded() && !TextUtils.isEmpty(id) && AppUtils.isNetworkAvailable()) {
            // GG-31 never triggers a fetch here; a fresh cached ad is posted to the event bus, and
            // otherwise nothing happens.
            if ("GG-31".equals(id)) {
                if (cachedAd != null && cachedAd.getRequestTime() + cachedAd.getShowTime() * 1000 > System.currentTimeMillis()) {
                    // 广告缓存时间未过期，展示
                    EventBusHub.getDefault().post(cachedAd);
                }
            } else {
                // No callback is passed, so dispatchResult posts the result to the event bus.
                fetchAd(id, page, null);
            }
        }
    }

    /**
     * 展示广告
     * @param id 广告id
     */
    public static void showAd(String id) {
        showAd(id, -1);
    }

    /**
     * 请求广告数据
     * @param id 广告id
     * @param callback 结果回调
     */
    public static void requestAd(String id, AdvertCallback callback) {
        // Same guards as showAd; when any guard fails the callback is never called.
        if (!isAdShielded() && !TextUtils.isEmpty(id) && AppUtils.isNetworkAvailable()) {
            fetchAd(id, -1, callback);
        }
    }

    /**
     * Synchronized on the class, like sendReport, so creating the shared queue and the
     * cancel-then-add sequence do not interleave.
     */
    private static synchronized void fetchAd(final String adId, int type, final AdvertCallback callback) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(GlobalApp.getInstance());
        }

        // 取消之前的请求
        requestQueue.cancelAll(adId);

        // type is the page from showAd(id, page), and -1 from every other caller.
        final String url = UrlManager.getAdvertUrl(adId, type);
        Logger.debug(TAG, "getAd: " + url);
        AdTracker.logRequest(adId);

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.debug(TAG, "advert (" + adId + ") :" + response);

                // Starts as invisible without error, so every parse failure below yields an
                // invisible, non-error result.
                AdvertData data = new AdvertData();
                data.setAdvId(adId);
                data.setVisible(false);
                data.setError(false);

                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject object = new JSONObject(response);
                        String advId = JsonFieldUtil.getString(object, "advId");
                        // A non-empty advId marks an advert as present, and it replaces the
                        // requested id in the result.
                        if (!TextUtils.isEmpty(advId)) {
                            data.setVisible(true);
                            data.setAdvId(advId);
                            data.setSdkId(JsonFieldUtil.getString(object, "sdkId"));
                            data.setAdId(JsonFieldUtil.getInt(object, "adId"));
                            data.setId(JsonFieldUtil.getInt(object, "id"));
                            data.setAdName(JsonFieldUtil.getString(object, "adname"));
                            data.setAdText(JsonFieldUtil.getString(object, "adtext"));
                            data.setAdUrlType(JsonFieldUtil.getInt(object, "adurltype"));
                            data.setAdType(JsonFieldUtil.getInt(object, "adtype"));
                            data.setIconUrl(JsonFieldUtil.getString(object, "iconUrl"));
                            data.setImageUrl(JsonFieldUtil.getString(object, "imageUrl"));
                            data.setMaxClick(JsonFieldUtil.getInt(object, "limitClick"));
                            data.setQuoteUrl(JsonFieldUtil.getString(object, "quoteUrl"));
                            data.setShowChapterCount(JsonFieldUtil.getInt(object, "showChapterCount"));
                            data.setShowTime(JsonFieldUtil.getInt(object, "showTime"));
                            data.setCarouselTime(JsonFieldUtil.getInt(object, "lbtime"));
                            int clickMaxCount = JsonFieldUtil.getInt(object, "singleClickNum");
                            int clickMaxUserCount = JsonFieldUtil.getInt(object, "totalClickNum");
                            int dayClickMaxCount = JsonFieldUtil.getInt(object, "dayTotalClickNum");
                            // The click limit is on if any of the three caps is positive; for
                            // example 0, 5, 0 gives true.
                            data.setLimitClick(clickMaxCount > 0 || clickMaxUserCount > 0 || dayClickMaxCount > 0);

                            int showMaxCount = JsonFieldUtil.getInt(object, "singleExposureNum");
                            int showMaxUserCount = JsonFieldUtil.getInt(object, "totalExposureNum");
                            int dayShowMaxCount = JsonFieldUtil.getInt(object, "dayTotalExposureNum");
                            data.setLimitShow(showMaxCount > 0 || showMaxUserCount > 0 || dayShowMaxCount > 0);

                            data.setRequestTime(System.currentTimeMillis());

                            // Caching is keyed on the advId from the response, while the clearing
                            // branches below check the requested adId.
                            if ("GG-31".equals(advId)) {
                                cachedAd = data;

                                // Without this, a showTime of 0 would make the cache expire
                                // immediately, since requestTime + 0 is not after the current
                                // time.
                                if (cachedAd.getShowTime() == 0) {
                                    cachedAd.setShowTime(DEFAULT_SHOW_TIME);
                                }
                            }
                        } else {
                            if ("GG-31".equals(adId)) {
                                cachedAd = null;
                            }
                        }
                    } catch (JSONException e) {
                        data.setVisible(false);
                        e.printStackTrace();

                        if ("GG-31".equals(adId)) {
                            cachedAd = null;
                        }
                    }
                } else {
                    if ("GG-31".equals(adId)) {
                        cachedAd = null;
                    }
                    data.setVisible(false);
                }

                // GG-31 results are consumed only through getCachedAd and showAd, never
                // dispatched.
                if (!"GG-31".equals(adId)) {
                    dispatchResult(data, callback);
                }

                AdTracker.logResponse(adId, data, false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error(TAG, "get advert (" + adId + ") error");

                // A failed GG-31 fetch empties the cache; any other id receives an invisible
                // result with error set.
                if ("GG-31".equals(adId)) {
                    cachedAd = null;
                } else {
                    AdvertData data = new AdvertData();
                    data.setAdvId(adId);
                    data.setVisible(false);
                    data.setError(true);

                    dispatchResult(data, callback);
                }

                AdTracker.logResponse(adId, null, true);
            }
        });
        // The tag lets requestQueue.cancelAll in the next fetch for the same id cancel this
        // request.
        request.setTag(adId);
        request.setShouldCache(false);
        // 2000 ms timeout with 0 retries and backoff 1.0, so there is a single attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(2000, 0, 1.0f));
        requestQueue.add(request);
    }

    /**
     * postAtFrontOfQueue runs the delivery ahead of other pending main-thread messages; a non-null
     * callback takes the place of the event bus post.
     */
    private static void dispatchResult(final AdvertData data, final AdvertCallback callback) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        handler.postAtFrontOfQueue(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onAdLoaded(data);
                } else {
                    EventBusHub.getDefault().post(data);
                }
            }
        });
    }

    /**
     * gif下载便捷接口
     * @param url 图片地址
     * @param callback 下载结果回调
     */
    public static synchronized void downloadGif(String url, final DownloadCallback callback) {
        // With an empty url or no network the request is dropped, and the callback is never
        // called.
        if (!TextUtils.isEmpty(url) && AppUtils.isNetworkAvailable()) {
            if (downloadQueue == null) {
                downloadQueue = new LinkedBlockingQueue<>();
            }

            if (gifExecutor == null) {
                gifExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                    public Thread newThread(@NonNull Runnable runnable) {
                        Thread thread = new Thread(runnable, "download_ad_gif");
                        thread.setPriority(Thread.NORM_PRIORITY);
                        return thread;
                    }
                });

                // Submitted only once, when the executor is created; this one endless loop is the
                // only consumer, so downloads run one at a time in the order offered.
                gifExecutor.execute(new Runnable() {
                    public void run() {
                        // 依次处理下载队列中的任务
                        while (true) {
                            GifDownloadTask task = null;

                            try {
                                task = downloadQueue.take();
                                if (task != null) {
                                    task.download();
                                }
                            } catch (InterruptedException e) {
                                // An interrupt is only logged, and the loop keeps waiting for the
                                // next task.
                                e.printStackTrace();
                            } finally {
                                if (task != null) {
                                    downloadQueue.remove(task);
                                }
                            }
                        }
                    }
                });
            }

            // The queue is unbounded, so offer always accepts the task.
            downloadQueue.offer(new GifDownloadTask(url, callback));
        }
    }

    /**
     * Type 0 marks an exposure report.
     */
    public static void reportExposure(String adId, int adApplyId, int pageType) {
        sendReport(0, adId, adApplyId, pageType);
    }

    /**
     * Type 1 marks a click report.
     */
    public static void reportClick(String adId, int adApplyId, int pageType) {
        sendReport(1, adId, adApplyId, pageType);
    }

    /**
     * 上报广告的展示和点击量
     * @param type 上报类型 0-展示 1-点击
     * @param id 广告id
     * @param adApplyId 广告申请id
     * @param pageType 当前展示页面
     */
    private static synchronized void sendReport(final int type, final String id, int adApplyId, int pageType) {
        // Without network the report is dropped, not queued.
        if (AppUtils.isNetworkAvailable()) {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(GlobalApp.getInstance());
            }

            StringRequest request = new StringRequest(
                    Request.Method.GET,
                    UrlManager.getAdvertReportUrl(type, id, adApplyId, pageType),
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            Logger.debug(TAG, "report " + id + ", " + type + ": " + response);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.error(TAG, "report " + id + ", " + type + " error");
                }
            });
            // A single attempt with a 2000 ms timeout; the outcome is only logged.
            request.setRetryPolicy(new DefaultRetryPolicy(2000, 0, 1.0f));
            requestQueue.add(request);
        }
    }

    /**
     * Holds the url and callback until the result has been delivered on the main thread.
     */
    static class GifDownloadTask {
        private String url;
        private DownloadCallback callback;

        public GifDownloadTask(String url, DownloadCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        public void download() {
            boolean isAvailable = false;

            try {
                // The file name is the last path segment, so ".../img/a.gif" maps to GIF_PATH +
                // "/a.gif"; a url without "/" gives lastIndexOf -1, so the whole url is used.
                String fileName = GlobalConstants.GIF_PATH + "/" + url.substring(url.lastIndexOf("/") + 1);
                // An already cached file counts as available even without network.
                if (FileUtil.exists(fileName)) {
                    // gif已被缓存，返回可用
                    isAvailable = true;
                } else if (AppUtils.isNetworkAvailable()) {
                    // 未缓存则下载
                    isAvailable = NetworkStatus.downloadFile(url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Running in finally, the callback fires on the main thread even after an
                // exception, with false in that case.
                if (callback != null) {
                    if (handler == null) {
                        handler = new Handler(Looper.getMainLooper());
                    }

                    final boolean finalResult = isAvailable;
                    handler.post(new Runnable() {
                        public void run() {
                            callback.onDownloaded(url, finalResult);
                            // Clears both references after delivery so the task no longer holds
                            // the callback.
                            callback = null;
                            url = null;
                        }
                    });
                }
            }
        }
    }

    /**
     * Receives fetch results on the main thread for ids other than GG-31.
     */
    public interface AdvertCallback {
        void onAdLoaded(AdvertData data);
    }

    /**
     * Receives the url and whether the GIF file is available, on the main thread.
     */
    public interface DownloadCallback {
        void onDownloaded(String url, boolean result);
    }
}
