/*
 * Registers and removes circular geofences with Play services and mirrors the registered ids in
 * the inherited local set, which getGeoFenceCount and the already-registered check read. An add
 * runs addGeoFence, a permission check, removal of any registration under the same id, then
 * addGeofenceInternal, which records the id once Play services confirms. All calls share one
 * lazily created GeofencingClient and one cached PendingIntent aimed at GeoFenceReceiver, so
 * removeAllGeoFence matches what was added. Fences fetched from the server enter through
 * addAllGeoFence, which turns each one into a LocationInfo.
 */
package com.tuya.sdk.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.tuya.sdk.geofence.google.GeoFenceReceiver;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.home.sdk.bean.scene.ConditionExtraInfoBean;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.ITuyaGeoFenceOperate;
import com.tuya.smart.sdk.api.OnTuyaGeoFenceStatusListener;
import com.tuya.smart.sdk.bean.LocationInfo;
import com.tuya.smart.sdk.bean.TuyaGeoFence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TuyaGeoFenceOperate extends BaseTuyaGeoFence implements ITuyaGeoFenceOperate {

    public static final String TAG = TuyaGeoFenceOperate.class.getSimpleName();
    /**
     * volatile lets the double-checked getInstance skip the lock once an instance has been fully
     * published.
     */
    public volatile static TuyaGeoFenceOperate INSTANCE;
    /**
     * Null until the first add or remove; each of those creates it on demand.
     */
    public GeofencingClient geofencingClient;
    /**
     * Application context from TuyaSdk, used for the client, the permission checks and the
     * broadcast intent.
     */
    public Context context;
    /**
     * Cached after it is first built, so every registration and removeAllGeoFence use the same
     * PendingIntent.
     */
    public PendingIntent pendingIntent;

    public TuyaGeoFenceOperate() {
        this.context = TuyaSdk.getApplication();
    }

    public static ITuyaGeoFenceOperate getInstance() {
        if (INSTANCE == null) {
            synchronized (TuyaGeoFenceOperate.class) {
                if (INSTANCE == null)
                    INSTANCE = new TuyaGeoFenceOperate();
            }
        }
        return INSTANCE;
    }

    /**
     * INITIAL_TRIGGER_ENTER makes Play services fire an enter event at once if the device is
     * already inside when the fence is added. Each request carries one fence.
     */
    private GeofencingRequest buildGeofencingRequest(Geofence geofence) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofence(geofence);
        return builder.build();
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT gives the same broadcast identity each time for
     * GeoFenceReceiver, so fences added through it can all be removed through it.
     */
    private PendingIntent getPendingIntent() {
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(context, GeoFenceReceiver.class);
        // Mutable, as Play services fills in the transition; Android 12 and later require the flag.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return pendingIntent;
    }

    /**
     * Static forwarders that the anonymous listeners call with TuyaGeoFenceOperate.this as the
     * target.
     */
    public static void invokeAddGeofence(TuyaGeoFenceOperate operate, Geofence geofence, LocationInfo locationInfo, OnTuyaGeoFenceStatusListener listener) {
        operate.addGeofenceInternal(geofence, locationInfo, listener);
    }

    public static void addLocalFenceId(TuyaGeoFenceOperate operate, String fenceId) {
        operate.addGeoFenceByLocal(fenceId);
    }

    public static void clearLocalFenceIds(TuyaGeoFenceOperate operate) {
        operate.clearLocalGeoFenceIds();
    }

    public static void removeLocalFenceId(TuyaGeoFenceOperate operate, String fenceId) {
        operate.removeGeoFenceByLocal(fenceId);
    }

    @Override
    public void addGeoFence(int transitionType, LocationInfo locationInfo, final OnTuyaGeoFenceStatusListener listener) {
        try {
            final Geofence geofence = new Geofence.Builder()
                    .setRequestId(locationInfo.getGeoFenceId())
                    .setCircularRegion(locationInfo.getLat(), locationInfo.getLng(), locationInfo.getGeoFenceRadius())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(transitionType)
                    .build();
            if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // An id already in the local set counts as success without touching Play services,
                // so a new center or radius under the same id is not applied while the id stays in
                // the set.
                if (isExistGeoFenceByLocal(locationInfo.getGeoFenceId())) {
                    L.d(TAG, locationInfo.getGeoFenceId() + " is already register");
                    listener.onSuccess();
                } else {
                    // Any earlier registration under this id is removed first, and the add goes
                    // ahead whether that removal succeeds or fails.
                    removeGeoFence(locationInfo.getGeoFenceId(), new OnTuyaGeoFenceStatusListener() {
                        @Override
                        public void onSuccess() {
                            invokeAddGeofence(TuyaGeoFenceOperate.this, geofence, locationInfo, listener);
                        }

                        @Override
                        public void onFail(Exception e) {
                            invokeAddGeofence(TuyaGeoFenceOperate.this, geofence, locationInfo, listener);
                        }
                    });
                }
            } else {
                // Without a fine-location grant the call fails at once, before any removal or
                // registration.
                String err = "android.permission.ACCESS_FINE_LOCATION is denied";
                L.d(TAG, err);
                listener.onFail(new Exception(err));
            }
        } catch (Exception e) {
            listener.onFail(e);
        }
    }

    @Override
    public void removeGeoFence(final String fenceId, final OnTuyaGeoFenceStatusListener listener) {
        try {
            if (geofencingClient == null) {
                geofencingClient = LocationServices.getGeofencingClient(context);
            }
            // removeGeofences takes a list of request ids; this list holds only fenceId.
            List<String> ids = new ArrayList();
            ids.add(fenceId);
            geofencingClient.removeGeofences(ids).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    if (listener != null) {
                        listener.onFail(e);
                    }
                    L.d(TAG, fenceId + " geofence remove fail" + e.toString());
                }
            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                    removeLocalFenceId(TuyaGeoFenceOperate.this, fenceId);
                    L.d(TAG, fenceId + " geofence remove success");
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                listener.onFail(e);
            }
        }
    }

    @Override
    public void removeAllGeoFence(final OnTuyaGeoFenceStatusListener listener) {
        try {
            if (geofencingClient == null) {
                geofencingClient = LocationServices.getGeofencingClient(context);
            }
            // getPendingIntent builds the intent if none is cached, with the same component and
            // request code as when adding, so it still matches earlier registrations.
            geofencingClient.removeGeofences(getPendingIntent()).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    if (listener != null) {
                        listener.onFail(e);
                    }
                    L.d(TAG, "geofence remove all fail " + e.toString());
                }
            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                    clearLocalFenceIds(TuyaGeoFenceOperate.this);
                    L.d(TAG, "geofence remove all success");
                }
            });
        } catch (Exception e) {
            listener.onFail(e);
        }
    }

    /**
     * This runs after the asynchronous removal in addGeoFence, so the permission is checked again
     * before addGeofences, which requires it. Here the listener must be non-null.
     */
    private void addGeofenceInternal(final Geofence geofence, final LocationInfo locationInfo, final OnTuyaGeoFenceStatusListener listener) {
        if (geofencingClient == null) {
            geofencingClient = LocationServices.getGeofencingClient(context);
        }
        if (ActivityCompat.checkSelfPermission(TuyaSdk.getApplication(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listener.onFail(new Exception("ACCESS_FINE_LOCATION is false"));
            return;
        }

        // The id joins the local set only after Play services accepts the fence, so
        // getGeoFenceCount counts confirmed registrations; a failure adds nothing locally.
        geofencingClient.addGeofences(buildGeofencingRequest(geofence), getPendingIntent())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        L.d(TAG, locationInfo.getGeoFenceId() + " geofence add success");
                        addLocalFenceId(TuyaGeoFenceOperate.this, locationInfo.getGeoFenceId());
                        if (listener != null)
                            listener.onSuccess();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        L.d(TAG, locationInfo.getGeoFenceId() + " geofence add fail " + e.toString());
                        if (listener != null) {
                            listener.onFail(e);
                        }
                    }
                });
    }

    @Override
    public void addAllGeoFence(List<TuyaGeoFence> list) {
        for (TuyaGeoFence tuyaGeoFence : list) {
            addFenceFromRemote(tuyaGeoFence);
        }
    }


    /**
     * A fence is skipped with no callback if it has no id, if its extraInfo parses to null, or if
     * it lacks a center map or either coordinate. For extraInfo
     * {"center":{"latitude":30.0,"longitude":120.0},"radius":100}, the result is a circle of that
     * radius around that point, as read through ConditionExtraInfoBean.
     */
    private void addFenceFromRemote(final TuyaGeoFence tuyaGeoFence) {
        if (tuyaGeoFence.getFenceId() != null) {
            final LocationInfo locationInfo = new LocationInfo();
            locationInfo.setGeoFenceId(tuyaGeoFence.getFenceId());
            ConditionExtraInfoBean conditionExtraInfoBean = JSON.parseObject(tuyaGeoFence.getExtraInfo(), ConditionExtraInfoBean.class);
            if (conditionExtraInfoBean != null) {
                Map<String, Double> map = conditionExtraInfoBean.getCenter();
                if (map != null) {
                    final Double l_lat = map.get("latitude");
                    final Double l_lng = map.get("longitude");
                    if(l_lat != null && l_lng != null) {
                        locationInfo.setLat(l_lat);
                        locationInfo.setLng(l_lng);
                        locationInfo.setGeoFenceRadius(conditionExtraInfoBean.getRadius());

                        final int transitionType;
                        // Any expr containing "enter" watches for entry; every other expr watches
                        // for exit, even one that does not contain "exit".
                        if (tuyaGeoFence.getExpr().contains("enter")) {
                            transitionType = Geofence.GEOFENCE_TRANSITION_ENTER;
                        } else {
                            transitionType = Geofence.GEOFENCE_TRANSITION_EXIT;
                        }
                        // The result callbacks only pass the id and direction to L.d; nothing
                        // reaches the caller.
                        addGeoFence(transitionType, locationInfo, new OnTuyaGeoFenceStatusListener() {
                            @Override
                            public void onSuccess() {
                                L.d(TAG, locationInfo.getGeoFenceId() + (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER ? " enter" : " exit") + " add GeoFence success");
                            }

                            @Override
                            public void onFail(Exception e) {
                                L.d(TAG, locationInfo.getGeoFenceId() + (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER ? " enter" : " exit") + " add GeoFence Fail");
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public int getGeoFenceCount() {
        return getGeoFenceIds().size();
    }
}
