/*
 * Keeps the bookkeeping shared by the ad loaders: per-user click caps in a database table, show,
 * click, load and fail statistics sent through StatisticsManager, a static map of SDK ad objects
 * handed to web pages, and debug log lines. The click cap works as a pair: isUnderClickLimit reads
 * the stored count and recordAdClick adds to it, both through a DAO fetched on first use. The show
 * and load reporters also write debug lines through logSdkResponse and logSdkRequest. Like
 * logRequest and logResponse, these build text only when EarnTaskManager enables ad logging, and
 * then broadcast it as an Intent.
 */
package com.ixneren.ads.feed;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.ixneren.ads.AdvertClickEvents;
import com.ixneren.ads.AdvertFailEvents;
import com.ixneren.ads.AdvertLoadEvents;
import com.ixneren.ads.AdvertManager;
import com.ixneren.ads.AdvertShowEvents;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.db.AdClickedInfoDao;
import com.ixneren.reader.ui.util.EarnTaskManager;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.StatisticsManager;
import com.ixneren.reader.ui.view.WebViewController;
import com.ixneren.readerapi.db.CacheDatabase;
import com.mianfeia.book.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdTracker {
    /**
     * Timeout values are in milliseconds, so 2000 is 2 s, 10000 is 10 s and 30000 is 30 s.
     */
    public static final long TIMEOUT_2S = 2000;
    public static final long TIMEOUT_10S = 10000;
    public static final long TIMEOUT_30S = 30000;

    private AdTracker() {
    }

    /**
     * Fetched from CacheDatabase on the first call to isUnderClickLimit or recordAdClick, then
     * reused by both.
     */
    private static AdClickedInfoDao clickDao;
    /*
    存储广告请求缓存，key为WebViewHashCode_advId_adsId
     */
    private static final Map<String, Object> adCache = new HashMap<>();

    /**
     * Returns true when there is no cap (null data or a max click of 0 or less) or when the stored
     * count is below the cap. For example, a max of 3 with 2 recorded clicks gives true, and with
     * 3 it gives false. Only type 4 records pass their SDK id; other types are counted under a
     * null SDK id, so the lookup matches the key that recordAdClick writes.
     */
    public static boolean isUnderClickLimit(AdvertData data, String deviceId, String userId) {
        boolean result = true;
        if (data != null && data.getMaxClick() > 0) {
            if (clickDao == null) {
                clickDao = CacheDatabase.getAdClickedInfoDao();
            }
            String sdkId = null;
            if (data.getAdType() == 4) {
                sdkId = data.getSdkId();
            }
            int clickNum = clickDao.getClickCount(userId, data.getAdvId(), sdkId, deviceId, data.getAdId());
            result = data.getMaxClick() > clickNum;
        }
        return result;
    }

    /**
     * Adds one click under the same user, position, SDK id, device and ad id key that
     * isUnderClickLimit counts. The two methods must build this key the same way, or the cap would
     * read a different count.
     */
    public static void recordAdClick(AdvertData data, String deviceId, String userId) {
        if (data != null) {
            if (clickDao == null) {
                clickDao = CacheDatabase.getAdClickedInfoDao();
            }
            String sdkId = null;
            if (data.getAdType() == 4) {
                sdkId = data.getSdkId();
            }
            clickDao.addClick(userId, data.getAdvId(), sdkId, deviceId, data.getAdId());
        }
    }

    /**
     * The server exposure call runs only for show-limited ads. The statistics event and the result
     * 0 debug line run only when AdvertShowEvents holds A/B data for this position, and the first
     * two entries of that data are passed on. The master label is Native unless the ad is type 4,
     * which uses its SDK id instead.
     */
    public static void reportShow(Activity activity, String advId, AdvertData data) {
        if (data != null) {
            if (data.isLimitShow()) {
                AdvertManager.reportExposure(advId, data.getAdId(), data.getId());
            }
            String[] abtestData = AdvertShowEvents.getData(advId);
            if (abtestData != null) {
                String master = "Native";
                if (data.getAdType() == 4) {
                    master = data.getSdkId();
                }
                StatisticsManager.getInstance().logAdEvent(activity, advId, abtestData[0], abtestData[1], master, "adid", data.getAdId() + "");
                logSdkResponse(advId, master, 0, "");
            }
        }
    }

    /**
     * Follows the same flow as reportShow but takes no Activity; a null extra is sent to
     * logAdEventWithExtra as an empty string.
     */
    public static void reportShowWithExtra(String advId, AdvertData data, String extra) {
        if (data != null) {
            if (data.isLimitShow()) {
                AdvertManager.reportExposure(advId, data.getAdId(), data.getId());
            }
            String[] abtestData = AdvertShowEvents.getData(advId);
            if (abtestData != null) {
                if (extra == null) {
                    extra = "";
                }
                String master = "Native";
                if (data.getAdType() == 4) {
                    master = data.getSdkId();
                }
                StatisticsManager.getInstance().logAdEventWithExtra(advId, abtestData[0], abtestData[1], master, extra);
                logSdkResponse(advId, master, 0, "");
            }
        }
    }

    /**
     * The server click report runs only for click-limited ads, and the statistics event needs
     * AdvertClickEvents data for the position; no debug line is written here.
     */
    public static void reportClick(Activity activity, String advId, AdvertData data) {
        if (data != null) {
            if (data.isLimitClick()) {
                AdvertManager.reportClick(advId, data.getAdId(), data.getId());
            }
            String[] abtestData = AdvertClickEvents.getData(advId);
            if (abtestData != null) {
                String master = "Native";
                if (data.getAdType() == 4) {
                    master = data.getSdkId();
                }
                StatisticsManager.getInstance().logAdEvent(activity, advId, abtestData[0], abtestData[1], master, "adid", data.getAdId() + "");
            }
        }
    }

    /**
     * A null or empty SDK id is labelled Native. The statistics event needs A/B data for the
     * position, but the debug request line is written either way.
     */
    public static void reportLoad(String advId, String sdkId) {
        if (TextUtils.isEmpty(sdkId)) {
            sdkId = "Native";
        }
        String[] abtestData = AdvertLoadEvents.getData(advId);
        if (abtestData != null) {
            StatisticsManager.getInstance().logAdLoadEvent(advId, abtestData[0], abtestData[1], sdkId);
        }
        logSdkRequest(advId, sdkId);
    }

    /**
     * Only type 4 ads produce a fail event, with their SDK id as master and no Activity. Other
     * types, and positions without AdvertFailEvents data, report nothing.
     */
    public static void reportFail(String advId, AdvertData data) {
        if (data != null) {
            String[] abtestData = AdvertFailEvents.getData(advId);
            if (abtestData != null) {
                if (data.getAdType() == 4) {
                    String master = data.getSdkId();
                    StatisticsManager.getInstance().logAdEvent(null, advId, abtestData[0], abtestData[1], master, "adid", data.getAdId() + "");
                }
            }
        }
    }

    /**
     * The key joins the controller's hash code, the position id and the per-ad id, so each web
     * view keeps its own entries; a later put with the same key replaces the stored object.
     */
    public static void putCachedAd(WebViewController webViewController, String adv, String id, Object data) {
        adCache.put(webViewController.hashCode() + "_" + adv + "_" + id, data);
    }

    /**
     * Returns null both for a missing key and for a key whose stored value is null.
     */
    public static Object getCachedAd(WebViewController webViewController, String adv, String id) {
        String key = webViewController.hashCode() + "_" + adv + "_" + id;
        Object result = null;
        if (adCache.containsKey(key)) {
            result = adCache.get(key);
        }
        return result;
    }

    /**
     * Drops every entry whose key starts with this controller's hash code plus an underscore; the
     * underscore stops controller 12 from also clearing the keys of controller 123. Matching keys
     * are gathered first and removed after the loop, because removing from the map while iterating
     * its key set would throw ConcurrentModificationException.
     */
    public static void clearCachedAds(WebViewController webViewController) {
        synchronized (adCache) {
            if (!adCache.isEmpty()) {
                Set<String> keys = adCache.keySet();
                List<String> list = new ArrayList<>();
                for (String k : keys) {
                    if (k.startsWith(webViewController.hashCode() + "_")) {
                        list.add(k);
                    }
                }
                if (!list.isEmpty()) {
                    for (String l : list) {
                        adCache.remove(l);
                    }
                }
                list.clear();
            }
        }
    }

    public static void clearAllCachedAds() {
        adCache.clear();
    }

    /**
     * Log times show hours, minutes, seconds and milliseconds, for example 14:03:07 125; each log
     * method sets the Calendar to the current time before formatting.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss SSS");
    private static final Calendar calendar = Calendar.getInstance();

    private static boolean isLogEnabled() {
        return EarnTaskManager.getInstance().isAdLogEnabled();
    }

    /**
     * Every log method checks this switch first, so with logging off no string resource is
     * formatted and nothing is broadcast.
     */
    public static void logRequest(String advId) {
        if (isLogEnabled()) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            String msg = GlobalApp.getInstance().getString(R.string.ad_log_request,
                    timeFormat.format(calendar.getTime()),
                    advId);
            sendLogBroadcast(advId, msg);
        }
    }

    /**
     * The error flag takes priority, and response is read only when error is false. A visible
     * response lists its ids, SDK id, name and carousel time; an invisible one gets the no-ad
     * text.
     */
    public static void logResponse(String advId, AdvertData response, boolean error) {
        if (isLogEnabled()) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            String time = timeFormat.format(calendar.getTime());
            String msg;
            if (error) {
                msg = GlobalApp.getInstance().getString(R.string.ad_log_response_error,
                        time,
                        advId);
            } else {
                if (response.isVisible()) {
                    msg = GlobalApp.getInstance().getString(R.string.ad_log_response,
                            time,
                            advId,
                            String.valueOf(response.getId()),
                            String.valueOf(response.getAdId()),
                            response.getSdkId(),
                            response.getAdName(),
                            String.valueOf(response.getCarouselTime()));
                } else {
                    msg = GlobalApp.getInstance().getString(R.string.ad_log_response_no,
                            time,
                            advId);
                }
            }
            sendLogBroadcast(advId, msg);
        }
    }

    private static void logSdkRequest(String advId, String sdkId) {
        if (isLogEnabled()) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            String msg = GlobalApp.getInstance().getString(R.string.ad_log_request_sdk,
                    timeFormat.format(calendar.getTime()),
                    advId,
                    sdkId);
            sendLogBroadcast(advId, msg);
        }
    }

    /**
     * Result 0 formats the plain response text, and 2 formats the no-ad text with a null message
     * shown as empty. Any other value formats the error text. The loaders pass 1 for errors and 2
     * for GDT no-ad replies, while the show reporters pass 0.
     */
    public static void logSdkResponse(String advId, String sdkId, int result, String message) {
        if (isLogEnabled()) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            String time = timeFormat.format(calendar.getTime());
            String msg;
            switch (result) {
                case 0:
                    msg = GlobalApp.getInstance().getString(R.string.ad_log_response_sdk,
                            time,
                            advId,
                            sdkId);
                    break;
                case 2:
                    msg = GlobalApp.getInstance().getString(R.string.ad_log_response_sdk_no,
                            time,
                            advId,
                            sdkId,
                            message == null ? "" : message);

                    break;
                default:
                    msg = GlobalApp.getInstance().getString(R.string.ad_log_response_sdk_error,
                            time,
                            advId,
                            sdkId,
                            message);
                    break;
            }
            sendLogBroadcast(advId, msg);
        }
    }

    /**
     * Puts the formatted line and its position id into the broadcast as extras, so any receiver
     * registered for this action can display the ad log.
     */
    private static void sendLogBroadcast(String advId, String log) {
        calendar.setTimeInMillis(System.currentTimeMillis());

        Intent intent = new Intent("FREEBOOK_AD_LOG_INPUT_ACTION");
        intent.putExtra("log", log);
        intent.putExtra("advId", advId);
        GlobalApp.getInstance().sendBroadcast(intent);
    }
}
