/*
 * Loads one feed ad for a position and hands the outcome to the UI through MessageCenter. Message
 * 1031 carries the filled AdvertData, and 1032, built by sendNoAd, signals that there is no ad.
 * loadAd checks the Activity and the record's visibility, posts non-SDK records at once, and
 * routes type 4 records to the GDT, JUXIAO or AYANG loader by SDK id. Each SDK loader copies the
 * first returned ad's image URL and ad object into that same AdvertData before posting it. It also
 * records load, fail and debug events through AdTracker.
 */
package com.ixneren.ads.feed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ak.android.engine.nav.NativeAd;
import com.ak.android.engine.nav.NativeAdLoaderListener;
import com.ak.android.engine.navbase.NativeAdLoader;
import com.ak.android.shell.AKAD;
import com.ixneren.ads.ayang.AYangAdLoader;
import com.ixneren.ads.ayang.AyangCallback;
import com.ixneren.ads.ayang.AyangInfoBean;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class FeedAdManager {
    private static final String TAG = FeedAdManager.class.getSimpleName();
    private NativeAD gdtAd;
    private NativeAdLoader juxiaoLoader;
    private AYangAdLoader ayangLoader;

    private Activity activity;

    public FeedAdManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * A finishing Activity or null data ends the call without any message, while invisible data
     * sends the no-ad message. A type 4 record whose SDK id is none of the three handled here
     * sends nothing. Other types already hold their content and are posted unchanged with 1031.
     */
    public void loadAd(final AdvertData data) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (data == null) {
            return;
        }
        if (!data.isVisible()) {
            sendNoAd();
            return;
        }
        if (data.getAdType() == 4) {
            if ("GDT".equals(data.getSdkId())) {
                loadGdtAd(data);
            } else if ("JUXIAO".equals(data.getSdkId())) {
                loadJuxiaoAd(data);
            } else if ("AYANG".equals(data.getSdkId())) {
                loadAyangAd(data);
            }
        } else {
            Message message = Message.obtain();
            message.obj = data;
            message.what = 1031;
            MessageCenter.send(message);
        }
    }

    private void sendNoAd() {
        Message message = Message.obtain();
        message.what = 1032;
        MessageCenter.send(message);
    }

    /**
     * Releases any earlier AYANG loader before creating a new one, so this manager holds one
     * loader at a time.
     */
    private void loadAyangAd(final AdvertData data) {
        AdTracker.reportLoad(data.getAdvId(), "AYANG");
        if (ayangLoader != null) {
            ayangLoader.release();
            ayangLoader = null;
        }
        ayangLoader = new AYangAdLoader();
        ayangLoader.setCallback(new AyangCallback() {
            @Override
            public void onAdLoaded(List<AyangInfoBean> ayangInfoBeans) {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (ayangInfoBeans != null && !ayangInfoBeans.isEmpty()) {
                    AyangInfoBean ayangData = ayangInfoBeans.get(0);
                    // The expiration time is in seconds, so the clock is divided by 1000 before
                    // comparing; with the clock at 5,000 ms (5 s), an item expiring at 6 is used.
                    if (ayangData != null && ayangData.getExpirationTime() > System.currentTimeMillis() / 1000) {
                        data.setImageUrl(ayangData.getImageSrc());
                        data.setExtra(ayangData);
                        Message message = Message.obtain();
                        message.what = 1031;
                        message.obj = data;
                        MessageCenter.send(message);
                    }
                } else {
                    sendNoAd();
                    AdTracker.reportFail(data.getAdvId(), data);
                }
            }

            @Override
            public void onError(String errorMsg) {
                Logger.d(TAG, "ShelfView----错误信息：" + errorMsg);
                sendNoAd();
                AdTracker.reportFail(data.getAdvId(), data);
                AdTracker.logSdkResponse(data.getAdvId(), "AYANG", 1, errorMsg);
            }
        });
        ayangLoader.loadAds(data.getAdvId());
    }

    /**
     * If the JUXIAO shelf id resource is empty, nothing is loaded or posted; otherwise any earlier
     * loader is destroyed before the new one is created.
     */
    private void loadJuxiaoAd(final AdvertData data) {
        String juxiaoShelfId = activity.getString(R.string.jx_shelf_id);
        if (!TextUtils.isEmpty(juxiaoShelfId)) {
            AdTracker.reportLoad(data.getAdvId(), "JUXIAO");
            if (juxiaoLoader != null) {
                juxiaoLoader.destroy();
                juxiaoLoader = null;
            }
            juxiaoLoader = AKAD.getNativeAdLoader(activity, juxiaoShelfId, new NativeAdLoaderListener() {
                @Override
                public void onAdLoadSuccess(ArrayList<NativeAd> nativeAds) {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    if (nativeAds != null && !nativeAds.isEmpty()) {
                        NativeAd ad = nativeAds.get(0);
                        if (ad != null) {
                            String contentimg = null;
                            // If the content lacks contentimg, the exception is only printed and
                            // the ad is still posted, with a null image URL.
                            try {
                                JSONObject content = ad.getContent();
                                contentimg = content.getString("contentimg");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            data.setImageUrl(contentimg);
                            data.setExtra(ad);
                            Message message = Message.obtain();
                            message.what = 1031;
                            message.obj = data;
                            MessageCenter.send(message);
                        } else {
                            sendNoAd();
                        }
                    } else {
                        sendNoAd();
                        AdTracker.reportFail(data.getAdvId(), data);
                    }
                }

                @Override
                public void onAdLoadFailed(int code, String message) {
                    sendNoAd();
                    AdTracker.reportFail(data.getAdvId(), data);
                    Log.e(TAG, "JX getShelf  initFeedData onADLoaded onNativeAdLoadFailed,code:" + code + ",msg:" + message);
                    // The numeric error code becomes the message of a result 1 debug line.
                    AdTracker.logSdkResponse(data.getAdvId(), "JUXIAO", 1, code + "");
                }
            });
            if (juxiaoLoader != null) {
                juxiaoLoader.loadAds();
            }
        }
    }

    /**
     * Needs both the GDT app id and the feed position id resources to be non-empty; otherwise
     * nothing is loaded or posted.
     */
    private void loadGdtAd(final AdvertData data) {
        String appid = activity.getString(R.string.gdt_app_id);
        String posid = activity.getString(R.string.gdt_feed_id);
        if (!TextUtils.isEmpty(appid) && !TextUtils.isEmpty(posid)) {
            AdTracker.reportLoad(data.getAdvId(), "GDT");
            // A new GDT object per load, so its listener fills and posts this load's AdvertData.
                gdtAd = new NativeAD(activity, appid, posid, new NativeAD.NativeAdListener() {
                    @Override
                    public void onADLoaded(List<NativeADDataRef> list) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        // A null or empty list posts no-ad and records a fail event, whereas a
                        // null first item only posts no-ad.
                        if (list != null && !list.isEmpty()) {
                            Logger.d(TAG, "GDT NativeAD initFeedData onADLoaded" + list.toString());
                            NativeADDataRef ad = list.get(0);
                            if (ad != null) {
                                data.setImageUrl(ad.getImgUrl());
                                data.setExtra(ad);
                                Message message = Message.obtain();
                                message.what = 1031;
                                message.obj = data;
                                MessageCenter.send(message);
                            } else {
                                sendNoAd();
                            }
                        } else {
                            sendNoAd();
                            AdTracker.reportFail(data.getAdvId(), data);
                        }
                    }

                    @Override
                    public void onNoAD(AdError adError) {
                        sendNoAd();
                        AdTracker.reportFail(data.getAdvId(), data);
                        // The result 2 debug line is written only when the SDK supplies an
                        // AdError.
                        if (adError != null) {
                            Logger.d(TAG, String.format("showGDT, error code: %d, error msg: %s", adError.getErrorCode(), adError.getErrorMsg()));
                            AdTracker.logSdkResponse(data.getAdvId(), "GDT", 2, adError.getErrorCode() + "");
                        }
                    }

                    @Override
                    public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
                        Logger.d(TAG, "GDT NativeAD initFeedData onADStatusChanged");
                    }

                    @Override
                    public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
                        sendNoAd();
                        AdTracker.reportFail(data.getAdvId(), data);
                        Logger.d(TAG, "GDT NativeAD initFeedData onADError i:" + adError);
                        AdTracker.logSdkResponse(data.getAdvId(), "GDT", 1, adError.getErrorCode() + "");
                    }
                });
            // Asks for one ad, because only the first item is used.
            gdtAd.loadAD(1);
        }
    }

    /**
     * Sets activity to null, which the success callbacks check first, so late results are not
     * posted; it also tears down the JUXIAO and AYANG loaders.
     */
    public void release() {
        activity = null;
        gdtAd = null;
        if (juxiaoLoader != null) {
            juxiaoLoader.destroy();
            juxiaoLoader = null;
        }
        if (ayangLoader != null) {
            ayangLoader.release();
            ayangLoader = null;
        }
    }
}
