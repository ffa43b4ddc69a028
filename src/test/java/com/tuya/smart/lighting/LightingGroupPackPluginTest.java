package com.tuya.smart.lighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.home.sdk.bean.SimpleAreaBean;
import com.tuya.smart.interior.api.ITuyaLightingGroupPackPlugin;
import com.tuya.smart.lighting.LightingCloud.Answer;
import com.tuya.smart.lighting.sdk.api.ILightingAreaPlugin;
import com.tuya.smart.lighting.sdk.bean.ComplexDeviceBean;
import com.tuya.smart.lighting.sdk.bean.DeviceTaskResultBean;
import com.tuya.smart.lighting.sdk.bean.GroupDeviceListRespBean;
import com.tuya.smart.lighting.sdk.bean.GroupPackBean;
import com.tuya.smart.lighting.sdk.bean.GroupPackListBean;
import com.tuya.smart.stubs.cloud.CloudServer;
import com.tuya.smart.stubs.cloud.HomeDeviceApis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** L4: group packs of an area. */
@RunWith(RobolectricTestRunner.class)
public class LightingGroupPackPluginTest {
    /**
     * Every area, pack and dps call uses this one project id, so the records they create can be
     * found by each other.
     */
    private static final long PROJECT = 40;
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = LightingCloud.start();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    // L4: a pack created with a device of an area runs the whole add chain, lists under its area,
    // lists its device and the area's other device as one that may join, and its dp control
    // reaches the cloud; a pack can't be made in an area that the cloud doesn't know, nor can one
    // that it doesn't know be controlled.
    @Test
    public void l4GroupPackCreatedListedAndControlled() throws Exception {
        Answer<SimpleAreaBean> shop = new Answer<>();
        PluginManager.service(ILightingAreaPlugin.class).getAreaManager().createArea(PROJECT, 0, "Shop", 1, shop);
        // The area id comes from the cloud's answer; the pack calls that follow are scoped to it.
        long area = shop.await().result.getAreaId();
        for (String devId : new String[]{"lamp1", "lamp2"}) {
            // Each lamp is stored as a bare device record keyed by its devId, so the area move
            // below has devices to place.
            cloud.getStore().put(HomeDeviceApis.DEVICE, devId, JSON.parseObject("{\"devId\":\"" + devId + "\"}"));
        }
        Answer<DeviceTaskResultBean> moved = new Answer<>();
        PluginManager.service(ILightingAreaPlugin.class).newAreaInstance(PROJECT, area).requestPutDeviceInArea(Arrays.asList("lamp1", "lamp2"), moved);
        // The move must finish before any pack is made, since the pack and its joinable list are
        // built from the area's devices.
        moved.await();

        ITuyaLightingGroupPackPlugin packs = PluginManager.service(ITuyaLightingGroupPackPlugin.class);
        ComplexDeviceBean lamp = new ComplexDeviceBean();
        lamp.setDevId("lamp1");
        Answer<Object> refused = new Answer<>();
        // The cloud never created area 999, so the create chain ends in onError with NOT_EXISTS.
        packs.getGroupPackManager().createPackedGroup(999, PROJECT, "Spots", Collections.singletonList(lamp), "light", refused);
        assertEquals(CloudServer.NOT_EXISTS, refused.await().errorCode);
        Answer<Object> created = new Answer<>();
        packs.getGroupPackManager().createPackedGroup(area, PROJECT, "Spots", Collections.singletonList(lamp), "light", created);
        // errorCode stays null unless onError ran, so null here means the chain ended through
        // handleResult.
        assertNull(created.await().errorCode);
        // The transfer summary lists lamp1 among the devices that the cloud updated.
        assertEquals("lamp1", created.summary.getUpdateDevicesByCloudResult().getSuccess().get(0).getDevId());

        Answer<GroupPackListBean> listed = new Answer<>();
        packs.getGroupPackManager().getPackedGroupList(area, 1, "", listed);
        // Page 1 with an empty second argument yields a total of 1, matching the single pack
        // created.
        assertEquals(1, listed.await().result.getTotal());
        GroupPackBean pack = listed.result.getList().get(0);
        assertEquals("Spots", pack.getName());
        Answer<GroupDeviceListRespBean> in = new Answer<>();
        packs.newGroupPackInstance(PROJECT, pack.getGroupPackageId()).getDevicesInGroupPack(20, "", in);
        assertEquals("lamp1", in.await().result.getDevices().get(0).getDevId());
        Answer<GroupDeviceListRespBean> joinable = new Answer<>();
        // lamp1 is already in the pack, so lamp2 is the only other device of the area and the list
        // has exactly one entry.
        packs.newGroupPackInstance(PROJECT, pack.getGroupPackageId()).getAvailableDevices2JoinGroupPack(area, "light", 20, "", joinable);
        assertEquals(1, joinable.await().result.getDevices().size());
        assertEquals("lamp2", joinable.result.getDevices().get(0).getDevId());

        Answer<Object> sent = new Answer<>();
        packs.newGroupPackDpsManager(PROJECT, pack).requestBrightPercent(50, sent);
        assertNull(sent.await().errorCode);
        // The pack's stored record in "cl.group.package" holds the dps that the manager sent; the
        // test checks only that bright_value is positive, not how 50 percent was scaled.
        String dps = cloud.getStore().get("cl.group.package", pack.getGroupPackageId()).getString("dps");
        assertTrue(JSON.parseObject(dps).getIntValue("bright_value") > 0);
        GroupPackBean unknown = new GroupPackBean();
        unknown.setGroupPackageId("404");
        Answer<Object> lost = new Answer<>();
        // Pack id "404" was never created, so the dps request is answered with NOT_EXISTS.
        packs.newGroupPackDpsManager(PROJECT, unknown).requestBrightPercent(50, lost);
        assertEquals(CloudServer.NOT_EXISTS, lost.await().errorCode);
    }

    // L4: the edit chain of a pack that the cloud doesn't know stops at its first step with the
    // cloud's error and gives no summary.
    @Test
    public void l4EditOfUnknownPackEndsTheChainWithTheError() throws Exception {
        ComplexDeviceBean lamp = new ComplexDeviceBean();
        lamp.setDevId("lamp2");
        Answer<Object> edited = new Answer<>();
        PluginManager.service(ITuyaLightingGroupPackPlugin.class).newGroupPackInstance(PROJECT, "404")
                .editPackedGroup(Collections.singletonList(lamp), null, edited);
        assertEquals(CloudServer.NOT_EXISTS, edited.await().errorCode);
        // The chain stopped at its first step: onError marked the answer done and handleResult
        // never ran, so no summary was set.
        assertNull(edited.summary);
    }
}
