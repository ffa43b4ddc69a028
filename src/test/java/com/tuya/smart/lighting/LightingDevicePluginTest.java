/*
 * Tests the lighting device plugin under Robolectric against a stub cloud that is started fresh
 * before each test and stopped after it. The rename test seeds a home and the local device cache,
 * renames through a device instance, and checks the cloud store and the lighting device manager.
 * The two refresh tests pass areas to the DeviceQuery singleton and poll the local device cache
 * until each gateway appears, one of them while the shared executor is held busy. Both refresh
 * tests reset that singleton in a finally block so later tests start clean.
 */
package com.tuya.smart.lighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;

import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.lighting_sdk.DeviceQuery;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.api.ITuyaLightingDevicePlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.lighting.LightingCloud.Answer;
import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.stubs.cloud.CloudServer;
import com.tuya.smart.stubs.cloud.HomeDeviceApis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** L3: lighting devices. */
@RunWith(RobolectricTestRunner.class)
public class LightingDevicePluginTest {
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = LightingCloud.start();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    // L3: a lighting device renamed through its instance is renamed in the cloud and in what the
    // lighting device manager gives.
    @Test
    public void l3DeviceRenamedInTheCloudAndTheDeviceManager() throws Exception {
        UserCloud.putHome(cloud.getStore(), UserCloud.newAccount("lamp@example.com", "pw").getUid(), 3, "{\"device\":{\"lamp9\":{\"devId\":\"lamp9\"}}}");
        DeviceRespBean cached = new DeviceRespBean();
        cached.setDevId("lamp9");
        // The device is put in the local cache first, so the device manager has a bean that the
        // rename can update.
        PluginManager.service(ITuyaDevicePlugin.class).getSyteNoDeviceInstance().addDevList(Collections.singletonList(cached));

        ITuyaLightingDevicePlugin lighting = PluginManager.service(ITuyaLightingDevicePlugin.class);
        Answer<Object> renamed = new Answer<>();
        lighting.newDeviceInstance("lamp9").renameDevice("Desk", renamed);
        // A null error code on the awaited answer means the rename call succeeded.
        assertNull(renamed.await().errorCode);
        assertEquals("Desk", cloud.getStore().find(HomeDeviceApis.DEVICE, "lamp9").getString("name"));
        assertEquals("Desk", lighting.getDeviceManager().getDeviceBean("lamp9").getName());
    }

    /** An area whose type-1 group has the gateway as its master device. */
    private static List<AreaBean> areasWithGateway(String gwId) {
        // The JSON keys are spelled as the AreaBean mapping reads them, so the single area holds
        // one type-1 group whose master device is the given gateway.
        return Collections.singletonList(JSON.parseObject("{\"areaId\":1,\"areaGoups\":[{\"type\":1,\"masterDevId\":\"" + gwId + "\"}]}", AreaBean.class));
    }

    private static void awaitCached(String devId) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, about five seconds, and idles the main
        // looper each round so that work posted to the main thread runs under Robolectric.
        for (int i = 0; i < 500 && PluginManager.service(ITuyaDevicePlugin.class).getSyteNoDeviceInstance().getDev(devId) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Passing devId as the message names the gateway that never reached the cache.
        assertNotNull(devId, PluginManager.service(ITuyaDevicePlugin.class).getSyteNoDeviceInstance().getDev(devId));
    }

    // L3: a refresh of the areas queries the gateways of their groups that the phone doesn't hold,
    // also when the pool is full.
    @Test
    public void l3GatewayQueryRunsWhenThePoolIsFull() throws Exception {
        UserCloud.putHome(cloud.getStore(), UserCloud.newAccount("gw@example.com", "pw").getUid(), 8, "{\"device\":{\"gw8\":{\"devId\":\"gw8\"}}}");
        CountDownLatch busy = new CountDownLatch(1);
        try {
            for (int i = 0; i < 8 + 128; i++) {
                // Each task blocks on the latch, so the executor stays occupied while refresh is
                // called.
                TuyaExecutor.getInstance().excutorDiscardPolicy(() -> {
                    try {
                        busy.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });
            }
            DeviceQuery.getInstance().refresh(areasWithGateway("gw8"));
            // Releasing the latch only after refresh has been called means the gateway query was
            // submitted while the executor was busy.
            busy.countDown();
            awaitCached("gw8");
        } finally {
            // Counting down again releases the blocked tasks if refresh or the wait throws; on a
            // latch already at zero it does nothing.
            busy.countDown();
            DeviceQuery.getInstance().reset();
        }
    }

    // L3: each refresh of the areas, once the last one's queries have come back, queries the
    // gateways that it names.
    @Test
    public void l3EachRefreshQueriesItsGateways() throws Exception {
        UserCloud.putHome(cloud.getStore(), UserCloud.newAccount("gws@example.com", "pw").getUid(), 8,
                "{\"device\":{\"gw1\":{\"devId\":\"gw1\"},\"gw2\":{\"devId\":\"gw2\"},\"gw3\":{\"devId\":\"gw3\"}}}");
        try {
            for (String gwId : new String[]{"gw1", "gw2", "gw3"}) {
                // Each refresh starts only after the previous gateway has appeared in the cache,
                // so every round checks that a new refresh still queries its own gateway.
                DeviceQuery.getInstance().refresh(areasWithGateway(gwId));
                awaitCached(gwId);
            }
        } finally {
            DeviceQuery.getInstance().reset();
        }
    }
}
