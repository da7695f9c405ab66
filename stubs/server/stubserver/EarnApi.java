/*
 * Stands in for the maker's earn-points lists (earn.json beside this class), /cx/earnIntegral/list:
 * the earn screen's tabs (modelType 1 feeds, 2 video) and the make-money page's groups (3 tasks,
 * 4 app entries), each task with the caller's status from Stores (0 not taken, 1 taken, 2 done,
 * 4 collected).
 * dataTime is the day, the key under which the app keeps the day's finished earn logs; the points
 * themselves are StoreApi's (an entry's earn pays its points here). /cx/earn/page is an entry's page.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class EarnApi {
    private static JSONObject data;

    private EarnApi() {
    }

    static void register() {
        StubServer.get("/cx/earnIntegral/list", EarnApi::lists);
        StubServer.get("/cx/earn/page", EarnApi::page);
    }

    private static synchronized JSONObject data() throws Exception {
        if (data == null) {
            try (InputStream in = EarnApi.class.getResourceAsStream("earn.json")) {
                data = new JSONObject(new String(StubServer.readAll(in), StandardCharsets.UTF_8));
            }
        }
        return data;
    }

    static Object lists(StubServer.Req req) throws Exception {
        JSONArray lists = new JSONArray(data().getJSONArray("lists").toString());
        synchronized (Stores.class) {
            for (int i = 0; i < lists.length(); i++) {
                JSONObject list = lists.getJSONObject(i);
                for (String key : new String[]{"listZT", "listSDK", "listTask"}) {
                    JSONArray rows = list.optJSONArray(key);
                    for (int r = 0; rows != null && r < rows.length(); r++) {
                        JSONObject row = rows.getJSONObject(r);
                        row.put("logoUrl", req.abs(row.optString("logoUrl")));
                        row.put("downUrl", req.abs(row.optString("downUrl")));
                        if (row.has("taskId")) {
                            row.put("status", taskStatus(req.userId(), row.getInt("taskId")));
                        }
                    }
                }
            }
        }
        return StoreApi.code(0, "").put("dataTime", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()))
                .put("listObj", lists);
    }

    /** The status of the user's open take of the task, else 4 when one was collected, else 0. */
    private static int taskStatus(String userId, int taskId) throws Exception {
        int status = 0;
        for (JSONObject task : Stores.tasks(userId).values()) {
            if (task.getInt("taskId") == taskId) {
                if (task.getInt("status") != 4) {
                    return task.getInt("status");
                }
                status = 4;
            }
        }
        return status;
    }

    /** The points of earn entry earnId: azIntegral for its install (id 1, mode 4), else integral. */
    static int points(int earnId, int id, int mode, int fallback) throws Exception {
        JSONArray lists = data().getJSONArray("lists");
        for (int i = 0; i < lists.length(); i++) {
            for (String key : new String[]{"listZT", "listSDK"}) {
                JSONArray rows = lists.getJSONObject(i).optJSONArray(key);
                for (int r = 0; rows != null && r < rows.length(); r++) {
                    JSONObject row = rows.getJSONObject(r);
                    if (row.getInt("id") == earnId) {
                        return id == 1 && mode == 4 ? row.optInt("azIntegral") : row.optInt("integral");
                    }
                }
            }
        }
        return fallback;
    }

    static String page(StubServer.Req req) {
        return "<html><head><meta charset=\"utf-8\"><title>积分任务</title></head><body><h3>积分任务 "
                + req.param("id") + "</h3><p>浏览本页即可获得积分。</p></body></html>";
    }
}
