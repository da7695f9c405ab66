/*
 * Keeps the earn-points records in DataCache under fixed keys, so they outlive the process, and
 * registers a runtime receiver for app installs. EarnIntegralCache holds one row state per pack.
 * EarnRecordHelper holds clicked downloads, shown ads, taken time tasks and per-type minute
 * counts. Each method reads its value fresh through list or readTasks, changes it and writes the
 * whole value back, so a change is kept only if it goes through these methods. recordDownload
 * stores the clicked row and then calls registerInstallReceiver, whose receiver passes each
 * package-added broadcast to InstallorUnstallAppBroadcastReceiver.
 */
package com.ixneren.reader.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.ixneren.ads.ayang.AyangAdManager;
import com.ixneren.ads.ayang.AyangInfoBean;
import com.ixneren.reader.index.entity.EarnIntegralDataInfo;
import com.ixneren.reader.index.entity.EarnIntegralItem;
import com.ixneren.reader.index.entity.EarnReadTimeBean;
import com.ixneren.reader.index.entity.EarnReadTimeData;
import com.ixneren.reader.index.entity.TaskIntegralDataInfo;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.util.InstallorUnstallAppBroadcastReceiver;
import com.ixneren.readerapi.utils.DataCache;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** The earn-points records the app keeps itself, and the types of the earn flow. */
public final class EarnMoneyUtil {
    /**
     * The application context the receiver was registered on, held weakly; once it is cleared, the
     * next call registers again.
     */
    private static WeakReference<Context> installReceiverOwner;

    private EarnMoneyUtil() {
    }

    /**
     * Registers the package-install receiver once for the application: from Android 8 a receiver
     * named only in the manifest no longer gets the install broadcast. Each broadcast goes to a new
     * receiver, as a manifest receiver would.
     */
    public static synchronized void registerInstallReceiver(Context context) {
        // Registering on the application context ties the receiver to the app's lifetime rather
        // than to the calling screen.
        Context app = context.getApplicationContext();
        // Repeated calls, such as one per recordDownload, return here once the receiver is
        // registered on this application.
        if (Build.VERSION.SDK_INT < 26 || (installReceiverOwner != null && installReceiverOwner.get() == app)) {
            return;
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                new InstallorUnstallAppBroadcastReceiver().onReceive(c, intent);
            }
        };
        // From API 33 registerReceiver takes an export flag, so the older two-argument form is
        // used only below that level.
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
        installReceiverOwner = new WeakReference<>(app);
    }

    private static DataCache cache() {
        return DataCache.get(GlobalApp.getInstance());
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> list(String key) {
        // Anything stored under key that is not a List gives a new empty list. The element type is
        // not checked, and the list is only stored again when a caller puts it back.
        Object value = cache().getAsObject(key);
        return value instanceof List ? (List<T>) value : new ArrayList<T>();
    }

    /** A screen that opens earn pages: sourceSign 256 marks an earn visit, adSpecificId its earn id. */
    public interface EarnMoneyHost {
        int getSourceSign();

        int getAdSpecificId();
    }

    /** Answer to taking (status 1) or collecting (status 4) an earn task. */
    public static class EarnReportTaskBean implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Stays -1 unless a value is filled in, so an unfilled answer is not mistaken for a real
         * code.
         */
        private int code = -1;
        private String msg;
        private int status;
        private int myTaskId;

        public int getCode() { return code; }
        public int getStatus() { return status; }
        public int getMyTaskId() { return myTaskId; }

        public static boolean isReceiveTask(int status) { return status == 1; }
        public static boolean isReceiveReward(int status) { return status == 4; }
    }

    /**
     * The state of every earn row (EarnIntegralItem) by pack, stored in DataCache so it outlives
     * the process; each call reads and writes the store.
     */
    public static class EarnIntegralCache {
        private static final String KEY = "earn_integral_items";
        private static final EarnIntegralCache instance = new EarnIntegralCache();

        public static EarnIntegralCache getInstance() {
            return instance;
        }

        public synchronized List<EarnIntegralItem> getItems() {
            return list(KEY);
        }

        /**
         * A linear search that skips null rows; TextUtils.equals lets a null pack match a row
         * whose pack is null.
         */
        private static int indexOf(List<EarnIntegralItem> items, String pack) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) != null && TextUtils.equals(items.get(i).getPack(), pack)) {
                    return i;
                }
            }
            return -1;
        }

        /** Adds a not-begun item for each earn entry, task and ad that has none yet. */
        public synchronized void syncItems(List<Object> datas) {
            if (datas == null || datas.isEmpty()) {
                return;
            }
            // The size before the loop is kept so the store is written only when something was
            // added.
            List<EarnIntegralItem> items = getItems();
            int size = items.size();
            // Each kind of entry uses its own key as the pack: the unique value for an entry, the
            // id as text for a task, and the icon source for an ad. Any other object leaves pack
            // null and is skipped.
            for (Object object : datas) {
                String pack = null, type = null;
                if (object instanceof EarnIntegralDataInfo) {
                    pack = ((EarnIntegralDataInfo) object).getUnique();
                    type = "ZT";
                } else if (object instanceof TaskIntegralDataInfo) {
                    pack = "" + ((TaskIntegralDataInfo) object).getId();
                    type = "TASK";
                } else if (object instanceof AyangInfoBean) {
                    pack = ((AyangInfoBean) object).getIconSrc();
                    type = "AYANG";
                }
                // Because new items join the same list, a pack that appears twice in datas is
                // added only once.
                if (!TextUtils.isEmpty(pack) && indexOf(items, pack) < 0) {
                    EarnIntegralItem item = new EarnIntegralItem();
                    item.setPack(pack);
                    item.setType(type);
                    item.setTime(System.currentTimeMillis());
                    items.add(item);
                }
            }
            if (items.size() != size) {
                cache().put(KEY, (Serializable) items);
            }
        }

        /**
         * The item comes from a fresh read, so changes to it are not stored until save is called
         * with it.
         */
        public synchronized EarnIntegralItem getItem(String pack) {
            List<EarnIntegralItem> items = getItems();
            int index = indexOf(items, pack);
            return index < 0 ? null : items.get(index);
        }

        /** Stores item in place of the one with the same pack. */
        public synchronized void save(EarnIntegralItem item) {
            if (item == null || TextUtils.isEmpty(item.getPack())) {
                return;
            }
            List<EarnIntegralItem> items = getItems();
            int index = indexOf(items, item.getPack());
            if (index < 0) {
                items.add(item);
            } else {
                items.set(index, item);
            }
            cache().put(KEY, (Serializable) items);
        }

        /**
         * Writes back only when a matching pack was found and removed.
         */
        public synchronized void removeItem(String pack) {
            List<EarnIntegralItem> items = getItems();
            int index = indexOf(items, pack);
            if (index >= 0) {
                items.remove(index);
                cache().put(KEY, (Serializable) items);
            }
        }

        /**
         * After this, getItems returns an empty list until something is saved again.
         */
        public synchronized void clear() {
            cache().remove(KEY);
        }
    }

    /** Downloads started for points, shown ads, and the progress of the taken time tasks. */
    public static class EarnRecordHelper {
        static final String CLICKED_KEY = "EARN_MONEY_CLICKED_DATA";
        static final String READ_TASK_KEY = "earn_read_task_key";
        static final String AYANG_KEY = "ACACHE_SEARCH_AY";
        private static final String PROGRESS_KEY = "earn_task_progress_";

        /** Reports an ad's show the first time its icon is seen (until the list is released). */
        public static synchronized void recordAyang(AyangInfoBean bean) {
            if (bean == null || TextUtils.isEmpty(bean.getIconSrc())) {
                return;
            }
            // The ads already reported; an icon source found here returns without sending a second
            // notice.
            List<AyangInfoBean> shown = list(AYANG_KEY);
            for (AyangInfoBean b : shown) {
                if (bean.getIconSrc().equals(b.getIconSrc())) {
                    return;
                }
            }
            // The notice is sent before the ad is added to the list, so it goes out once for each
            // icon source stored here.
            AyangAdManager.sendWinNotice(GlobalApp.getInstance(), bean, null);
            shown.add(bean);
            cache().put(AYANG_KEY, (Serializable) shown);
        }

        /** A download begun from an install-and-open row; the install receiver looks it up. */
        public static synchronized void recordDownload(EarnIntegralDataInfo info) {
            if (info == null || TextUtils.isEmpty(info.getPackageName())) {
                return;
            }
            // An earlier row for the same package is removed before the new one is appended, so
            // each package has one entry and the newest click sits last.
            List<EarnIntegralDataInfo> clicked = list(CLICKED_KEY);
            EarnIntegralDataInfo old = findEarnData(clicked, info.getPackageName());
            if (old != null) {
                clicked.remove(old);
            }
            clicked.add(info);
            cache().put(CLICKED_KEY, (Serializable) clicked);
            // Makes sure the install receiver is listening before the download can finish.
            registerInstallReceiver(GlobalApp.getInstance());
        }

        /**
         * Returns the first row whose package name equals pkg; a null list or pkg gives null.
         */
        public static EarnIntegralDataInfo findEarnData(List<EarnIntegralDataInfo> clicked, String pkg) {
            if (clicked != null && pkg != null) {
                for (EarnIntegralDataInfo info : clicked) {
                    if (info != null && pkg.equals(info.getPackageName())) {
                        return info;
                    }
                }
            }
            return null;
        }

        private static EarnReadTimeBean readTasks() {
            // A missing or wrongly typed value gives a new bean, which is stored only when
            // saveReadTimeData writes it.
            Object value = cache().getAsObject(READ_TASK_KEY);
            EarnReadTimeBean bean = value instanceof EarnReadTimeBean ? (EarnReadTimeBean) value : new EarnReadTimeBean();
            // Ensures callers can iterate and add to getData without a null check.
            if (bean.getData() == null) {
                bean.setData(new ArrayList<EarnReadTimeData>());
            }
            return bean;
        }

        /** Records a taken time task (one entry per task id). */
        public static synchronized void saveReadTimeData(EarnReadTimeData data) {
            if (data == null) {
                return;
            }
            EarnReadTimeBean bean = readTasks();
            List<EarnReadTimeData> list = bean.getData();
            // Walks backwards so removing a row does not skip the next one. Null rows and rows
            // with the same id go: [id 3, null, id 5] plus a new id 5 becomes [id 3, new id 5].
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i) == null || list.get(i).getId() == data.getId()) {
                    list.remove(i);
                }
            }
            list.add(data);
            cache().put(READ_TASK_KEY, bean);
        }

        /**
         * Each task is saved by its own call, taking the class lock and writing the store once per
         * task.
         */
        public static void saveTasks(List<EarnReadTimeData> tasks) {
            if (tasks != null) {
                for (EarnReadTimeData data : tasks) {
                    saveReadTimeData(data);
                }
            }
        }

        /** Minutes counted for time tasks of a type (2 reading, 3 live). */
        public static int getTaskProgress(int type) {
            // Progress is kept under the prefix plus the type, such as the key for type 2; a
            // missing value counts as 0 minutes.
            Object value = cache().getAsObject(PROGRESS_KEY + type);
            return value instanceof Integer ? (Integer) value : 0;
        }

        public static void resetTaskProgress(int type) {
            cache().remove(PROGRESS_KEY + type);
        }

        /** Adds minutes to the progress of type, counted only while a task of that type is taken. */
        public static synchronized void addRecord(int minutes, int type) {
            if (minutes <= 0) {
                return;
            }
            // Only the first taken task of the matching type triggers the add, so minutes are
            // counted once however many such tasks are taken. With 10 minutes stored and a type-2
            // task taken, addRecord(5, 2) stores 15.
            for (EarnReadTimeData data : readTasks().getData()) {
                if (data != null && data.getType() == type) {
                    cache().put(PROGRESS_KEY + type, getTaskProgress(type) + minutes);
                    return;
                }
            }
        }
    }
}
