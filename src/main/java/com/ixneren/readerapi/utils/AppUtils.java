package com.ixneren.readerapi.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixneren.reader.ui.util.GlobalApp;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * Device and app state over the application context: screen, density, network, storage,
 * process, installed apps and the soft keyboard.
 */
public class AppUtils {

    private static Context app() {
        return GlobalApp.getInstance();
    }

    /** Screen width and height in pixels. */
    public static Pair<Integer, Integer> getScreenSize() {
        DisplayMetrics dm = app().getResources().getDisplayMetrics();
        return new Pair<Integer, Integer>(dm.widthPixels, dm.heightPixels);
    }

    public static int dip2px(float dp) {
        return (int) (dp * app().getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getStatusBarHeight() {
        int id = app().getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? app().getResources().getDimensionPixelSize(id) : dip2px(25);
    }

    public static boolean isAndroid7() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static boolean isNetworkAvailable() {
        Context context = app();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** "wifi", "2G", "3G", "4G", or "" when offline or unknown. */
    public static String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "";
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            default:
                return "3G";
        }
    }

    /** External storage is mounted for writing. */
    public static boolean isSdCardWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + pid + "/cmdline")));
            String line = reader.readLine();
            return line == null ? null : line.trim().replace("\u0000", "");
        } catch (Exception e) {
            return null;
        } finally {
            FileUtil.close(reader);
        }
    }

    public static boolean isAppInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            return app().getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Starts the launcher activity of packageName; false when it has none. */
    public static boolean launchApp(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    public static void hideSoftInput(Activity activity, View view) {
        if (activity == null) {
            return;
        }
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** The app's version name as three numbers, e.g. {"2","7","3"}; null when it has fewer. */
    public static String[] getAppVersion() {
        try {
            PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), 0);
            return versionParts(info.versionName);
        } catch (Exception e) {
            return null;
        }
    }

    /** The Android release as three numbers, e.g. {"9","0","0"}. */
    public static String[] getOsVersion() {
        return versionParts(Build.VERSION.RELEASE);
    }

    private static String[] versionParts(String version) {
        if (version == null) {
            return null;
        }
        String[] parts = version.split("\\.");
        String[] result = {"0", "0", "0"};
        int n = 0;
        for (int i = 0; i < parts.length && n < 3; i++) {
            String digits = parts[i].replaceAll("[^0-9].*$", "");
            if (digits.length() == 0) {
                break;
            }
            result[n++] = digits;
        }
        return n == 0 ? null : result;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    /** The device id, or "" where the permission or the telephony service is missing. */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei() {
        try {
            TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm == null ? null : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        String id = Settings.Secure.getString(app().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** A new unique id for one ad request (32 hex digits). */
    public static String getRequestId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
