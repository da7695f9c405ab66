/*
 * Stands in for the maker's user data: what the app stored through the server (earned points, earn tasks, statistics logs, birthdays, subsidy reports), in memory per user id,
 * emptied when the server stops. All access is synchronized on this class.
 */
package stubserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Stores {
    /** userId -> earn key ("earnId|token|id|mode|day") -> record {earnId, token, id, mode, integral, time}. */
    static final Map<String, Map<String, JSONObject>> earned = new HashMap<>();
    /** userId -> myTaskId -> {taskId, status (1 taken, 2 finished, 4 collected), myTaskId}. */
    static final Map<String, Map<Integer, JSONObject>> tasks = new HashMap<>();
    static final List<JSONObject> statistics = new ArrayList<>();
    static final Map<String, String> birthdays = new HashMap<>();
    static final List<JSONObject> subsidies = new ArrayList<>();
    private static int nextTaskId = 1;

    private Stores() {
    }

    static synchronized void clear() {
        earned.clear();
        tasks.clear();
        statistics.clear();
        birthdays.clear();
        subsidies.clear();
        nextTaskId = 1;
    }

    static synchronized Map<String, JSONObject> earned(String userId) {
        Map<String, JSONObject> map = earned.get(userId);
        if (map == null) {
            map = new LinkedHashMap<>();
            earned.put(userId, map);
        }
        return map;
    }

    static synchronized Map<Integer, JSONObject> tasks(String userId) {
        Map<Integer, JSONObject> map = tasks.get(userId);
        if (map == null) {
            map = new LinkedHashMap<>();
            tasks.put(userId, map);
        }
        return map;
    }

    static synchronized int newTaskId() {
        return nextTaskId++;
    }

    /** Points a user holds: earned actions plus collected task rewards. */
    static synchronized int integral(String userId) {
        int total = 0;
        for (JSONObject record : earned(userId).values()) {
            total += record.optInt("integral");
        }
        return total;
    }
}
