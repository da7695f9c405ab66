package com.ixneren.readerapi.entity;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known place, from GPS or the network provider.
 */
public class LocationGetter {

    /** The newer of the GPS and network fixes; null when there is none or no permission. */
    public static LocationInfo getGpsAndNetLocInfo(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider on this device
            }
        }
        return best == null ? null : new LocationInfo(best.getLatitude(), best.getLongitude());
    }
}
