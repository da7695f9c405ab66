/*
 * Reads single fields from a JSONObject with fixed fallbacks, so callers can parse optional
 * response fields without try/catch or null checks.
 */
package com.ixneren.reader.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-safe JSON field getters: a missing object, key or JSON null gives "", 0, the default or
 * null instead of an exception.
 */
public class JsonFieldUtil {

    public static String getString(JSONObject object, String key) {
        // isNull is true both for a missing key and for a JSON null, so a JSON null gives ""
        // rather than the text null.
        if (object == null || key == null || object.isNull(key)) {
            return "";
        }
        return object.optString(key, "");
    }

    public static int getInt(JSONObject object, String key) {
        if (object == null || key == null || object.isNull(key)) {
            return 0;
        }
        // optInt also converts a numeric string; any value it cannot read as a number gives 0.
        return object.optInt(key, 0);
    }

    public static boolean getBoolean(JSONObject object, String key, boolean def) {
        if (object == null || key == null || object.isNull(key)) {
            return def;
        }
        Object value = object.opt(key);
        // Numbers count as booleans: 0 gives false, and any other value such as 1 or 2 gives true.
        // Other values go to optBoolean with def as the fallback.
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return object.optBoolean(key, def);
    }

    public static JSONObject getJSONObject(JSONObject object, String key) {
        // No placeholder here: a missing key, or a value that is not an object or array, gives
        // null.
        return object == null || key == null ? null : object.optJSONObject(key);
    }

    public static JSONArray getJSONArray(JSONObject object, String key) {
        return object == null || key == null ? null : object.optJSONArray(key);
    }
}
