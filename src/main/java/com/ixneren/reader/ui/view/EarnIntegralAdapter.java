/*
 * Backs a ListView of earn-points rows built from two kinds of items: EarnIntegralDataInfo entries
 * and AyangInfoBean feed ads. updateData and updateItems run arrangeItems, which reads a log list
 * from DataCache and puts unfinished items ahead of finished ones. getView reuses or inflates a
 * row and records a display statistic, then binds it inline for earnType 1, through bindZtItem for
 * earnType 2, or through bindSdkItem for Ayang beans. Each path sets the text and corner mark and
 * installs a click listener that opens a URL or starts a download and may call
 * activity.receiveIntegral. saveEarnLog and cacheAdFeed write clicks and shown feeds back into the
 * same DataCache, and release clears this state.
 */
package com.ixneren.reader.ui.view;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixneren.ads.AdvertisementService;
import com.ixneren.ads.ayang.AyangAdManager;
import com.ixneren.ads.ayang.AyangInfoBean;
import com.ixneren.ads.feed.AdClickHandler;
import com.ixneren.reader.index.entity.EarnIntegralData;
import com.ixneren.reader.index.entity.EarnIntegralDataInfo;
import com.ixneren.reader.index.entity.EarnLogBean;
import com.ixneren.reader.index.view.BoardImageView;
import com.ixneren.reader.ui.EarnIntegralActivity;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.StatisticsManager;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.readerapi.entity.LogItem;
import com.ixneren.readerapi.network.NetworkStatus;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.DataCache;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

public class EarnIntegralAdapter extends BaseAdapter {

    /**
     * Rows in display order; the list object is only cleared and refilled, never replaced, so
     * getCount and getItem always read the latest arrangement.
     */
    private List<Object> items;
    /**
     * Gives the context for inflating and starting services, plus the shared indexOfLog lookup and
     * receiveIntegral; release sets it to null.
     */
    private EarnIntegralActivity activity;
    private DataCache cache;
    /**
     * Set only by updateData; getView and the click listeners read earnData.getModelType(), so
     * updateData must run before any row is drawn.
     */
    private EarnIntegralData earnData;
    /**
     * Read once in the constructor; saveEarnLog appends "_temp" to it, while arrangeItems and
     * getView re-read the key from the cache on every call.
     */
    private String cacheKey;
    /**
     * Cache entry listing the AyangInfoBean feeds already shown; cacheAdFeed adds to it and
     * release removes it.
     */
    public static final String FEEDS_CACHE_KEY = "acache_feeds_ay";

    public EarnIntegralAdapter(EarnIntegralActivity activity) {
        this.activity = activity;
        items = new ArrayList<Object>();
        cache = DataCache.get(activity);
        // A snapshot of the log key at construction time; a later change to the cached key is not
        // seen by saveEarnLog.
        cacheKey = cache.getAsString("earn_integral_data_key");
    }

    /**
     * Replaces both the rows and earnData, then redraws; a null or empty list leaves the adapter
     * with zero rows.
     */
    public void updateData(List<Object> items, EarnIntegralData data) {
        this.items.clear();
        if (items != null && !items.isEmpty()) {
            this.items.addAll(arrangeItems(items));
        }
        this.earnData = data;
        this.notifyDataSetChanged();
    }

    /**
     * Same as updateData but keeps the current earnData, so earnData must already have been set by
     * updateData.
     */
    public void updateItems(List<Object> items) {
        this.items.clear();
        if (items != null && !items.isEmpty()) {
            this.items.addAll(arrangeItems(items));
        }
        this.notifyDataSetChanged();
    }

    /**
     * Splits the items into a doing group and a done group using the cached log list and returns
     * doing first. Other object types are dropped. Example: [A unlogged, B logged, C unlogged]
     * gives doing [A, C] and done [B], so the result is [A, C, B]. With no cached key, logs stays
     * null, and indexOfLog decides with a null list.
     */
    private List<Object> arrangeItems(List<Object> container) {
        List<Object> res = new ArrayList<Object>();
        List<Object> done = new ArrayList<Object>();
        List<Object> doing = new ArrayList<Object>();
        List<EarnLogBean> logs = null;
        String key = cache.getAsString("earn_integral_data_key");
        if (!TextUtils.isEmpty(key)) {
            logs = (List<EarnLogBean>) cache.getAsObject(key);
        }
        if (container != null && container.size() > 0) {
            for (int i = 0; i < container.size(); i++) {
                Object obj = container.get(i);
                boolean finish = false;
                if (obj instanceof EarnIntegralDataInfo) {
                    // The log key for this entry depends on isDownLoad(earnType): download entries
                    // match by package name, others by download URL. getView uses the same rule
                    // (getDownUrl for earnType 1, getPackageName in bindZtItem), so the finished
                    // state agrees in both places.
                    int index = activity.indexOfLog(logs, EarnIntegralDataInfo.isDownLoad(((EarnIntegralDataInfo) obj).getEarnType()) ? ((EarnIntegralDataInfo) obj).getPackageName() : ((EarnIntegralDataInfo) obj).getDownUrl());
                    if (index > -1) {
                        finish = true;
                    } else {
                        finish = false;
                    }
                    if (finish) {
                        done.add(obj);
                    } else {
                        doing.add(obj);
                    }
                } else if (obj instanceof AyangInfoBean) {
                    // Ayang beans use the app package as the log key for the "DOWNLOAD" type.
                    // Other types use the image src, or the icon src when the image src is empty.
                    // getView builds the same key before calling bindSdkItem.
                    String apkName = "";
                    String interType = ((AyangInfoBean) obj).getInteractionType();
                    String pkgName = ((AyangInfoBean) obj).getAppPackage();
                    String iconUrl = ((AyangInfoBean) obj).getIconSrc();
                    String imgSrc = ((AyangInfoBean) obj).getImageSrc();
                    if (interType.equals("DOWNLOAD")) {
                        apkName = pkgName;
                    } else {
                        apkName = TextUtils.isEmpty(imgSrc) ? iconUrl : imgSrc;
                    }
                    int index = activity.indexOfLog(logs, apkName);
                    // An installed package counts as finished even when no log entry matches.
                    finish = AppUtils.isAppInstalled(pkgName);
                    if (finish || index > -1) {
                        done.add(obj);
                    } else {
                        doing.add(obj);
                    }
                }
            }
        }
        // Every pair compared here is one of the two item types, so ItemComparator returns 1. The
        // JDK sort then reads each group as already ascending, and each group keeps its input
        // order. A ConcurrentModificationException is only printed, and the group is still added
        // below.
        try {
            Collections.sort(done, new ItemComparator());
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
        try {
            Collections.sort(doing, new ItemComparator());
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
        // Doing before done: unfinished offers appear at the top and finished ones sink to the
        // bottom.
        res.addAll(doing);
        res.addAll(done);
        return res;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The top padding of the first inflated row, captured once. Only position 0 keeps it; every
     * other row gets 0, so the list has a top gap just once.
     */
    private int defaultPaddingTop = 0;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Logger.log(this, "getView method position=" + position);
        if (parentView == null) {
            parentView = parent;
        }
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent, so layout params from the XML root are not applied to the
            // row.
            convertView = LayoutInflater.from(activity).inflate(R.layout.earn_list_feeds_view, null);
            holder.container = (RelativeLayout) convertView.findViewById(R.id.earn_feeds_view);
            holder.mainImage = (BoardImageView) convertView.findViewById(R.id.earn_feeds_main_image);
            holder.cornerMark = (ImageView) convertView.findViewById(R.id.earn_feeds_corner_mark);
            holder.descText = (TextView) convertView.findViewById(R.id.earn_feeds_desc_text);
            convertView.setTag(holder);
            if (defaultPaddingTop == 0) {
                defaultPaddingTop = convertView.getPaddingTop();
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Padding is set in both branches because a recycled row may have been position 0 before,
        // or may now be position 0.
        if (position == 0) {
            convertView.setPadding(convertView.getPaddingLeft(), defaultPaddingTop, convertView.getPaddingRight(), convertView.getPaddingBottom());
        } else {
            convertView.setPadding(convertView.getPaddingLeft(), 0, convertView.getPaddingRight(), convertView.getPaddingBottom());
        }

        final Object item = getItem(position);
        // The log list is re-read from the cache for every row, so a change written by other code
        // shows up on the next redraw.
        String key = cache.getAsString("earn_integral_data_key");
        Logger.log(this, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + key);
        List<EarnLogBean> logs = null;
        if (!TextUtils.isEmpty(key)) {
            logs = (List<EarnLogBean>) cache.getAsObject(key);
        }
        if (item instanceof AyangInfoBean) {
            AyangInfoBean info = (AyangInfoBean) item;
            // The tag holds the image URL this row was last bound to.
            holder.mainImage.setTag(info.getIconSrc());
            holder.mainImage.setRoundCorner(true, BoardImageView.Corner.TOP);
            if (!TextUtils.isEmpty(info.getIconSrc())) {
                ImageLoader.getInstance().displayImage(info.getIconSrc(), holder.mainImage, GlobalApp.getInstance().getCustomRoundedOptions());
            }
            // Called on every bind, but cacheAdFeed reports a show only the first time an icon src
            // is seen.
            cacheAdFeed(info); // 缓存自处理feeds信息到本地cache中
            if (!TextUtils.isEmpty(info.getDescription())) {
                holder.descText.setText(info.getDescription());
            }
            // 统计feeds广告显示
            StatisticsManager.getInstance().logEvent("" + position, "2700", "2-" + earnData.getModelType(),
                    "sdk_ayang_" + info.getTitle());
            // The same key rule as arrangeItems, so bindSdkItem finds the same log entry that
            // decided the row's group.
            String packageName = info.getInteractionType().equals("DOWNLOAD") ? info.getAppPackage()
                    : (TextUtils.isEmpty(info.getImageSrc()) ? info.getIconSrc() : info.getImageSrc());
            bindSdkItem(holder, logs, info, packageName, position);
        } else if (item instanceof EarnIntegralDataInfo) {
            final EarnIntegralDataInfo info = (EarnIntegralDataInfo) item;
            holder.mainImage.setTag(info.getLogoUrl());
            holder.mainImage.setRoundCorner(true, BoardImageView.Corner.TOP);
            if (!TextUtils.isEmpty(info.getLogoUrl())) {
                ImageLoader.getInstance().displayImage(info.getLogoUrl(), holder.mainImage, GlobalApp.getInstance().getCustomRoundedOptions());
            }
            if (!TextUtils.isEmpty(info.getBak())) {
                holder.descText.setText(info.getBak());
            }
            // 统计广告显示
            LogItem log = new LogItem();
            log.setDid("" + position);
            log.setPft("2700");
            log.setPfp("2-" + earnData.getModelType());
            if (info.getEarnType() == 1) {
                log.setMsg("zt_native_page");
            } else {
                log.setMsg("zt_native_" + info.getAppName());
            }
            StatisticsManager.getInstance().addLog(log);

            // Looks up this item's entry in listZT by id to get the points shown and the id sent
            // to receiveIntegral. Example: item id 7 with listZT ids [3, 7] gives index 1, so
            // money is entry 7's integral. If no id matches, index stays 0 and the first entry is
            // used. With no listZT, both stay 0.
            int money = 0;
            int integralId = 0;
            if (earnData != null && earnData.getListZT() != null && !earnData.getListZT().isEmpty()) {
                List<EarnIntegralDataInfo> curList = earnData.getListZT();
                int index = 0;
                for (int i = 0; i < curList.size(); i++) {
                    if (curList.get(i).getId() == ((EarnIntegralDataInfo) item).getId()) {
                        index = i;
                        break;
                    }
                }
                money = earnData.getListZT().get(index).getIntegral();
                integralId = earnData.getListZT().get(index).getId();
            }
            String packageName = info.getPackageName();
            boolean finish = AppUtils.isAppInstalled(packageName);
            int adType = info.getEarnType();
            // A final copy, so the click listeners below can capture it.
            final int id = integralId;
            // earnType 1 rows are keyed by download URL. A logged row shows its plain description
            // and the corner mark; an unlogged row shows the points prompt built from money.
            if (adType == 1) {
                if (logs != null && !logs.isEmpty()) {
                    final int index = activity.indexOfLog(logs, info.getDownUrl());
                    if (index > -1) {
                        holder.descText.setText(info.getBak());
                        holder.cornerMark.setVisibility(View.VISIBLE);
                    } else {
                        holder.descText.setText(GlobalApp.getInstance().getString(R.string.txt_earn_integral_click_string, String.valueOf(money), info.getBak()));
                        holder.cornerMark.setVisibility(View.GONE);
                    }
                    // The listener is installed even for logged rows, so the page still opens, but
                    // receiveIntegral runs only when index is -1; a logged URL is never credited
                    // again from this row.
                    holder.container.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Without a network, only a toast is shown and neither the statistic,
                            // the credit nor the URL open happens.
                            if (!AppUtils.isNetworkAvailable()) {
                                ToastUtil.show(R.string.txt_network_exception);
                            } else {
                                //统计feeds广告点击
                                StatisticsManager.getInstance().logEvent("" + position, "2700", "1-" + earnData.getModelType(), "zt_native_page");
                                if (activity != null && index == -1) {
                                    activity.receiveIntegral(EarnIntegralAdapter.this, id, 0, 3, info.getDownUrl());
                                }
                                AdClickHandler.openUrl(activity, info.getDownUrl());
                            }
                        }
                    });
                } else {
                    // With no log list at all, nothing can be marked done, so every click on this
                    // row requests points.
                    holder.descText.setText(GlobalApp.getInstance().getString(R.string.txt_earn_integral_click_string, String.valueOf(money), info.getBak()));
                    holder.cornerMark.setVisibility(View.GONE);
                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!AppUtils.isNetworkAvailable()) {
                                ToastUtil.show(R.string.txt_network_exception);
                            } else {
                                //统计feeds广告点击
                                StatisticsManager.getInstance().logEvent("" + position, "2700", "1-" + earnData.getModelType(), "zt_native_page");
                                if (activity != null) {
                                    activity.receiveIntegral(EarnIntegralAdapter.this, id, 0, 3, info.getDownUrl());
                                }
                                AdClickHandler.openUrl(activity, info.getDownUrl());
                            }
                        }
                    });
                }
            } else if (adType == 2) {
                bindZtItem(holder, logs, info, packageName, finish, position);
            }
        }
        return convertView;
    }

    /**
     * Binds an earnType 2 row keyed by package name. finish is the install state of that package.
     * The install prompt shows azIntegral and the click prompt shows clickIntegral; both are read
     * from info, but only when listZT is non-empty, otherwise they stay 0.
     */
    private void bindZtItem(ViewHolder holder, List<EarnLogBean> logs, final EarnIntegralDataInfo info, final String packageName,
                            final boolean finish, final int position) {
        String desc = null;
        int azIntegral = 0;
        int clickIntegral = 0;
        if (info != null) {
            desc = info.getBak();
            if (earnData != null && earnData.getListZT() != null && !earnData.getListZT().isEmpty()) {
                azIntegral = info.getAzIntegral();
                clickIntegral = info.getIntegral();
            }
        }
        // Three cases follow: logged and installed, logged but not installed, and not logged
        // (including when no log list exists).
        if (logs != null && !logs.isEmpty()) {
            int index = activity.indexOfLog(logs, packageName);
            if (index >= 0) {
                // The etype of the matching log entry; 1 overrides the install prompt with the
                // plain description and corner mark.
                int earnLog = logs.get(index).getEtype();
                // Logged and installed counts as complete: the row shows the description and mark,
                // and its click listener is removed so a recycled listener cannot fire.
                if (finish) {
                    holder.descText.setText(desc);
                    holder.container.setClickable(false);
                    holder.cornerMark.setVisibility(View.VISIBLE);
                    holder.container.setOnClickListener(null);

                } else {
                    holder.descText.setText(GlobalApp.getInstance().getString(R.string.txt_earn_integral_install_string, String.valueOf(azIntegral), desc));
                    holder.cornerMark.setVisibility(View.GONE);
                    if (earnLog == 1) {
                        holder.descText.setText(desc);
                        holder.cornerMark.setVisibility(View.VISIBLE);
                    }
                    // A click logs the statistic, starts the download service and saves a temp
                    // log. This branch never calls receiveIntegral.
                    holder.container.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // 统计自处理广告点击
                            StatisticsManager.getInstance().logEvent("" + position, "2700", "1-" + earnData.getModelType(),
                                    "zt_native_" + info.getAppName());
                            // The non-WiFi toast is only a warning; the download still starts.
                            if (!NetworkStatus.isWifi()) {
                                ToastUtil.show(R.string.txt_network_notwifi);
                            }
                            // AdvertisementService gets the download URL in the "Down_App_Action"
                            // extra.
                            Intent i = new Intent(activity, AdvertisementService.class);
                            i.putExtra("Down_App_Action", info.getDownUrl());
                            activity.startService(i);
                            ToastUtil.show(R.string.txt_app_downing);
                            // Records or refreshes this package in the temp log list.
                            saveEarnLog(info.getId(), packageName);
                        }
                    });
                }
            } else {
                // Not logged: the points shown depend on install state, clickIntegral when
                // installed and azIntegral when not.
                if (finish) {
                    holder.descText.setText(GlobalApp.getInstance().getString(R.string.txt_earn_integral_click_string, String.valueOf(clickIntegral), desc));
                } else {
                    holder.descText.setText(GlobalApp.getInstance().getString(R.string.txt_earn_integral_install_string, String.valueOf(azIntegral), desc));
                }
                holder.cornerMark.setVisibility(View.GONE);
                holder.container.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 统计自处理广告点击
                        LogItem log = new LogItem();
                        log.setDid("" + position);
                        log.setPft("2700");
                        log.setPfp("1-" + earnData.getModelType());
                        log.setMsg("zt_native_" + info.getAppName());
                        StatisticsManager.getInstance().addLog(log);
                        if (!NetworkStatus.isWifi()) {
                            ToastUtil.show(R.string.txt_network_notwifi);
                        }
                        Intent i = new Intent(activity, AdvertisementService.class);
                        i.putExtra("Down_App_Action", info.getDownUrl());
                        activity.startService(i);
                        ToastUtil.show(R.string.txt_app_downing);
                        // Points are requested on click only when the app is already installed;
                        // otherwise the click just starts the download and saves a temp log.
                        if (activity != null) {
                            if (finish) {
                                activity.receiveIntegral(EarnIntegralAdapter.this, info.getId(), 0, 3, packageName);
                            }
                        }

                        saveEarnLog(info.getId(), packageName);
                    }
                });
            }
        } else {
            // No log list at all: same text and click behaviour as the not-logged case above.
            if (finish) {
                holder.descText.setText(GlobalApp.getInstance().getString(R.string.txt_earn_integral_click_string, String.valueOf(clickIntegral), desc));
            } else {
                holder.descText.setText(GlobalApp.getInstance().getString(R.string.txt_earn_integral_install_string, String.valueOf(azIntegral), desc));
            }
            holder.cornerMark.setVisibility(View.GONE);
            holder.container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 统计自处理广告点击
                    LogItem log = new LogItem();
                    log.setDid("" + position);
                    log.setPft("2700");
                    log.setPfp("1-" + earnData.getModelType());
                    log.setMsg("zt_native_" + info.getAppName());
                    StatisticsManager.getInstance().addLog(log);
                    if (!NetworkStatus.isWifi()) {
                        ToastUtil.show(R.string.txt_network_notwifi);
                    }
                    Intent i = new Intent(activity, AdvertisementService.class);
                    i.putExtra("Down_App_Action", info.getDownUrl());
                    activity.startService(i);
                    ToastUtil.show(R.string.txt_app_downing);
                    if (activity != null) {
                        if (finish) {
                            activity.receiveIntegral(EarnIntegralAdapter.this, info.getId(), 0, 3, packageName);
                        }
                    }

                    saveEarnLog(info.getId(), packageName);
                }
            });
        }
    }

    /**
     * Binds an Ayang feed row keyed by packageName, as built in getView. The points and id come
     * from the first listSDK entry whose advId is "AYANG"; both are 0 when there is none.
     */
    private void bindSdkItem(ViewHolder holder, List<EarnLogBean> logs, final Object info, final String packageName, final int position) {
        int money = 0;
        int integralId = 0;
        String desc = null;
        if (info != null) {
            if (info instanceof AyangInfoBean) {
                AyangInfoBean ayangInfo = (AyangInfoBean) info;
                desc = ayangInfo.getDescription();
                if (earnData != null && earnData.getListSDK() != null && !earnData.getListSDK().isEmpty()) {
                    EarnIntegralDataInfo ayangEntry = null;
                    for (EarnIntegralDataInfo entry : earnData.getListSDK()) {
                        if (entry.getAdvId().equals("AYANG")) {
                            ayangEntry = entry;
                            break;
                        }
                    }
                    if (ayangEntry != null) {
                        money = ayangEntry.getIntegral();
                        integralId = ayangEntry.getId();
                    }
                }
            }
        }
        final int dataId = integralId;
        // A logged key shows the plain description and corner mark; otherwise the points prompt.
        // The click listener is installed either way.
        if (logs != null && !logs.isEmpty()) {
            final int index = activity.indexOfLog(logs, packageName);
            if (index > -1) {
                holder.descText.setText(desc);
                holder.cornerMark.setVisibility(View.VISIBLE);
            } else {
                holder.descText.setText(GlobalApp.getInstance().getString(R.string.txt_earn_integral_click_string, String.valueOf(money), desc));
                holder.cornerMark.setVisibility(View.GONE);
            }
            holder.container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 统计自处理广告点击
                    if (!AppUtils.isNetworkAvailable()) {
                        ToastUtil.show(R.string.txt_network_exception);
                    }
                    LogItem log = new LogItem();
                    log.setDid("" + position);
                    log.setPft("2700");
                    log.setPfp("1-" + earnData.getModelType());
                    if (info instanceof AyangInfoBean) {
                        // The statistic msg uses earnData.getHdname(), not the bean's title as in
                        // the display statistic in getView.
                        log.setMsg("sdk_ayang_" + earnData.getHdname());

                        AyangInfoBean ayangInfo = (AyangInfoBean) info;
                        String interactionType = ayangInfo.getInteractionType();
                        if (!TextUtils.isEmpty(interactionType)) {
                            String clickUrl = ayangInfo.getClickUrl();
                            // reportClick runs only when the interaction type is non-empty, before
                            // the action for that type is chosen.
                            AyangAdManager adManager = new AyangAdManager();
                            adManager.reportClick(ayangInfo, null);

                            // "DOWNLOAD" hands the click URL to AdvertisementService, "SURFING"
                            // opens it in a viewer, and "OPTIONAL" opens it after filling a
                            // placeholder. An unknown type only gets the click report.
                            if (interactionType.equals("DOWNLOAD")) { // 下载类型
                                if (!TextUtils.isEmpty(clickUrl)) {
                                    Intent i = new Intent(activity, AdvertisementService.class);
                                    i.putExtra("Down_App_Action", clickUrl);
                                    activity.startService(i);
                                    ToastUtil.show(R.string.txt_app_downing);
                                }
                            } else if (interactionType.equals("SURFING")) { // 跳转类型
                                if (!TextUtils.isEmpty(clickUrl)) {
                                    Uri uri = Uri.parse(clickUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    // FLAG_ACTIVITY_NEW_TASK is added to the view intent before it
                                    // is started from the activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                }
                            } else if (interactionType.equals("OPTIONAL")) { //  可选跳转（下载/跳转类型)
                                if (!TextUtils.isEmpty(clickUrl)) {
                                    String acctType = "0";
                                    String newUrl = clickUrl.replace("${ACCT_TYPE}", acctType);
                                    Logger.d("zxing", "newurl>>>>>>>>>====" + newUrl);
                                    Uri uri = Uri.parse(newUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                }
                            }

                        }
                    }
                    // The click statistic is added after the ad action, whatever the interaction
                    // type was.
                    StatisticsManager.getInstance().addLog(log);
                    // As in the earnType 1 rows, a key already in the log is not credited again.
                    if (activity != null && index == -1) {
                        activity.receiveIntegral(EarnIntegralAdapter.this, dataId, 0, 3, packageName);
                    }
                }
            });
        } else {
            // With no log list, every click requests points with dataId, which is 0 when no
            // "AYANG" entry exists.
            holder.descText.setText(GlobalApp.getInstance().getString(R.string.txt_earn_integral_click_string, String.valueOf(money), desc));
            holder.cornerMark.setVisibility(View.GONE);
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 统计自处理广告点击
                    if (!AppUtils.isNetworkAvailable()) {
                        ToastUtil.show(R.string.txt_network_exception);
                    }
                    LogItem log = new LogItem();
                    log.setDid("" + position);
                    log.setPft("2700");
                    log.setPfp("1-" + earnData.getModelType());
                    if (info instanceof AyangInfoBean) {
                        log.setMsg("sdk_ayang_" + earnData.getHdname());

                        AyangInfoBean ayangInfo = (AyangInfoBean) info;
                        String interactionType = ayangInfo.getInteractionType();
                        if (!TextUtils.isEmpty(interactionType)) {
                            String clickUrl = ayangInfo.getClickUrl();
                            AyangAdManager adManager = new AyangAdManager();
                            adManager.reportClick(ayangInfo, null);

                            if (interactionType.equals("DOWNLOAD")) { // 下载类型
                                if (!TextUtils.isEmpty(clickUrl)) {
                                    Intent i = new Intent(activity, AdvertisementService.class);
                                    i.putExtra("Down_App_Action", clickUrl);
                                    activity.startService(i);
                                    ToastUtil.show(R.string.txt_app_downing);
                                }
                            } else if (interactionType.equals("SURFING")) { // 跳转类型
                                if (!TextUtils.isEmpty(clickUrl)) {
                                    Uri uri = Uri.parse(clickUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                }
                            } else if (interactionType.equals("OPTIONAL")) { //  可选跳转（下载/跳转类型)
                                if (!TextUtils.isEmpty(clickUrl)) {
                                    String acctType = "0";
                                    String newUrl = clickUrl.replace("${ACCT_TYPE}", acctType);
                                    Logger.d("zxing", "newurl>>>>>>>>>====" + newUrl);
                                    Uri uri = Uri.parse(newUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                }
                            }

                        }
                    }
                    StatisticsManager.getInstance().addLog(log);
                    if (activity != null) {
                        activity.receiveIntegral(EarnIntegralAdapter.this, dataId, 0, 3, packageName);
                    }
                }
            });
        }
    }

    /**
     * 保存广告记录（包名或URL）到本地(缓存)
     */
    private void saveEarnLog(int id, String key) {
        // The temp list kept under cacheKey plus "_temp" is separate from the list arrangeItems
        // and getView read through "earn_integral_data_key".
        String logKey = cacheKey + "_temp";
        EarnLogBean logData = new EarnLogBean();
        logData.setEarnId(id);
        logData.setEarnApkName(key);
        List<EarnLogBean> value = (List<EarnLogBean>) cache.getAsObject(logKey);
        int index = -1;
        if (value != null && !value.isEmpty()) {
            // An entry with the same key is replaced rather than duplicated. Example: saving id 5
            // for "pkg.a" when "pkg.a" is at index 2 overwrites slot 2; a new key is appended.
            index = activity.indexOfLog(value, key);
            if (index >= 0) {
                value.set(index, logData);
            } else {
                value.add(logData);
            }
            // The whole list is written back, because changes to the list object alone are not
            // assumed to reach the cache.
            cache.put(logKey, (Serializable) value);
        } else {
            List<EarnLogBean> newValues = new ArrayList<EarnLogBean>();
            newValues.add(logData);
            cache.put(logKey, (Serializable) newValues);
        }
    }

    /**
     * Returns 1 when rhs is an EarnIntegralDataInfo or AyangInfoBean, otherwise -1; lhs is never
     * examined.
     */
    private class ItemComparator implements Comparator<Object> {

        @Override
        public int compare(Object lhs, Object rhs) {
            if (rhs instanceof EarnIntegralDataInfo || rhs instanceof AyangInfoBean) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * Row views cached in the row's tag, so a recycled row skips findViewById.
     */
    private final class ViewHolder {
        private RelativeLayout container;
        private BoardImageView mainImage;
        private ImageView cornerMark;
        private TextView descText;
    }

    private View parentView;

    /**
     * 缓存自处理的feeds广告内容(防止重复添加)
     */
    private void cacheAdFeed(AyangInfoBean info) {
        List<AyangInfoBean> value = (List<AyangInfoBean>) cache.getAsObject(FEEDS_CACHE_KEY);
        if (value != null && !value.isEmpty()) {
            if (indexOfBean(value, info) < 0) {
                AyangAdManager adManager = new AyangAdManager();
                adManager.reportShow(info, null); // 广告展示上报
                value.add(info);
            }
            cache.put(FEEDS_CACHE_KEY, (Serializable) value);
        } else {
            List<AyangInfoBean> newValues = new ArrayList<AyangInfoBean>();
            AyangAdManager adManager = new AyangAdManager();
            adManager.reportShow(info, null);
            newValues.add(info);
            cache.put(FEEDS_CACHE_KEY, (Serializable) newValues);
        }

    }

    /**
     * Linear search by icon src using equals; returns the first match, or -1 when the list is
     * null, empty or has no match.
     */
    public int indexOfBean(List<AyangInfoBean> data, AyangInfoBean target) {
        int res = -1;
        if (data != null && !data.isEmpty()) {
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).getIconSrc().equals(target.getIconSrc())) {
                    res = i;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Ends use of the adapter: after this, activity and cache are null, so update and bind calls
     * must not follow. Removing FEEDS_CACHE_KEY means feeds shown later are reported again. items
     * is cleared without a notifyDataSetChanged call.
     */
    public void release() {
        activity = null;
        items.clear();
        earnData = null;
        if (cache != null) {
            cache.remove(FEEDS_CACHE_KEY);
            cache = null;
        }
    }
}
