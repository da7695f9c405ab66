package com.ixneren.readerapi.network.request;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ixneren.reader.index.entity.EarnIntegralBean;
import com.ixneren.reader.index.entity.ListenBookBean;
import com.ixneren.reader.index.entity.VideoInfoToChapter;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.util.EarnMoneyUtil.EarnReportTaskBean;
import com.ixneren.readerapi.entity.BirthBean;
import com.ixneren.readerapi.entity.EarnIntegralAddBean;
import com.ixneren.readerapi.entity.RecommendBookBean;
import com.ixneren.readerapi.entity.VipStatusBean;
import com.ixneren.readerapi.network.RequestTask;
import com.ixneren.readerapi.network.UrlManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's one request queue (Volley; answers come back on the main thread) and the named calls
 * to the main server. Each named call sends the signed-in user's id as "userId".
 */
public final class RecommendRequest {
    private static RequestQueue queue;

    private RecommendRequest() {
    }

    private static synchronized RequestQueue getQueue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(GlobalApp.getInstance());
        }
        return queue;
    }

    public static void add(RequestTask task) {
        getQueue().add(task);
    }

    public static void execute(RequestTask task) {
        add(task);
    }

    public static void cancelAll(String tag) {
        if (tag != null) {
            getQueue().cancelAll(tag);
        }
    }

    /** The earn lists (the make-money page's and the earn screen's). */
    public static void getEarnIntegralList(ResponseCallback<EarnIntegralBean> callback) {
        send(EarnIntegralBean.class, callback, Request.Method.GET, "/cx/earnIntegral/list", params());
    }

    /** Books to put in the shelf's recommend group; updatetime is the one of the last answer, or -1. */
    public static void getRecommendBooks(long updatetime, ResponseCallback<RecommendBookBean> callback) {
        send(RecommendBookBean.class, callback, Request.Method.GET, "/cx/recommendBooks", params("updatetime", "" + updatetime));
    }

    /** Points for an earn action: earnId (item), token (package or key), id and mode name the action. */
    public static void requestEarnIntegral(int earnId, String token, int id, int mode, ResponseCallback<EarnIntegralAddBean> callback) {
        send(EarnIntegralAddBean.class, callback, Request.Method.POST, "/cx/earnIntegral",
                params("earnId", "" + earnId, "token", token, "id", "" + id, "mode", "" + mode));
    }

    /** Takes (status 0) or collects (status 2) an earn task. */
    public static void reportEarnTask(ResponseCallback<EarnReportTaskBean> callback, int taskId, int curStatus, int myTaskId, int status) {
        send(EarnReportTaskBean.class, callback, Request.Method.POST, "/cx/earnTask/report",
                params("taskId", "" + taskId, "curStatus", "" + curStatus, "myTaskId", "" + myTaskId, "status", "" + status));
    }

    public static void reportTaskStatus(ResponseCallback<String> callback, String status, int myTaskId) {
        send(String.class, callback, Request.Method.POST, "/cx/earnTask/status",
                params("status", status, "myTaskId", "" + myTaskId));
    }

    public static void modifyBirthday(String userId, String birthday, ResponseCallback<BirthBean> callback) {
        Map<String, String> form = params("birthday", birthday);
        form.put("userId", userId);
        send(BirthBean.class, callback, Request.Method.POST, "/cx/user/modifyBirthday", form);
    }

    public static void requestListenBook(ResponseCallback<ListenBookBean> callback, String bookId) {
        send(ListenBookBean.class, callback, Request.Method.GET, "/cx/listenBook", params("bookid", bookId));
    }

    public static void requestVideoInfo(ResponseCallback<VideoInfoToChapter> callback, String bookId, String chapterId) {
        send(VideoInfoToChapter.class, callback, Request.Method.GET, "/cx/videoInfo", params("bookid", bookId, "chapterid", chapterId));
    }

    public static void requestVipStatus(String bookId, ResponseCallback<VipStatusBean> callback) {
        send(VipStatusBean.class, callback, Request.Method.GET, "/cx/vipStatus", params("bookid", bookId));
    }

    /** The key/value pairs (a null value sent as "") and the signed-in user's id as "userId". */
    public static Map<String, String> params(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
        }
        map.put("userId", "" + GlobalApp.getInstance().getMyUserId());
        return map;
    }

    /** Queues a call below the main server address. */
    public static <T> void send(Class<T> dataClass, ResponseCallback<T> callback, int method,
                                String path, Map<String, String> fields) {
        add(task(UrlManager.getMainUrl(), dataClass, callback, method, path, fields));
    }

    /** A call below baseUrl; GET sends the fields as query, POST as form body. */
    public static <T> RequestTask<T> task(String baseUrl, Class<T> dataClass, ResponseCallback<T> callback,
                                          final int method, final String path, final Map<String, String> fields) {
        return new RequestTask<>(dataClass, callback, new BaseRequest(baseUrl, method) {
            @Override
            public String getPath() {
                return path;
            }

            @Override
            public Map<String, String> getFormParamsMap() {
                return method == Request.Method.POST ? fields : null;
            }

            @Override
            public Map<String, String> getQueryParamsMap() {
                return method == Request.Method.GET ? fields : null;
            }
        });
    }
}
