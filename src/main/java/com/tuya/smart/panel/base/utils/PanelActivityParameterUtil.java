/*
 * All methods are static and read only the launching Intent's extras or the location service,
 * keeping no state. getLat and getLon each query the location service separately, so a pair of
 * calls can reflect two different fixes.
 */
package com.tuya.smart.panel.base.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads a panel activity's launch parameters (as TuyaPanel sets them); a missing activity gives the
 * defaults: no device, no group (-1), no home (0).
 */
public class PanelActivityParameterUtil {
    /**
     * Null also when the intent has no devId extra.
     */
    public static String getDeviceId(Activity activity) {
        return activity == null ? null : activity.getIntent().getStringExtra("devId");
    }

    /**
     * The -1 fallback covers both a null activity and a missing extra_group_id, so callers cannot
     * tell these apart.
     */
    public static long getGroupId(Activity activity) {
        return activity == null ? -1 : activity.getIntent().getLongExtra("extra_group_id", -1);
    }

    public static long getHomeId(Activity activity) {
        return activity == null ? 0 : activity.getIntent().getLongExtra("home_id", 0);
    }

    /**
     * True only when the extra is present and set to true.
     */
    public static boolean isUniversalPanel(Activity activity) {
        return activity != null && activity.getIntent().getBooleanExtra("isUniversalPanel", false);
    }

    public static double getLat(Activity activity) {
        Location location = getLastLocation(activity);
        // 0 means no fix; a real fix on the equator also gives 0.
        return location == null ? 0 : location.getLatitude();
    }

    public static double getLon(Activity activity) {
        Location location = getLastLocation(activity);
        return location == null ? 0 : location.getLongitude();
    }

    /**
     * The phone's last known position, network or GPS; null without one or without permission.
     */
    private static Location getLastLocation(Activity activity) {
        if (activity == null) {
            return null;
        }
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        try {
            // The network fix is preferred; GPS is asked only when the network provider has none.
            Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            return location != null ? location : manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
