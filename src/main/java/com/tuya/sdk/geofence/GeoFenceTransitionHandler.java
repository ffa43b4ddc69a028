/*
 * Turns a Play services geofence transition into an action. With a logged-in user, it reports the
 * fence id and "enter" or "exit" to the server through the geofence plugin; otherwise it
 * unregisters that fence. Its one instance lives in a holder class and is created the first time
 * getInstance runs.
 */
package com.tuya.sdk.geofence;

import com.google.android.gms.location.Geofence;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.api.ITuyaGeoFenceOperatePlugin;
import com.tuya.smart.interior.api.ITuyaGeoFencePlugin;
import com.tuya.smart.interior.api.ITuyaUserPlugin;
import com.tuya.smart.sdk.api.ITuyaGeoFence;
import com.tuya.smart.sdk.api.OnTuyaGeoFenceStatusListener;

public class GeoFenceTransitionHandler {

    public static final String TAG = "OooO0Oo";

    /**
     * The JVM initializes this holder class on first access, so INSTANCE is built once, lazily and
     * without explicit locking.
     */
    public static class SingletonHolder {
        public static final GeoFenceTransitionHandler INSTANCE = new GeoFenceTransitionHandler();
    }
    public static GeoFenceTransitionHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Only enter and exit are handled; any other code, such as dwell, returns early with nothing
     * reported or removed.
     */
    public void onGeofenceTransition(int geofenceTransition, final Geofence geofence) {
        final String transition;
        if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            transition = "enter";
        } else if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            transition = "exit";
        } else {
            L.d(TAG, String.format("Geofence transition error: invalid transition type %1$d", geofenceTransition));
            return;
        }
        ITuyaGeoFencePlugin geoFencePlugin = PluginManager.service(ITuyaGeoFencePlugin.class);
        ITuyaUserPlugin userPlugin = PluginManager.service(ITuyaUserPlugin.class);
        if(geoFencePlugin!=null && userPlugin!=null && userPlugin.getUserInstance()!=null && userPlugin.getUserInstance().isLogin()) {
            ITuyaGeoFence geoFence = geoFencePlugin.getGeoFenceInstance();
            // The Play services request id is sent as the fence id, so registered request ids have
            // to match the server's fence ids.
            geoFence.report(geofence.getRequestId(), transition);
        } else {
            // With no geofence plugin, no user plugin or no logged-in user there is nobody to
            // report for, so the fence is removed instead. If the operate plugin is also absent,
            // nothing happens.
            ITuyaGeoFenceOperatePlugin tuyaGeoFenceOperatePlugin = PluginManager.service(ITuyaGeoFenceOperatePlugin.class);
            if(tuyaGeoFenceOperatePlugin!=null) {
                tuyaGeoFenceOperatePlugin.getGeoFenceOperateInstance().removeGeoFence(geofence.getRequestId(), new OnTuyaGeoFenceStatusListener() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, "user is logout,remove "+geofence.getRequestId()+" "+transition+" geofence Success");
                    }

                    @Override
                    public void onFail(Exception e) {
                        L.d(TAG, "user is logout,remove "+geofence.getRequestId()+" "+transition+" geofence Fail");
                    }
                });
            }
        }
    }
}
