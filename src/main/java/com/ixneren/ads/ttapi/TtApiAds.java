/*
 * Builds ad requests for an ad API, sends them through Volley, fires tracking URLs and dispatches
 * ad clicks. Each public request method fixes an ad type and slot position and then calls
 * requestAd, which first asks NetworkUtils for an IP address, then builds a JSON body with user,
 * app, device and slot data and queues a TtApiAdRequest that delivers its result to the listener.
 * One lazily created RequestQueue and a cached screen size are static and shared by every call.
 * reportUrls sends tracking URLs one at a time, and handleAdClick reports an ad's URLs before
 * opening a download, an in-app page or an external viewer.
 */
package com.ixneren.ads.ttapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixneren.ads.AdvertisementService;
import com.ixneren.ads.feed.MacAddressUtil;
import com.ixneren.ads.ttapi.TTApiConstants.TTAdType;
import com.ixneren.reader.ui.WebViewActivity;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.util.DateUtil;
import com.ixneren.reader.util.JsonFieldUtil;
import com.ixneren.readerapi.entity.AccountData;
import com.ixneren.readerapi.network.NetworkUtils;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TT广告API
 *
 */
public class TtApiAds {
  private static final String logTag = TtApiAds.class.getSimpleName();

  /**
   * Created on first use by requestAd or reportUrls and then reused for every later request, so ad
   * requests and report requests share one queue.
   */
  private static RequestQueue requestQueue;

  /**
   * Filled on the first buildAdRequestJson call and reused afterwards without being read again.
   */
  private static Pair<Integer, Integer> screenSize;

  private TtApiAds() {
  }

  /**
   * Only the banner variant lets the caller choose the slot position; the other request methods
   * pass a fixed position (4 for insert, 3 for book and spread).
   */
  public static void requestBannerAd(final String adSlotId, final String appId, final int pos,
      final TtApiAdListener listener) {
    requestAd(adSlotId, appId, TTAdType.Banner, pos, listener);
  }

  /**
   * 广告API插屏的请求
   */
  public static void requestInsertAd(final String adSlotId, final String appId,
      final TtApiAdListener listener) {
    requestAd(adSlotId, appId, TTAdType.Insert, 4, listener);
  }

  public static void requestBookAd(final String adSlotId, final String appId,
      final TtApiAdListener listener) {
    requestAd(adSlotId, appId, TTAdType.Book, 3, listener);
  }

  public static void requestSpreadAd(final String adSlotId, final String appId,
      final TtApiAdListener listener) {
    requestAd(adSlotId, appId, TTAdType.Spread, 3, listener);
  }

  /**
   * 请求广告
   */
  private static void requestAd(final String adSlotId, final String appId, final TTAdType adType,
      final int pos, final TtApiAdListener listener) {
    // The ad request is only built once the IP lookup answers, because the returned string goes
    // into the body's "ip" field; an empty answer ends the attempt with onAdResult(null, -1).
    NetworkUtils.requestIpAddress(new NetworkUtils.NetworkCallback() {
      @Override
      public void onResult(String json) {
        if (!TextUtils.isEmpty(json)) {
          // A random UUID with its hyphens removed, giving a 32-character hex id for this request.
          final String requestId = UUID.randomUUID().toString().replace("-", "");
          try {
            String bodyText = buildAdRequestJson(requestId, adSlotId, appId, adType, pos, json);
            TtApiAdRequest request = new TtApiAdRequest(bodyText, listener);
            // 2.5 second timeout and zero retries, so a slow or failed ad request is reported once
            // and not repeated; the backoff multiplier has no effect with no retries.
            request.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1f));
            if (requestQueue == null) {
              requestQueue = Volley.newRequestQueue(GlobalApp.getInstance());
            }
            requestQueue.add(request);
          } catch (JSONException e) {
            e.printStackTrace();
            if (listener != null) {
              // A body that cannot be built is reported the same way as a failed IP lookup: null
              // ad with code -1.
              listener.onAdResult(null, -1);
            }
          }
        } else {
          if (listener != null) {
            listener.onAdResult(null, -1);
          }
        }
      }
    });
  }

  /**
   * Produces the JSON text for one request with a single slot; the localIp argument is the string
   * returned by the IP lookup. Any JSONException from a put call propagates to requestAd, which
   * turns it into a -1 result.
   */
  private static String buildAdRequestJson(String requestId, String adSlotId, String appId,
      TTAdType adType, int pos, String localIp)
      throws JSONException {
    JSONObject data = new JSONObject();
    data.put("request_id", "" + requestId);
    data.put("api_version", "1.6");

    data.put("uid", "");

    // The "user" object is only sent when account data exists, and "age" inside it only when it
    // came out above zero.
    JSONObject userObj = null;
    AccountData account = GlobalApp.getInstance().getAccountData();
    if (account != null) {
      userObj = new JSONObject();
      userObj.put("gender", account.getSex());
      Logger.log(logTag, "birthday: " + account.getBirthday());
      int age = 0;
      if (!TextUtils.isEmpty(account.getBirthday())) {
        try {
          // The birthday must be in yyyy-MM-dd form; a parse failure is caught here and leaves age
          // at 0, so "age" is left out.
          age = DateUtil.getAge(DateUtil.parseDate(account.getBirthday(), "yyyy-MM-dd"));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      if (age > 0) {
        userObj.put("age", age);
      }
    }
    if (userObj != null) {
      data.put("user", userObj);
    }

    data.put("source_type", "app");

    JSONObject appObj = new JSONObject();
    appObj.put("appid", appId);
    appObj.put("name", GlobalApp.getInstance().getString(R.string.app_name));
    appObj.put("package_name", GlobalApp.getInstance().getPackageName());
    appObj.put("version", GlobalApp.getInstance().getVersionName());
    data.put("app", appObj);

    JSONObject deviceObj = new JSONObject();
    deviceObj.put("imei", AppUtils.getImei());
    deviceObj.put("android_id", AppUtils.getAndroidId());
    deviceObj.put("type", 1);
    deviceObj.put("os", 1);
    deviceObj.put("os_version", Build.VERSION.RELEASE);
    // 设备品牌
    deviceObj.put("vendor", Build.BRAND);
    deviceObj.put("model", Build.MODEL);
    // 系统语言
    deviceObj.put("language", "");
    // 网络联接类型，0为未知，1为wifi，2为2g，3为3g，4为4g
    int connection = 0;
    // Matching ignores case, so "WIFI" gives 1; any other value, such as "5g" or null, keeps 0.
    String network = AppUtils.getNetworkType();
    if ("wifi".equalsIgnoreCase(network)) {
      connection = 1;
    } else if ("2g".equalsIgnoreCase(network)) {
      connection = 2;
    } else if ("3g".equalsIgnoreCase(network)) {
      connection = 3;
    } else if ("4g".equalsIgnoreCase(network)) {
      connection = 4;
    }
    deviceObj.put("conn_type", connection);
    // The string concatenation turns a null MAC address into the text "null" rather than a JSON
    // null.
    deviceObj.put("mac", "" + MacAddressUtil.getMacAddress());
    if (screenSize == null) {
      screenSize = AppUtils.getScreenSize();
    }
    deviceObj.put("screen_width", screenSize.first);
    deviceObj.put("screen_height", screenSize.second);
    data.put("device", deviceObj);

    data.put("ua", GlobalApp.getInstance().getUserAgent());
    data.put("ip", localIp);

    JSONArray adslots = new JSONArray();
    JSONObject slotObj = new JSONObject();
    slotObj.put("id", adSlotId);
    slotObj.put("pos", pos);
    // adslot accepted_size
    JSONArray acceptedSizes = new JSONArray();
    JSONObject sz = new JSONObject();

    // adtype starts at 5 and each case overwrites it: Banner 1, Insert 5, Book 5, Spread 3; the
    // default branch leaves the size list empty.
    int adtype = 5;
    switch (adType) {
      case Banner:
        sz.put("width", screenSize.first.intValue());
        // Banner height is 3/20 of the screen width using integer division: a width of 1080 gives
        // 1080 / 20 = 54, times 3 = 162; a width of 1079 gives 53 * 3 = 159.
        sz.put("height", screenSize.first.intValue() / 20 * 3);
        acceptedSizes.put(sz);
        adtype = 1;
        break;
      case Insert:
        sz.put("width", 690);
        sz.put("height", 388);
        acceptedSizes.put(sz);
        adtype = 5;
        break;
      case Book:
        sz.put("width", 144);
        sz.put("height", 192);
        acceptedSizes.put(sz);
        adtype = 5;
        break;
      case Spread:
        sz.put("width", 720);
        sz.put("height", 864);
        acceptedSizes.put(sz);
        adtype = 3;
        break;
      default:
        break;
    }
    slotObj.put("accepted_size", acceptedSizes);
    slotObj.put("adtype", adtype);
    slotObj.put("ad_count", 1);
    adslots.put(slotObj);

    data.put("adslots", adslots);

    return data.toString();
  }

  /**
   * 发送上报事件
   */
  public static void reportUrls(final List<String> reportUrls) {
    // Consumes the given list: each call removes and sends the first URL, and the next one is sent
    // only after a response whose "code" equals CODE_OK. An empty response, another code,
    // unparseable JSON or a network error stops the chain, and the unsent URLs stay in the list.
    // The list must support remove, so an unmodifiable list throws here.
    if (reportUrls != null && !reportUrls.isEmpty()) {
      final String url = reportUrls.remove(0);

      StringRequest request = new StringRequest(Method.GET, url,
          new Listener<String>() {
            @Override
            public void onResponse(String response) {
              Logger.d(logTag, "tt api report: " + response);
              if (TextUtils.isEmpty(response)) {
                return;
              }
              try {
                JSONObject json = new JSONObject(response);
                int resultCode = JsonFieldUtil.getInt(json, "code");
                if (resultCode == TTApiConstants.CODE_OK) {
                  reportUrls(reportUrls);
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          }, new ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
        }
      });
      // Tracking hits wait 2.5 seconds and are retried up to 3 times, unlike the ad request
      // itself, which is not retried.
      request.setRetryPolicy(new DefaultRetryPolicy(2500, 3, 1f));
      if (requestQueue == null) {
        requestQueue = Volley.newRequestQueue(GlobalApp.getInstance());
      }
      requestQueue.add(request);
    }
  }

  /**
   * Does nothing when either argument is null. The ad's report URLs are fired first and, because
   * reportUrls removes entries, that list is emptied as the reports succeed.
   */
  public static void handleAdClick(Activity activity, final TtApiAd ad) {
    if (activity == null || ad == null) {
      return;
    }

    TtApiAds.reportUrls(ad.getReportUrls());
    // Interaction type 4 starts AdvertisementService with the download URL and shows a toast; an
    // empty URL skips both, so the click has no visible effect.
    if (ad.getInteractionType() == 4) { // download apk in background
      String downloadUrl = ad.getDownloadUrl();
      if (!TextUtils.isEmpty(downloadUrl)) {
        Intent intent = new Intent(activity, AdvertisementService.class);
        intent.putExtra(AdvertisementService.EXTRA_URL, downloadUrl);
        activity.startService(intent);
        ToastUtil.show(R.string.txt_app_downing);
      }
    } else if (ad.getInteractionType() == 3) { // mobile网页
      // Type 3 opens WebViewActivity with the click URL as the "url" extra; the URL is passed on
      // without an emptiness check.
      final String clickUrl = ad.getClickUrl();
      Intent intent = new Intent(activity, WebViewActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("url", clickUrl);
      activity.startActivity(intent);
    } else { // jump to browser or market
      final String clickUrl = ad.getClickUrl();
      // Any other type opens an ACTION_VIEW intent; an empty click URL leaves the Uri null, and
      // when no app can handle the intent the exception is caught and only printed.
      Uri uri = null;
      try {
        if (!TextUtils.isEmpty(clickUrl)) {
          uri = Uri.parse(clickUrl);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        e.printStackTrace();
      }
    }
  }
}
