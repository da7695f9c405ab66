/*
 * Walks the device's network interfaces and formats the first one named "wlan0" with a hardware
 * address as lowercase, colon-separated hex.
 */
package com.ixneren.ads.feed;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The Wi-Fi interface's hardware address ("aa:bb:cc:dd:ee:ff"), or null when there is none.
 */
public final class MacAddressUtil {
    private MacAddressUtil() {
    }

    public static String getMacAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                // Only an interface named "wlan0" (in any case) with a non-empty address counts;
                // every other interface is skipped.
                if (!"wlan0".equalsIgnoreCase(nif.getName()) || mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // %02x on a byte prints its unsigned value in two digits: 10 becomes "0a" and
                    // -86 becomes "aa". A colon goes before every byte after the first.
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception ignored) {
        }
        // Reached when no interface qualifies, or after any exception while listing them
        // (including a null enumeration passed to Collections.list).
        return null;
    }
}
