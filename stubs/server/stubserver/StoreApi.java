/*
 * Stands in for the maker's user endpoints: earning points (actions and tasks),
 * statistics uploads and the birthday edit. Everything is kept in Stores and answered from it.
 * Answers carry an int "code" (0 ok) as the app's beans read it.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

final class StoreApi {
    /** Points per earn mode (an entry of EarnApi's lists pays its own); other modes give DEFAULT_POINTS. */
    private static final int[][] MODE_POINTS = {{2, 10}, {3, 5}, {4, 50}, {5, 20}, {8, 5}, {9, 5}};
    private static final int DEFAULT_POINTS = 10;
    private static final int TASK_POINTS = 30;

    private StoreApi() {
    }

    static void register() {
        StubServer.post("/cx/earnIntegral", StoreApi::earnIntegral);
        StubServer.any("/cx/userIntegral", StoreApi::userIntegral);
        StubServer.post("/cx/earnTask/report", StoreApi::reportTask);
        StubServer.post("/cx/earnTask/status", StoreApi::taskStatus);
        StubServer.post("/cx/statistics", StoreApi::statisticsUpload);
        StubServer.get("/cx/statistics/list", StoreApi::statisticsList);
        StubServer.post("/cx/user/modifyBirthday", StoreApi::modifyBirthday);
    }

    static JSONObject code(int code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /**
     * One earn action (earnId, token, id, mode) pays once a day per user: code 0 with the points,
     * code 2 when it was already paid today. earnApkName echoes the package for installs (mode 4).
     * dataTime is the day: the app keeps the day's finished earn logs under it.
     */
    static Object earnIntegral(StubServer.Req req) throws Exception {
        int mode = req.intParam("mode", 0);
        String day = now("yyyy-MM-dd");
        String key = req.param("earnId") + "|" + req.param("token") + "|" + req.param("id") + "|" + mode + "|" + day;
        int points = DEFAULT_POINTS;
        for (int[] mp : MODE_POINTS) {
            if (mp[0] == mode) {
                points = mp[1];
            }
        }
        points = EarnApi.points(req.intParam("earnId", 0), req.intParam("id", 0), mode, points);
        String time = now("yyyy-MM-dd HH:mm:ss");
        synchronized (Stores.class) {
            Map<String, JSONObject> records = Stores.earned(req.userId());
            int code = records.containsKey(key) ? 2 : 0;
            if (code == 0) {
                records.put(key, new JSONObject().put("earnId", req.param("earnId")).put("token", req.param("token"))
                        .put("id", req.param("id")).put("mode", mode).put("integral", points).put("time", time));
            }
            return code(code, code == 0 ? "" : "今天已领取过")
                    .put("dataTime", day)
                    .put("earnApkName", mode == 4 ? req.param("token") : "")
                    .put("integral", code == 0 ? points : 0)
                    .put("total", Stores.integral(req.userId()));
        }
    }

    static Object userIntegral(StubServer.Req req) throws Exception {
        synchronized (Stores.class) {
            return code(0, "").put("integral", Stores.integral(req.userId()))
                    .put("records", new JSONArray(Stores.earned(req.userId()).values()));
        }
    }

    /**
     * status 0 takes task taskId (answer status 1 and a new myTaskId; taking it again gives the
     * same one); status 2 collects the reward of a taken task myTaskId (answer status 4, points
     * added). Anything else, or collecting twice, answers code 1.
     */
    static Object reportTask(StubServer.Req req) throws Exception {
        int status = req.intParam("status", -1);
        int taskId = req.intParam("taskId", -1);
        synchronized (Stores.class) {
            Map<Integer, JSONObject> tasks = Stores.tasks(req.userId());
            if (status == 0) {
                for (JSONObject t : tasks.values()) {
                    if (t.getInt("taskId") == taskId && t.getInt("status") != 4) {
                        return code(0, "").put("status", t.getInt("status")).put("myTaskId", t.getInt("myTaskId"));
                    }
                }
                int myTaskId = Stores.newTaskId();
                tasks.put(myTaskId, new JSONObject().put("taskId", taskId).put("status", 1).put("myTaskId", myTaskId));
                return code(0, "").put("status", 1).put("myTaskId", myTaskId);
            }
            JSONObject task = tasks.get(req.intParam("myTaskId", -1));
            if (status != 2 || task == null || task.getInt("taskId") != taskId || task.getInt("status") == 4) {
                return code(1, "领取失败").put("status", task == null ? 0 : task.getInt("status")).put("myTaskId", req.intParam("myTaskId", -1));
            }
            task.put("status", 4);
            Stores.earned(req.userId()).put("task|" + task.getInt("myTaskId"), new JSONObject().put("taskId", taskId)
                    .put("integral", TASK_POINTS).put("time", now("yyyy-MM-dd HH:mm:ss")));
            return code(0, "").put("status", 4).put("myTaskId", task.getInt("myTaskId")).put("integral", TASK_POINTS);
        }
    }

    /** The app's progress status ("1" doing, "2" finished) of a taken task. */
    static Object taskStatus(StubServer.Req req) throws Exception {
        int status = req.intParam("status", -1);
        synchronized (Stores.class) {
            JSONObject task = Stores.tasks(req.userId()).get(req.intParam("myTaskId", -1));
            if (task == null || (status != 1 && status != 2) || task.getInt("status") == 4) {
                return code(1, "任务不存在或已结束");
            }
            task.put("status", status);
            return code(0, "").put("myTaskId", task.getInt("myTaskId")).put("status", status);
        }
    }

    /**
     * Log entries: form field "logs" (a JSON array or object), else a JSON body, else the form
     * fields as one entry. Each is kept with its receive time.
     */
    static Object statisticsUpload(StubServer.Req req) throws Exception {
        String text = req.params.containsKey("logs") ? req.param("logs") : req.bodyText().trim();
        JSONArray entries = new JSONArray();
        if (text.startsWith("[")) {
            entries = new JSONArray(text);
        } else if (text.startsWith("{")) {
            entries.put(new JSONObject(text));
        } else if (!req.params.isEmpty()) {
            entries.put(new JSONObject(req.params));
        }
        String time = now("yyyy-MM-dd HH:mm:ss");
        synchronized (Stores.class) {
            for (int i = 0; i < entries.length(); i++) {
                Stores.statistics.add(new JSONObject().put("time", time).put("log", entries.get(i)));
            }
            return code(entries.length() > 0 ? 0 : 1, entries.length() > 0 ? "" : "没有日志")
                    .put("received", entries.length()).put("total", Stores.statistics.size());
        }
    }

    /** Stored entries, optionally only those whose log has the given "eid". */
    static Object statisticsList(StubServer.Req req) throws Exception {
        JSONArray data = new JSONArray();
        synchronized (Stores.class) {
            for (JSONObject entry : Stores.statistics) {
                JSONObject log = entry.optJSONObject("log");
                if (req.param("eid").isEmpty() || (log != null && req.param("eid").equals(log.optString("eid")))) {
                    data.put(entry);
                }
            }
        }
        return code(0, "").put("count", data.length()).put("data", data);
    }

    /** A signed-in user (id > 0) and a past date yyyy-MM-dd. */
    static Object modifyBirthday(StubServer.Req req) throws Exception {
        String birthday = req.param("birthday");
        if (req.intParam("userId", -1) <= 0) {
            return code(1, "未登录");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        Date date;
        try {
            date = format.parse(birthday);
        } catch (Exception e) {
            return code(1, "日期格式不对");
        }
        if (date.after(new Date())) {
            return code(1, "生日不能晚于今天");
        }
        synchronized (Stores.class) {
            Stores.birthdays.put(req.userId(), birthday);
        }
        return code(0, "");
    }
}
