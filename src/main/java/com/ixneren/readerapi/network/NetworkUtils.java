/*
 * Reports the connection type and the device's IPv4 address to callers through callbacks that are
 * posted to the main thread. checkNetwork reads the active network at once on the calling thread,
 * but its answer still goes through the main-thread handler. requestIpAddress scans the interfaces
 * on a new "ip-lookup" thread, stores any non-empty result in the shared volatile field, and only
 * then delivers it. init starts a lookup with no callback, so getIpAddress returns null until a
 * lookup has found an address.
 */
package com.ixneren.readerapi.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.ixneren.reader.ui.util.GlobalApp;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** Connection checks and the device's IPv4 address; callbacks run on the main thread. */
public final class NetworkUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by lookup threads and read from any thread. A failed lookup never clears it, so it
     * keeps the last address that was found.
     */
    private static volatile String ipAddress;

    public interface NetworkCallback {
        void onResult(String result);
    }

    private NetworkUtils() {
    }

    /** Looks up the device address in the background so getIpAddress() has it later. */
    public static void init() {
        requestIpAddress(null);
    }

    public static String getIpAddress() {
        return ipAddress;
    }

    /** Gives the connection type, "WIFI" or "MOBILE", or "" when offline. */
    public static void checkNetwork(final NetworkCallback callback) {
        ConnectivityManager cm = (ConnectivityManager) GlobalApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A connected Wi-Fi network gives "WIFI"; every other connected type, not only cellular,
        // gives "MOBILE".
        deliver(callback, info != null && info.isConnected()
                ? (info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE") : "");
    }

    /** Gives the device's first non-loopback IPv4 address ("" when there is none). */
    public static void requestIpAddress(final NetworkCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String found = "";
                try {
                    for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                        if (!ni.isUp() || ni.isLoopback()) {
                            continue;
                        }
                        for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                            // The isEmpty check keeps the first IPv4 address across all
                            // interfaces; later matches are scanned but ignored.
                            if (address instanceof Inet4Address && found.isEmpty()) {
                                found = address.getHostAddress();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Drops any address found before the failure, so the result is "" and the
                    // cached address stays unchanged.
                    found = "";
                }
                if (!found.isEmpty()) {
                    ipAddress = found;
                }
                deliver(callback, found);
            }
        }, "ip-lookup").start();
    }

    private static void deliver(final NetworkCallback callback, final String result) {
        // A null callback, as from init, makes the lookup only refresh the cache.
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
