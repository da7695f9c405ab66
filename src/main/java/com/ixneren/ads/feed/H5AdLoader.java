/*
 * Fetches one or more SDK ads for a web page and passes them to its JavaScript. loadH5Ads picks
 * the GDT or JUXIAO SDK from the record and caps the count, and each callback trims the result
 * before calling sendAdsToWeb. sendAdsToWeb turns each ad into a JSON item, marks it shown with
 * the SDK, and caches the SDK object in AdTracker under the controller and the item's adsid. It
 * then calls a page function with the JSON text. release clears the Activity and the controller,
 * and the callbacks check both before touching the page.
 */
package com.ixneren.ads.feed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.ak.android.engine.nav.NativeAd;
import com.ak.android.engine.nav.NativeAdLoaderListener;
import com.ak.android.engine.navbase.NativeAdLoader;
import com.ak.android.shell.AKAD;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.view.WebViewController;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc: 加载并发送信息流广告数据
 */
public class H5AdLoader {
    private static final String TAG = H5AdLoader.class.getSimpleName();
    private Activity activity;
    private WebViewController webViewController;
    private NativeAD gdtAd;
    private NativeAdLoader juxiaoLoader;

    public H5AdLoader(Activity activity, WebViewController webViewController) {
        this.activity = activity;
        this.webViewController = webViewController;
    }

    public void release() {
        activity = null;
        webViewController = null;
        if (gdtAd != null) {
            gdtAd = null;
        }
        if (juxiaoLoader != null) {
            juxiaoLoader.destroy();
            juxiaoLoader = null;
        }
    }

    /**
     * Only type 4 records are handled, and activity is read before any callback runs, so this must
     * be called before release. A count of 1 or less asks for one ad: 0 becomes 1, and 3 stays 3.
     */
    public void loadH5Ads(final AdvertData data, final String adClass, final String bookId, int count) {
        if (data == null) {
            return;
        }
        if (data.getAdType() != 4) {
            return;
        }
        final int maxCount;
        if (count <= 1) {
            maxCount = 1;
        } else {
            maxCount = count;
        }
        if ("GDT".equals(data.getSdkId())) {
            String appid = activity.getString(R.string.gdt_app_id);
            String posid;
            // GG-37 and GG-39 each have their own position id resource; every other position uses
            // the banner id.
            if ("GG-37".equals(data.getAdvId())) {
                posid = activity.getString(R.string.gdt_detail_h5_id);
            } else if ("GG-39".equals(data.getAdvId())) {
                posid = activity.getString(R.string.gdt_feeds_h5_id);
            } else {
                posid = activity.getString(R.string.gdt_feeds_banner_id);
            }
            if (!TextUtils.isEmpty(appid) && !TextUtils.isEmpty(posid)) {
                AdTracker.reportLoad(data.getAdvId(), "GDT");
                gdtAd = new NativeAD(activity, appid, posid, new NativeAD.NativeAdListener() {
                    @Override
                    public void onADLoaded(List<NativeADDataRef> list) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        if (webViewController == null) {
                            return;
                        }
                        List<Object> adDatas = null;
                        // A null list reaches sendAdsToWeb as null, while a non-null list is cut
                        // to maxCount items; for example, 5 results with maxCount 3 keep the first
                        // 3.
                        if (list != null) {
                            adDatas = new ArrayList<>();
                            if (maxCount < list.size()) {
                                adDatas.addAll(list.subList(0, maxCount));
                            } else {
                                adDatas.addAll(list);
                            }
                        }
                        sendAdsToWeb(adDatas, data, adClass, bookId, webViewController);
                    }

                    @Override
                    public void onNoAD(AdError adError) {
                        // The fail event is recorded even after release; only the page call
                        // depends on the checks below.
                        AdTracker.reportFail(data.getAdvId(), data);
                        Logger.d(TAG, "GDT getH5Ads NativeAD initFeedData onNoAD i:" + adError);
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        if (webViewController == null) {
                            return;
                        }
                        sendAdsToWeb(null, data, adClass, bookId, webViewController);
                    }

                    @Override
                    public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
                        Logger.d(TAG, "GDT getH5Ads NativeAD initFeedData onADStatusChanged");
                    }

                    @SuppressLint("DefaultLocale")
                    @Override
                    public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
                        AdTracker.reportFail(data.getAdvId(), data);
                        if (adError != null) {
                            Logger.d(TAG, String.format("showGDT, error code: %d, error msg: %s", adError.getErrorCode(), adError.getErrorMsg()));
                        }
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        if (webViewController == null) {
                            return;
                        }
                        sendAdsToWeb(null, data, adClass, bookId, webViewController);
                    }
                });

                // Asks GDT for up to maxCount ads, matching the trim in onADLoaded.
                gdtAd.loadAD(maxCount);
            }
        } else if ("JUXIAO".equals(data.getSdkId())) {
            // JUXIAO uses one data id resource for every position, and loadAds takes no count, so
            // the result is trimmed in onAdLoadSuccess instead.
            String dataId = activity.getResources().getString(R.string.jx_data_id);
            if (!TextUtils.isEmpty(dataId)) {
                AdTracker.reportLoad(data.getAdvId(), "JUXIAO");
                juxiaoLoader = AKAD.getNativeAdLoader(activity, dataId, new NativeAdLoaderListener() {
                    @Override
                    public void onAdLoadSuccess(ArrayList<NativeAd> arrayList) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        if (webViewController == null) {
                            return;
                        }
                        List<Object> adDatas = null;
                        if (arrayList != null) {
                            adDatas = new ArrayList<>();
                            if (maxCount < arrayList.size()) {
                                adDatas.addAll(arrayList.subList(0, maxCount));
                            } else {
                                adDatas.addAll(arrayList);
                            }
                        }
                        sendAdsToWeb(adDatas, data, adClass, bookId, webViewController);
                    }

                    @Override
                    public void onAdLoadFailed(int i, String s) {
                        AdTracker.reportFail(data.getAdvId(), data);
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        if (webViewController == null) {
                            return;
                        }
                        sendAdsToWeb(null, data, adClass, bookId, webViewController);
                    }
                });

                if (juxiaoLoader != null) {
                    juxiaoLoader.loadAds();
                }
            }
        }
    }

    /**
     * The list must hold objects of the SDK named by originData, because the casts below assume
     * NativeADDataRef for GDT and NativeAd for JUXIAO; each loader callback passes its own SDK's
     * results. For any other SDK id, the header is built but no page function is called.
     */
    private void sendAdsToWeb(List<Object> adDatas, AdvertData originData, String adClass, String bookId, WebViewController webViewController) {
        if (adDatas != null && !adDatas.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("adClass", adClass);
                jsonObject.put("advId", originData.getAdvId());
                jsonObject.put("adId", originData.getAdId());
                jsonObject.put("id", originData.getId());
                jsonObject.put("isLimitClick", originData.isLimitClick());
                if ("GDT".equals(originData.getSdkId())) {
                    JSONArray jsonArray = new JSONArray();
                    for (NativeADDataRef ad : (List<NativeADDataRef>) (Object) adDatas) {
                        // The object's hash code serves as adsid in the JSON and as the cache id,
                        // so when the page sends it back, AdTracker.getCachedAd can find the same
                        // ad object.
                        int key = ad.hashCode();
                        JSONObject j = new JSONObject();
                        j.put("adsid", key);
                        j.put("iconUrl", ad.getIconUrl());
                        j.put("imgUrl", ad.getImgUrl());
                        j.put("title", ad.getTitle());
                        j.put("desc", ad.getDesc());
                        j.put("master", "GDT");
                        // Each ad is marked as exposed with a new View and reported once, so three
                        // ads give three show events. A bookId of 123 adds the extra
                        // {"bookid":123}, while an empty bookId passes null, which
                        // reportShowWithExtra turns into an empty string.
                        ad.onExposured(new View(GlobalApp.getInstance()));
                        jsonArray.put(j);
                        AdTracker.putCachedAd(webViewController, originData.getAdvId(), key + "", ad);
                        AdTracker.reportShowWithExtra(originData.getAdvId(), originData, TextUtils.isEmpty(bookId) ? null : "{\"bookid\":" + bookId + "}");
                    }
                    jsonObject.put("data", jsonArray);
                    if (webViewController != null) {
                        // JSONObject.quote wraps the whole JSON text as a JavaScript string
                        // literal, so the page function receives a string that it must parse.
                        webViewController.loadUrl("javascript:fetchAdsInNative(" + JSONObject.quote(jsonObject.toString()) + ")");
                    }
                } else if ("JUXIAO".equals(originData.getSdkId())) {
                    // A JSONException here stops building the JUXIAO list before the page is
                    // called; the exception is only printed.
                    try {
                        JSONArray jsonArray = new JSONArray();
                        for (NativeAd ad : (List<NativeAd>) (Object) adDatas) {
                            int key = ad.hashCode();
                            JSONObject content = ad.getContent();
                            JSONObject j = new JSONObject();
                            j.put("adsid", key);
                            // optString gives an empty string for a missing field, so an item is
                            // still built when the content lacks it.
                            j.put("iconUrl", content.optString("logo"));
                            j.put("imgUrl", content.optString("contentimg"));
                            j.put("title", content.optString("title"));
                            j.put("desc", content.optString("desc"));
                            j.put("master", "JUXIAO");
                            ad.onAdShowed(new View(GlobalApp.getInstance()));
                            jsonArray.put(j);
                            AdTracker.putCachedAd(webViewController, originData.getAdvId(), key + "", ad);
                            AdTracker.reportShowWithExtra(originData.getAdvId(), originData, TextUtils.isEmpty(bookId) ? null : "{\"bookid\":" + bookId + "}");
                        }
                        jsonObject.put("data", jsonArray);
                        if (webViewController != null) {
                            // Position GG-50 goes to fetchAdsInNativeBd; all other JUXIAO
                            // positions go to fetchAdsInNative.
                            if ("GG-50".equals(originData.getAdvId())) {
                                webViewController.loadUrl("javascript:fetchAdsInNativeBd(" + JSONObject.quote(jsonObject.toString()) + ")");
                            } else {
                                webViewController.loadUrl("javascript:fetchAdsInNative(" + JSONObject.quote(jsonObject.toString()) + ")");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Concatenating null yields the literal text null, so the page is called as
            // fetchAdsInNative(null). A failure (null) was already reported by its SDK callback;
            // an empty answer is reported here, only when a controller exists.
            if (webViewController != null) {
                if (adDatas != null) AdTracker.reportFail(originData.getAdvId(), originData);
                webViewController.loadUrl("javascript:fetchAdsInNative(" + null + ")");
            }
        }
    }
}
