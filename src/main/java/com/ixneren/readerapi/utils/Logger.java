package com.ixneren.readerapi.utils;

import android.util.Log;

/**
 * Log facade. Debug and verbose lines are written only while debugEnabled is true; info, warn
 * and error always. A tag may be a String or any object (its simple class name is used).
 */
public class Logger {
    public static boolean debugEnabled = false;

    private static String tag(Object tag) {
        if (tag == null) {
            return "Logger";
        }
        if (tag instanceof String) {
            return (String) tag;
        }
        Class<?> c = tag instanceof Class ? (Class<?>) tag : tag.getClass();
        String name = c.getSimpleName();
        return name.length() == 0 ? c.getName() : name;
    }

    private static String text(String msg) {
        return msg == null ? "null" : msg;
    }

    public static void log(Object tag, String msg) {
        debug(tag, msg);
    }

    public static void d(Object tag, String msg) {
        debug(tag, msg);
    }

    public static void debug(Object tag, String msg) {
        if (debugEnabled) {
            Log.d(tag(tag), text(msg));
        }
    }

    public static void verbose(Object tag, String msg) {
        if (debugEnabled) {
            Log.v(tag(tag), text(msg));
        }
    }

    public static void info(Object tag, String msg) {
        Log.i(tag(tag), text(msg));
    }

    public static void warn(Object tag, String msg) {
        Log.w(tag(tag), text(msg));
    }

    public static void error(Object tag, String msg) {
        Log.e(tag(tag), text(msg));
    }
}
