/*
 * Requests ads from a remote ad endpoint and turns the reply into AyangInfoBean lists for one
 * callback. loadAds checks the network and the handler state, then sends an MSG_LOAD_ADS message
 * carrying the ad name once NetworkUtils.checkNetwork reports a non-empty result.
 * handleAsyncMessage matches that message, calls fetchAds and posts the outcome to the callback
 * through postToMainThread. fetchAds gets a reply from requestAd, which maps the ad name to slot
 * settings, builds a protobuf request with buildRequest from app, device, network and location
 * data, and posts it over HTTP with sendRequest. The image and icon of each parsed ad are
 * prefetched into the image loader's disk cache, and release clears the callback so later results
 * are dropped.
 */
package com.ixneren.ads.ayang;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import com.ads.utils.KsMobadsApi53;
import com.ixneren.reader.constants.AsyncMessageHandler;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.readerapi.entity.LocationGetter;
import com.ixneren.readerapi.entity.LocationInfo;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.network.NetworkUtils;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.Logger;
import com.google.protobuf.ByteString;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends AsyncMessageHandler, which supplies isActive, sendAsyncMessage and postToMainThread used
 * below.
 */
public class AYangAdLoader extends AsyncMessageHandler {

    /**
     * Links the message built in loadAds to the branch in handleAsyncMessage; any other what value
     * falls through the switch and is ignored.
     */
    private static final int MSG_LOAD_ADS = 0x100;
    /**
     * Both constants are used only to build the user-agent header in sendRequest.
     */
    private static final String SDK_VERSION = "V0.9.4";
    private static final String TESTER_TAG = "KsMSSPTester";
    /**
     * The only receiver of results. It is null before setCallback and after release, and results
     * are then dropped without notice.
     */
    private AyangCallback callback;

    @Override
    protected void handleAsyncMessage(Message msg) {
        switch (msg.what) {
            case MSG_LOAD_ADS:
                // A message with no ad name ends here without calling the callback.
                if (msg.obj == null) {
                    return;
                }
                final String adName = (String) msg.obj;
                if (!TextUtils.isEmpty(adName)) {
                    // fetchAds returns null rather than an empty list when nothing usable came
                    // back, so the posted code checks for both.
                    final List<AyangInfoBean> ads = fetchAds(adName);
                    // adName and ads are final so the Runnable can read them later. callback is
                    // read only when the Runnable runs, so a release before then drops the result.
                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The error text means "empty from the network".
                            if (ads == null || ads.isEmpty()) {
                                if (callback != null) {
                                    callback.onError("从网络获取为空");
                                }
                                return;
                            }
                            if (callback != null) {
                                // Only ay_integral_feeds_ad changes the list. Every other name,
                                // known or not, passes the full list through unchanged.
                                if(adName.equals("ay_money_feeds_ad")){
                                    callback.onAdLoaded(ads);
                                }else if(adName.equals("ay_integral_feeds_ad")){
                                    // only web-page ads are kept for this slot
                                    List<AyangInfoBean> aydata = new ArrayList<>();
                                    for(AyangInfoBean bean:ads){
                                        // For example, ads typed DOWNLOAD, SURFING, SURFING yield
                                        // a list of two. If none match, onAdLoaded gets an empty
                                        // list, not onError.
                                        if(bean.getInteractionType().equals("SURFING")){
                                            aydata.add(bean);
                                        }
                                    }
                                    callback.onAdLoaded(aydata);
                                }else if(adName.equals("ay_feeds_banner_ad")){
                                    callback.onAdLoaded(ads);
                                }else{
                                    callback.onAdLoaded(ads);
                                }
                            }
                        }
                    });

                }
                break;
        }
    }

    /**
     * 获取广告
     *
     * @param adName 传入的广告id
     */

    public void loadAds(final String adName) {
        // With no network the method returns without calling onError, so callers get no callback
        // at all.
        if (!AppUtils.isNetworkAvailable()) {
            return;
        }
        // An empty name or an inactive handler, as reported by the base class, also ends silently.
        if (TextUtils.isEmpty(adName) || !isActive()) {
            return;
        }
        NetworkUtils.checkNetwork(new NetworkUtils.NetworkCallback() {
            @Override
            public void onResult(String result) {
                // An empty result from checkNetwork likewise ends without any callback.
                if (!TextUtils.isEmpty(result)) {
                    Message message = Message.obtain();
                    message.what = MSG_LOAD_ADS;
                    message.obj = adName;
                    sendAsyncMessage(message);
                }
            }
        });
    }

    /**
     * 设置回调
     *
     * @param callback 回调
     */
    public void setCallback(AyangCallback callback) {
        // Setting the callback after loadAds still works, because the field is read only when the
        // posted result runs.
        this.callback = callback;
    }


    /**
     * Converts the reply into beans, one per ad that has a first meta group. It returns null when
     * the reply is missing or has a non-zero error code, when the ad list is empty, or when every
     * ad is skipped.
     */
    private List<AyangInfoBean> fetchAds(String adId) {
        List<AyangInfoBean> list = null;
        KsMobadsApi53.MobadsResponse response = requestAd(adId);
        List<AyangInfoBean> aydata = new ArrayList<>();
        if (response != null && response.getErrorCode() == 0) {
            List<KsMobadsApi53.Ad> ads = response.getAdsList();
            if (ads != null && !ads.isEmpty()) {
                for (int i = 0; i < ads.size(); i++) {
                    Logger.log(this, "aydata>>>> size" + ads.size() + "aaid>>>>" + adId);
                    AyangInfoBean ayInfo = new AyangInfoBean();
                    ayInfo.setAdvId(adId);
                    // The reply's expiration time is copied onto each bean. The views compare it
                    // with the current time in seconds.
                    ayInfo.setExpirationTime(response.getExpirationTime());
                    KsMobadsApi53.Ad ad = ads.get(i);
                    List<KsMobadsApi53.Tracking> tracks = ad.getAdTrackingList();
                    if (tracks != null && !tracks.isEmpty()) {
                        for (int j = 0; j < tracks.size(); j++) {
                            KsMobadsApi53.Tracking track = tracks.get(j);
                            // Only the first tracking entry whose event name is AD_CLICK is kept,
                            // and it is compared by the enum constant's name.
                            if (track.getTrackingEvent().toString().equals("AD_CLICK")) {
                                ayInfo.setClickNoticeUrlList(track.getTrackingUrlList());
                                break;
                            }
                        }
                    }
                    // An ad without a meta group is skipped even though its click tracking was
                    // already read. Only the first group is ever used.
                    if (ad.getMetaGroupList()==null || ad.getMetaGroupList().isEmpty()) {
                        continue;
                    }
                    KsMobadsApi53.MaterialMeta meta = ad.getMetaGroupList().get(0);
                    if (meta == null) {
                        continue;
                    }
                    // Only the first image, the first icon and the first description are kept. A
                    // missing list leaves that bean field unset.
                    if (meta.getImageSrcList() != null && !meta.getImageSrcList().isEmpty()) {
                        ayInfo.setImageSrc(meta.getImageSrcList().get(0));
                    }
                    ayInfo.setClickUrl(meta.getClickUrl());
                    ayInfo.setCreativeType(meta.getCreativeType().toString());
                    ayInfo.setInteractionType(meta.getInteractionType().toString());
                    ayInfo.setMaterialwidth(meta.getMaterialWidth());
                    ayInfo.setMaterialheight(meta.getMaterialHeight());

                    if (meta.getWinNoticeUrlList() != null && !meta.getWinNoticeUrlList().isEmpty()) {
                        ayInfo.setWinNoticeUrlList(meta.getWinNoticeUrlList());
                    }

                    if (meta.getIconSrcList() != null && !meta.getIconSrcList().isEmpty()) {
                        ayInfo.setIconSrc(meta.getIconSrcList().get(0));
                    }
                    // The title and the description come as byte strings and are decoded as UTF-8.
                    ayInfo.setTitle(meta.getTitle().toStringUtf8());

                    if (meta.getDescriptionList() != null && !meta.getDescriptionList().isEmpty()) {
                        ayInfo.setDescription(meta.getDescriptionList().get(0).toStringUtf8());
                    }

                    ayInfo.setAppPackage(meta.getAppPackage());
                    ayInfo.setAppSize(String.valueOf(meta.getAppSize()));

                    // Prefetching lets the views show the image from disk later. The call returns
                    // at once and the download finishes in the listener.
                    if (!TextUtils.isEmpty(ayInfo.getImageSrc())){
                        cacheImage(ayInfo.getImageSrc());
                    }
                    if (!TextUtils.isEmpty(ayInfo.getIconSrc())){
                        cacheImage(ayInfo.getIconSrc());
                    }

                    aydata.add(ayInfo);
                }
                // An empty aydata leaves list null, so the caller sees the same result as a failed
                // request.
                if (!aydata.isEmpty()) {
                    list = aydata;
                }
            }

        } else {
            // A null reply means sendRequest failed and already printed its exception, so only
            // server error codes are logged here.
            if (response != null) {
                Logger.log(this, "获取广告错误，错误code==" + response.getErrorCode());
            }
        }
        return list;
    }



    /**
     * Downloads an image into the shared ImageLoader disk cache unless a file is already cached
     * under that URL. Failures and cancellations are ignored.
     */
    private void cacheImage(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }
        if (DiskCacheUtils.findInCache(imageUrl, ImageLoader.getInstance().getDiskCache()) != null) {
            return;
        }
        ImageLoader.getInstance().loadImage(imageUrl, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                if (!TextUtils.isEmpty(s) && bitmap != null) {
                    try {
                        // Stores the decoded bitmap under its URL key, so later displayImage calls
                        // can find it on disk. An IOException is only printed.
                        ImageLoader.getInstance().getDiskCache().save(s, bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }

    /**
     * Synchronized, so one loader instance runs one request at a time. Each name picks a slot id,
     * a size, a slot type and a number of ads. Both feed names ask for 10 ads from the same earn
     * slot. GG-1 and GG-32 share the spread slot but differ in size and type. Any unlisted name
     * falls to the banner slot at 640x100 with type 1 and one ad.
     */
    private synchronized KsMobadsApi53.MobadsResponse requestAd(String adName) {
        KsMobadsApi53.MobadsResponse response = null;
        // An empty name returns null without any network call.
        if (TextUtils.isEmpty(adName)) {
            return response;
        }
        KsMobadsApi53.MobadsRequest request = null;
        if (adName.equals("GG-1")) {
            request = buildRequest(GlobalApp.getInstance().getString(R.string.ayang_spread_id), GlobalApp.getInstance().getString(R.string.ayang_app_id), 640, 960, 4, 1).build();
        } else if (adName.equals("GG-31")) {
            request = buildRequest(GlobalApp.getInstance().getString(R.string.ayang_pagecontent_id), GlobalApp.getInstance().getString(R.string.ayang_app_id), 0, 0, 8, 1).build();
        } else if (adName.equals("GG-32")) {
            request = buildRequest(GlobalApp.getInstance().getString(R.string.ayang_spread_id), GlobalApp.getInstance().getString(R.string.ayang_app_id), 0, 0, 8, 1).build();
        } else if (adName.equals("ay_money_feeds_ad")) {
            request = buildRequest(GlobalApp.getInstance().getString(R.string.ayang_earn_id), GlobalApp.getInstance().getString(R.string.ayang_app_id), 0, 0, 8, 10).build();
        } else if (adName.equals("ay_integral_feeds_ad")) {
            request = buildRequest(GlobalApp.getInstance().getString(R.string.ayang_earn_id), GlobalApp.getInstance().getString(R.string.ayang_app_id), 0, 0, 8, 10).build();
        } else if (adName.equals("ay_feeds_banner_ad")) {
            request = buildRequest(GlobalApp.getInstance().getString(R.string.ayang_feeds_banner_id), GlobalApp.getInstance().getString(R.string.ayang_app_id), 0, 0, 8, 1).build();
        }else {
            request = buildRequest(GlobalApp.getInstance().getString(R.string.ayang_banner_id), GlobalApp.getInstance().getString(R.string.ayang_app_id), 640, 100, 1, 1).build();
        }
        if (request != null) {
            response = sendRequest(UrlManager.getAYangAPIUrl(), request);
        }
        return response;
    }

    /**
     * Builds every part of the request except the slot choice, which comes from the arguments. It
     * returns the builder, so requestAd calls build().
     */
    private KsMobadsApi53.MobadsRequest.Builder buildRequest(String slotId, String appId, int width, int height, int slotType, int requestNum) {
        KsMobadsApi53.AdSlot.Builder adbuilder = KsMobadsApi53.AdSlot.newBuilder();

        adbuilder.setAdslotId(slotId)
                .setAdslotSize(KsMobadsApi53.Size.newBuilder().setWidth(width).setHeight(height))
                .setAdslotType(slotType)
                .setAds(requestNum);

        KsMobadsApi53.App.Builder appbuilder = KsMobadsApi53.App.newBuilder();

        appbuilder.setAppId(appId).setAppPackage(GlobalApp.getInstance().getPackageName());
        // Needs at least three parts, each a decimal integer string. A null or shorter array falls
        // back to the fixed version set below.
        String[] appVersionInfo = AppUtils.getAppVersion();
        int majorVer = 0;
        int minorVer = 0;
        int microVer = 0;

        if (appVersionInfo == null || appVersionInfo.length < 3) {
            majorVer = 2;
            minorVer = 7;
            microVer = 3;
        } else {
            majorVer = Integer.parseInt(appVersionInfo[0]);
            minorVer = Integer.parseInt(appVersionInfo[1]);
            microVer = Integer.parseInt(appVersionInfo[2]);
        }

        appbuilder.setAppVersion(
                KsMobadsApi53.Version
                        .newBuilder()
                        .setMajor(majorVer)
                        .setMinor(minorVer)
                        .setMicro(microVer));

        KsMobadsApi53.Device.Builder devbuilder = KsMobadsApi53.Device.newBuilder();

        devbuilder.setDeviceType(KsMobadsApi53.Device.DeviceType.PHONE);
        devbuilder.setOsType(KsMobadsApi53.Device.OsType.ANDROID);
        // getBytes uses the platform default charset for the manufacturer and model names.
        devbuilder.setVendor(ByteString.copyFrom(AppUtils.getManufacturer().getBytes()));
        devbuilder.setModel(ByteString.copyFrom(AppUtils.getModel().getBytes()));

        String[] androidVer = AppUtils.getOsVersion();

        // The OS version follows the same rule as the app version above, with its own fallback.
        if (androidVer == null || androidVer.length < 3) {
            majorVer = 4;
            minorVer = 0;
            microVer = 0;
        } else {
            majorVer = Integer.parseInt(androidVer[0]);
            minorVer = Integer.parseInt(androidVer[1]);
            microVer = Integer.parseInt(androidVer[2]);
        }

        devbuilder.setOsVersion(
                KsMobadsApi53.Version
                        .newBuilder()
                        .setMajor(majorVer)
                        .setMinor(minorVer)
                        .setMicro(microVer));
        // The device identifiers sent are the MAC from getMacAddress, the IMEI and the Android ID.
        KsMobadsApi53.UdId.Builder udid = KsMobadsApi53.UdId.newBuilder();
        udid.setMac(getMacAddress()).
                setImei(AppUtils.getImei()).setAndroidId(AppUtils.getAndroidId());

        devbuilder.setUdid(udid);

        devbuilder.setScreenSize(KsMobadsApi53.Size.newBuilder()
                .setWidth(GlobalApp.getInstance().getScreenWidth())
                .setHeight(GlobalApp.getInstance().getScreenHeight()));

        KsMobadsApi53.Network.Builder netbuilder = KsMobadsApi53.Network.newBuilder();
        // Matching is exact and case-sensitive. A null, empty or unlisted string, such as "WIFI",
        // becomes CELL_UNKNOWN.
        String netType = AppUtils.getNetworkType();
        if (!TextUtils.isEmpty(netType)) {
            if (netType.equals("wifi")) {
                netbuilder.setConnectionType(KsMobadsApi53.Network.ConnectionType.WIFI);
            } else if (netType.equals("4G")) {
                netbuilder.setConnectionType(KsMobadsApi53.Network.ConnectionType.CELL_4G);
            } else if (netType.equals("3G")) {
                netbuilder.setConnectionType(KsMobadsApi53.Network.ConnectionType.CELL_3G);
            } else if (netType.equals("2G")) {
                netbuilder.setConnectionType(KsMobadsApi53.Network.ConnectionType.CELL_2G);
            } else {
                netbuilder.setConnectionType(KsMobadsApi53.Network.ConnectionType.CELL_UNKNOWN);
            }
        } else {
            netbuilder.setConnectionType(KsMobadsApi53.Network.ConnectionType.CELL_UNKNOWN);
        }

        // The operator type is the same fixed value for every request, whatever the device's
        // carrier.
        netbuilder.setOperatorType(KsMobadsApi53.Network.OperatorType.CHINA_MOBILE);
        // The IPv4 field is set only when getIpAddress returns a non-empty string.
        if (!TextUtils.isEmpty(NetworkUtils.getIpAddress())) {
            netbuilder.setIpv4(NetworkUtils.getIpAddress());
        }
        KsMobadsApi53.Gps.Builder gpsbuilder = KsMobadsApi53.Gps.newBuilder();
        gpsbuilder.setCoordinateType(KsMobadsApi53.Gps.CoordinateType.WGS84);
        // Current Unix time in seconds, converted to int through its string form.
        int gpsTimestamp = Integer.parseInt(String.valueOf(System.currentTimeMillis() / 1000));

        // The setters run after the lookup, so an exception leaves the Gps message with only its
        // coordinate type set.
        try {
            // fallback coordinates when no location is known
            double gpsLat = 39.9;
            double gpsLon = 116.3;
            LocationInfo locInfo = LocationGetter.getGpsAndNetLocInfo(GlobalApp.getInstance().getApplicationContext());
            if (locInfo != null) {
                double lat = locInfo.getLat();
                double lon = locInfo.getLon();
                // A latitude of exactly 0 counts as no fix. The longitude is then ignored too, so
                // the fallback pair stays together.
                if (lat != 0) {
                    gpsLat = lat;
                    gpsLon = lon;
                }
            }

            gpsbuilder.setLatitude(gpsLat).setLongitude(gpsLon).setTimestamp(gpsTimestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        KsMobadsApi53.MobadsRequest.Builder reqbuilder = KsMobadsApi53.MobadsRequest.newBuilder();

        reqbuilder.setRequestId(AppUtils.getRequestId());
        // The API version sent is fixed at 5.3.0, independent of the app and OS versions above.
        reqbuilder.setApiVersion(KsMobadsApi53.Version.newBuilder().setMajor(5).setMinor(3).setMicro(0));

        reqbuilder.setAdslot(adbuilder)
                .setApp(appbuilder)
                .setDevice(devbuilder)
                .setNetwork(netbuilder)
                .setGps(gpsbuilder)
                .setIsDebug(false);

        return reqbuilder;
    }

    /**
     * setDoOutput makes HttpURLConnection send a POST with the serialized request as its body, and
     * the reply body is parsed as MobadsResponse. Any IOException, including an unknown host or an
     * HTTP error status raised by getInputStream, is printed and yields null.
     */
    public KsMobadsApi53.MobadsResponse sendRequest(String urlString,
                                                    KsMobadsApi53.MobadsRequest request) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent", TESTER_TAG + SDK_VERSION + " (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            request.writeTo(conn.getOutputStream());
            // Flushing before getInputStream makes sure the whole body is sent before the reply is
            // read.
            conn.getOutputStream().flush();
            return KsMobadsApi53.MobadsResponse.parseFrom(conn.getInputStream());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the WiFi MAC from WifiManager. It falls back to twelve zeros when that value is null
     * or any step throws.
     */
    private String getMacAddress() {

        TelephonyManager tm = null;
        String macTelAdd = "000000000000";

        try {
            GlobalApp applicationContext = GlobalApp.getInstance();
            tm = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);

            WifiManager wifiMng = (WifiManager) applicationContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMng.getConnectionInfo();
            if (wifiInfo.getMacAddress() != null) {
                macTelAdd = wifiInfo.getMacAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return macTelAdd;
    }

    @Override
    public void release() {
        // Clearing callback after the base release means a result that is already posted finds
        // null and is dropped.
        super.release();
        callback = null;
    }
}
