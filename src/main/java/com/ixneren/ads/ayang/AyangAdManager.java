/*
 * Runs two ad paths for one host activity: a rewarded video through the ADSDK singleton, and feed
 * ads through an AYangAdLoader. Video flow: initVideoAd registers a listener that refreshes an
 * EarnIntegralVideoAdapter and completes the earn task after full playback, then showVideo plays
 * or reloads, with resumeAd, pauseAd and releaseAd forwarding lifecycle calls. Feed flow: loadAds
 * drops expired beans before calling a FeedsCallback, and the report methods send impression and
 * click tracking URLs through NetworkStatus. Every path shares the stored activity, which destroy
 * clears last.
 */
package com.ixneren.ads.ayang;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.afk.client.ads.ADSDK;
import com.afk.client.ads.AdEventListener;
import com.ixneren.reader.index.entity.EarnIntegralData;
import com.ixneren.reader.ui.EarnIntegralActivity;
import com.ixneren.reader.ui.FeedsCallback;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.EarnIntegralVideoAdapter;
import com.ixneren.readerapi.network.NetworkStatus;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class AyangAdManager {

    /**
     * Context for every SDK call and tracking request; destroy sets it to null, after which
     * initVideoAd and showVideo do nothing and the other calls pass a null activity on.
     */
    private Activity activity;
    /**
     * Feed-ad loader; each loadAds call creates a new one, and destroy detaches its callback and
     * releases it.
     */
    private AYangAdLoader loader = null;
    /**
     * Placement handed to the loader in loadAds; stays null with the first two constructors.
     */
    private String adPosition;

    private AYangAdView adView;
    private AYangSpreadView spreadView;

    private Timer timer;

    public AyangAdManager() {
    }

    public AyangAdManager(Activity context) {
        this.activity = context;
    }

    public AyangAdManager(Activity context, String adPosition) {
        this.activity = context;
        this.adPosition = adPosition;
    }

    /**
     * Initializes the video SDK with app and video ids from string resources. The listener
     * refreshes the adapter once the SDK says whether an ad exists, and completes the reward task
     * on a full playback; nothing happens without an activity.
     */
    public void initVideoAd(final EarnIntegralVideoAdapter adapter, final List<Object> items, final EarnIntegralData earnData) {
        if (activity != null) {
            Logger.log(this, "ayang init----->>>");
            ADSDK.getInstance().setDebug(false);
            ADSDK.getInstance().init(activity, activity.getString(R.string.ayang_app_id), activity.getString(R.string.ayang_video_id), new AdEventListener() {
                //是否有广告
                @Override
                public void onAdExist(boolean isExist, long video_big_size) {
                    if (isExist) {
                        Logger.log(this, "有广告");
                        if (activity != null) {
                            // runOnUiThread keeps the adapter update on the main thread whatever
                            // thread the SDK calls back on.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (adapter != null) {
                                        adapter.updateData(items, earnData);
                                    }
                                }
                            });
                        }
                    } else {
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (adapter != null) {
                                        // Both arguments are null when no ad exists, in place of
                                        // the items and earn data.
                                        adapter.updateData(null, null);
                                    }
                                }
                            });
                        }
                        Logger.log(this, "没有广告");
                    }
                }

                //是否已加载广告视频
                @Override
                public void onVideoCached(boolean isCache) {
                    if (isCache) {
                        Logger.log(this, "已缓存广告视频");
                    } else {
                        Logger.log(this, "缓存广告视频失败");
                        // A failed cache pauses the SDK for the same activity.
                        pauseAd();
                    }
                }

                //开始播放
                @Override
                public void onVideoStart() {
                    Logger.log(this, "开始播放");
                }

                //播放完成
                @Override
                public void onVideoCompletion(boolean isRelay) {
                    Logger.log(this, "播放完成 onVideoCompletion isRelay:" + isRelay);
                    // Only a non-replay completion counts; the activity must be an
                    // EarnIntegralActivity and listZT must hold at least one element, since the
                    // task id comes from its first entry.
                    if (!isRelay && activity != null && earnData != null && earnData.getListZT() != null) {
                        ((EarnIntegralActivity) activity).completeTask(adapter, earnData.getListZT().get(0).getId(), 0, 2, "earn_video_baidu");
                    }
                }

                //播放关闭,current播放进度
                @Override
                public void onVideoClose(int current) {
                    // current is divided by 1000 for the log, so 45300 prints as 45 seconds by
                    // integer division.
                    Logger.log(this, "关闭广告视频，当前进度[" + (current / 1000) + "]秒");
                }

                //播放错误
                @Override
                public void onVideoError(String msg) {
                    Logger.log(this, "视频播放错误，错误信息[" + msg + "]");
                    ToastUtil.show("视频播放失败，点击右上角退出");
                }

                //落地页关闭
                @Override
                public void onLandingPageClose(boolean isVideo) {
                    Logger.log(this, "落地页关闭");
                }

                //开始下载
                @Override
                public void onDownloadStart() {
                    Logger.log(this, "开始下载！！！");
                }

                //网络请求错误
                @Override
                public void onNetRequestError(String msg) {
                    Logger.log(this, "网络请求错误，错误信息[" + msg + "]");
                }
            });
        }
    }

    public void showVideo() {
        if (activity != null && !activity.isFinishing()) {
            // The video is shown only when the SDK reports status 2; any other status shows a
            // failure toast and calls load so the SDK fetches an ad.
            if (ADSDK.getInstance().getAdStatus(activity) == 2) {
                ADSDK.getInstance().showAdVideo(activity);
            } else {
                ToastUtil.show("播放视频失败");
                ADSDK.getInstance().load(activity);
            }
        }
    }


    /**
     * These three forward the stored activity, null after destroy, to the SDK's lifecycle methods.
     */
    public void resumeAd() {
        ADSDK.getInstance().onResume(activity);
    }

    public void pauseAd() {
        ADSDK.getInstance().onPause(activity);
    }

    public void releaseAd() {
        ADSDK.getInstance().release(activity);
    }

    /**
     * 加载广告
     */
    public void loadAds(final FeedsCallback callback) {
        // A fresh loader per call; its callback turns the raw list into the FeedsCallback result.
        loader = new AYangAdLoader();
        loader.setCallback(new AyangCallback() {
            @Override
            public void onAdLoaded(List<AyangInfoBean> data) {
                if (callback != null) {
                    if (data != null && !data.isEmpty()) {
                        List<Object> result = new ArrayList<>();
                        for (AyangInfoBean bean : data) {
                            // Expiration is compared in seconds: with the clock at 1000000 s, a
                            // bean expiring at 1000000 is dropped and one at 1000001 is kept.
                            if (bean.getExpirationTime() <= System.currentTimeMillis() / 1000) {
                                continue;
                            }
                            result.add(bean);
                        }
                        // If every bean has expired, this still reports through onAdsLoaded with
                        // an empty list rather than onAdsEmpty.
                        callback.onAdsLoaded(result);
                    } else {
                        callback.onAdsEmpty();
                    }
                }
            }

            @Override
            public void onError(String msg) {
                Logger.debug("zxing>>>>>>>", "ShelfView----错误信息：" + msg);
                if (callback != null) {
                    // Load errors reach the caller the same way as an empty result.
                    callback.onAdsEmpty();
                }
            }
        });
        loader.loadAds(adPosition);
    }

    /**
     * 广告展示上报
     *
     * @param bean
     */
    public static void sendWinNotice(final Context context, AyangInfoBean bean, Handler handler) {
        // Requests each non-empty impression URL of the bean in turn with the given handler; a
        // null bean or a null or empty list sends nothing.
        if (bean != null) {
            List<String> list = bean.getWinNoticeUrlList();
            if (list != null && !list.isEmpty()) {
                for (String str : list) {
                    if (!TextUtils.isEmpty(str)) {
                        Logger.debug("AYangUtils", "ayang  -------展示曝光链接>>>>>>>>>>>" + str);
                        NetworkStatus.request(context, handler, str, null, null, true);
                    }
                }
            }
        }
    }

    /**
     * 广告点击上报
     *
     * @param bean
     */
    public static void sendClickNotice(final Context context, AyangInfoBean bean, Handler handler) {
        // Same as sendWinNotice but over the bean's click URLs.
        if (bean != null) {
            List<String> list = bean.getClickNoticeUrlList();
            if (list != null && !list.isEmpty()) {
                for (String str : list) {
                    if (!TextUtils.isEmpty(str)) {
                        Logger.debug("AYangUtils", "ayang   -------点击曝光链接>>>>>>>>>>>" + str);
                        NetworkStatus.request(context, handler, str, null, null, true);
                    }
                }
            }
        }
    }

    /**
     * 广告展示上报
     *
     * @param bean
     */
    public void reportShow(AyangInfoBean bean, Handler handler) {
        sendWinNotice(activity, bean, handler);
    }

    /**
     * 点击上报
     *
     * @param bean
     * @param handler
     */
    public void reportClick(AyangInfoBean bean, Handler handler) {
        // Without a handler, a default one that only logs each reply is created; new Handler()
        // binds to the calling thread's Looper, so this must run on a thread that has one.
        if (handler == null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Logger.log(this, "AyangUtil 点击 ---曝光成功");
                }
            };
        }
        // Same loop as sendClickNotice, with the stored activity as context and logging through
        // Logger.log.
        if (bean != null) {
            List<String> list = bean.getClickNoticeUrlList();
            if (list != null && !list.isEmpty()) {
                for (String str : list) {
                    if (!TextUtils.isEmpty(str)) {
                        Logger.log(this, "ayang   -------点击曝光链接>>>>>>>>>>>" + str);
                        NetworkStatus.request(activity, handler, str, null, null, true);
                    }
                }
            }
        }
    }

    public void destroy() {
        if (loader != null) {
            // Detaching the callback before release leaves the loader no FeedsCallback to invoke
            // after destroy.
            loader.setCallback(null);
            loader.release();
            loader = null;
        }
        if (activity != null) {
            activity = null;
        }
        if (adView != null) {
            adView.release();
            adView = null;
        }
        if (spreadView != null) {
            spreadView.release();
            spreadView = null;
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
}
