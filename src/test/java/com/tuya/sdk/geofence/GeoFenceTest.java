/*
 * Drives geofencing end to end against a local cloud. A fence stored in the cloud is fetched
 * through the geofence plugin, added through the operate plugin, and then shows up as a fence
 * registered with the Play services geofencing client. A transition fired on that client while a
 * user is logged in lands as one report in the cloud. After logout, the same transition removes
 * the fence instead, from both the client and the operate count. Each test builds its own
 * UserCloud, and the cloud is stopped after every test.
 */
package com.tuya.sdk.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.interior.api.ITuyaGeoFenceOperatePlugin;
import com.tuya.smart.interior.api.ITuyaGeoFencePlugin;
import com.tuya.smart.sdk.api.ITuyaGeoFenceOperate;
import com.tuya.smart.sdk.api.OnTuyaGeoFencesListener;
import com.tuya.smart.sdk.bean.TuyaGeoFence;
import com.tuya.smart.stubs.cloud.GeoFenceCloudApis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * G1: fences from the cloud registered with Play services (its stand-in); transitions that the
 * receiver gets are reported while a user is logged in, and remove the fence when none is.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoFenceTest {
    private UserCloud env;

    @Before
    public void setUp() throws Exception {
        env = new UserCloud();
        // Registering fences with the Play services geofencing client requires the fine location
        // permission, so it is granted before any fence is added.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        env.cloud.stop();
    }

    @Test
    public void g1FencesAddedTransitionsReportedOrFenceRemoved() throws Exception {
        env.register("fay@example.com", "pw");
        JSONObject fence = new JSONObject();
        fence.put("fenceId", "f1");
        fence.put("expr", "$fence == \"enter\"");
        // extraInfo is JSON text held inside a string field, giving the center and a radius of
        // 100.
        fence.put("extraInfo", "{\"center\":{\"latitude\":30.28,\"longitude\":120.15},\"radius\":100}");
        env.cloud.getStore().put(GeoFenceCloudApis.FENCES, "f1", fence);

        final List<TuyaGeoFence> fetched = new ArrayList<>();
        // Only success is recorded; an error leaves fetched empty, so the wait below is never
        // satisfied.
        PluginManager.service(ITuyaGeoFencePlugin.class).getGeoFenceInstance().batchRegisterGeoFenceFromRemote(new OnTuyaGeoFencesListener() {
            @Override
            public void onSuccess(List<TuyaGeoFence> geoFences) {
                fetched.addAll(geoFences);
            }

            @Override
            public void onError(String error) {
            }
        });
        UserCloud.await(() -> !fetched.isEmpty());
        ITuyaGeoFenceOperate operate = PluginManager.service(ITuyaGeoFenceOperatePlugin.class).getGeoFenceOperateInstance();
        operate.addAllGeoFence(fetched);
        GeofencingClient playServices = LocationServices.getGeofencingClient(RuntimeEnvironment.getApplication());
        // The fence count is waited for rather than read at once.
        UserCloud.await(() -> operate.getGeoFenceCount() == 1);
        assertEquals("f1", playServices.getGeofences().get(0).getRequestId());

        playServices.onTransition("f1", Geofence.GEOFENCE_TRANSITION_ENTER);
        // The enter transition becomes one cloud report whose action is the string "enter".
        UserCloud.await(() -> env.cloud.getStore().list(GeoFenceCloudApis.REPORTS).size() == 1);
        assertEquals("enter", env.cloud.getStore().list(GeoFenceCloudApis.REPORTS).get(0).getString("action"));

        env.logout();
        // The same transition after logout must add no report, so the report count stays at 1
        // below.
        playServices.onTransition("f1", Geofence.GEOFENCE_TRANSITION_ENTER);
        UserCloud.await(() -> playServices.getGeofences().isEmpty());
        assertEquals(0, operate.getGeoFenceCount());
        assertEquals(1, env.cloud.getStore().list(GeoFenceCloudApis.REPORTS).size());
    }
}
