/*
 * Every logging call becomes a JSONObject stamped with type, time, session and app identity, then
 * is appended to one shared pending list. All uploads run on one daemon worker thread that takes
 * the whole list as a single batch. The pending list, the uploading flag and the session id are
 * shared by caller threads and the worker, and are touched only while holding this instance's
 * monitor. Timed uploads need start(); without it, records go out only when a batch fills or
 * flush() is called.
 */
package com.ixneren.reader.ui.util;

import android.app.Activity;

import com.ixneren.readerapi.entity.CrashLog;
import com.ixneren.readerapi.entity.LogItem;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.FileUtil;
import com.ixneren.readerapi.utils.JsonUtil;
import com.ixneren.readerapi.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Records user events (did = object id, pft = event code, pfp = position, msg = detail), log
 * items and crash logs in order, and uploads them to the server's statistics endpoint
 * (POST UrlManager.getMainUrl() + UPLOAD_PATH, form field "logs" = JSON array) when flushed,
 * when BATCH_SIZE records wait, and every FLUSH_PERIOD_S seconds once started. Records that
 * fail to upload stay queued, ahead of newer ones.
 */
public class StatisticsManager {
    private static final String UPLOAD_PATH = "/cx/statistics";
    private static final String TAG = "StatisticsManager";
    private static final int BATCH_SIZE = 20;
    /**
     * Cap on queued records: add() drops the oldest beyond it, while a failed upload drops the
     * newest instead, so the records being retried survive.
     */
    private static final int MAX_PENDING = 1000;
    private static final long FLUSH_PERIOD_S = 60;

    private static final StatisticsManager instance = new StatisticsManager();

    private final List<JSONObject> pending = new ArrayList<JSONObject>();
    /**
     * One daemon thread runs both the periodic and the on-demand uploads in turn, so two posts
     * never overlap and the thread does not keep the process alive.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    private boolean started;
    private boolean uploading;
    private String sessionId = UUID.randomUUID().toString();

    public static StatisticsManager getInstance() {
        return instance;
    }

    /** Starts the periodic upload; later calls do nothing. */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        // With a fixed delay, the first upload comes FLUSH_PERIOD_S after start() and each later
        // one 60 s after the previous upload finishes, so a slow post pushes later ones back.
        worker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        }, FLUSH_PERIOD_S, FLUSH_PERIOD_S, TimeUnit.SECONDS);
    }

    /** Begins a new session: records from now on carry a new session id. */
    public synchronized void startSession() {
        // Records already queued keep the old id, since decorate() stamps sid when a record is
        // built.
        sessionId = UUID.randomUUID().toString();
    }

    public void logEvent(String pft, String pfp) {
        logEvent(null, pft, pfp, null);
    }

    public void logEvent(String did, String pft, String pfp) {
        logEvent(did, pft, pfp, null);
    }

    /**
     * put() skips null values, so a null did, pfp or msg leaves that key out of the record rather
     * than writing null.
     */
    public void logEvent(String did, String pft, String pfp, String msg) {
        add(event(did, pft, pfp, msg));
    }

    public void logEventWithMsg(String did, String pft, String pfp, String chapterId, String msg) {
        JSONObject o = event(did, pft, pfp, msg);
        put(o, "cid", chapterId);
        add(o);
    }

    public void logAdEvent(Activity activity, String advId, String pft, String pfp, String master, String key, String value) {
        // The master string is stored as msg; key and value are added only when both are non-null,
        // and page holds the activity's simple class name.
        JSONObject o = event(advId, pft, pfp, master);
        put(o, key, value);
        if (activity != null) {
            put(o, "page", activity.getClass().getSimpleName());
        }
        add(o);
    }

    public void logAdEventWithExtra(String advId, String pft, String pfp, String master, String extra) {
        JSONObject o = event(advId, pft, pfp, master);
        put(o, "extra", extra);
        add(o);
    }

    public void logAdLoadEvent(String advId, String pft, String pfp, String sdkId) {
        add(event(advId, pft, pfp, sdkId));
    }

    public void addLog(LogItem item) {
        if (item != null) {
            add(decorate(bean(item), "event"));
        }
    }

    /** Queues the crash log and uploads at once. */
    public void record(CrashLog crashLog) {
        if (crashLog != null) {
            // If this record filled a batch, add() has already queued a flush; the extra upload
            // then finds the list empty and returns.
            add(decorate(bean(crashLog), "crash"));
            flush();
        }
    }

    /** Uploads every queued record on the worker thread. */
    public void flush() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        });
    }

    private JSONObject event(String did, String pft, String pfp, String msg) {
        JSONObject o = new JSONObject();
        put(o, "did", did);
        put(o, "pft", pft);
        put(o, "pfp", pfp);
        put(o, "msg", msg);
        return decorate(o, "event");
    }

    private static JSONObject bean(Object bean) {
        try {
            // If serialization or parsing fails, the record is still queued as an empty object,
            // which decorate() fills with type, time and session fields.
            return new JSONObject(JsonUtil.toJson(bean));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private JSONObject decorate(JSONObject o, String type) {
        put(o, "type", type);
        // A time already present in the serialized bean is kept; otherwise the current epoch
        // milliseconds are written as a string.
        if (!o.has("time")) {
            put(o, "time", String.valueOf(System.currentTimeMillis()));
        }
        // sessionId is read under the monitor because startSession() may replace it from another
        // thread.
        synchronized (this) {
            put(o, "sid", sessionId);
        }
        GlobalApp app = GlobalApp.getInstance();
        if (app != null) {
            put(o, "uid", String.valueOf(app.getMyUserId()));
            put(o, "ver", app.getVersionName());
            put(o, "cnid", app.getCnid());
        }
        return o;
    }

    private static void put(JSONObject o, String key, String value) {
        if (key != null && value != null) {
            try {
                o.put(key, value);
            } catch (Exception ignored) {
            }
        }
    }

    private void add(JSONObject o) {
        boolean full;
        // Append, trim and batch check share one lock. For example, with 1000 waiting the 1001st
        // record evicts the oldest, and reaching 20 waiting calls flush() after the lock is
        // released.
        synchronized (this) {
            pending.add(o);
            while (pending.size() > MAX_PENDING) {
                pending.remove(0);
            }
            full = pending.size() >= BATCH_SIZE;
        }
        if (full) {
            flush();
        }
    }

    /** Runs on the worker: posts the queued records; on failure they go back ahead of newer ones. */
    private void upload() {
        List<JSONObject> batch;
        synchronized (this) {
            // Copying and clearing the whole list under the lock lets callers keep adding while
            // the post runs; those new records queue behind the batch.
            if (uploading || pending.isEmpty()) {
                return;
            }
            uploading = true;
            batch = new ArrayList<JSONObject>(pending);
            pending.clear();
        }
        boolean ok = false;
        try {
            // ok stays false if building the JSON or posting throws, so the finally block restores
            // the batch in that case too.
            ok = post(UrlManager.getMainUrl() + UPLOAD_PATH, new JSONArray(batch).toString());
        } finally {
            synchronized (this) {
                if (!ok) {
                    // The failed batch goes back in front and the cap then cuts from the tail: 20
                    // restored plus 990 newer makes 1010, so the 10 newest are dropped.
                    pending.addAll(0, batch);
                    while (pending.size() > MAX_PENDING) {
                        pending.remove(pending.size() - 1);
                    }
                }
                uploading = false;
            }
        }
    }

    private static boolean post(String url, String logs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(("logs=" + URLEncoder.encode(logs, "UTF-8")).getBytes("UTF-8"));
            out.close();
            int status = conn.getResponseCode();
            // The response stream is opened and handed to FileUtil.close without being read here;
            // a status of 400 or more exposes it through the error stream.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            FileUtil.close(in);
            // Only a 2xx status counts as delivered; a redirect or error status returns false and
            // the batch is requeued.
            return status >= 200 && status < 300;
        } catch (Exception e) {
            Logger.warn(TAG, "upload failed: " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
