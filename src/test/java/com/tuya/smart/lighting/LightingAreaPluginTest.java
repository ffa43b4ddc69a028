package com.tuya.smart.lighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.home.sdk.bean.SimpleAreaBean;
import com.tuya.smart.interior.api.ILightingPlugin;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.lighting.LightingCloud.Answer;
import com.tuya.smart.lighting.sdk.api.ILightingArea;
import com.tuya.smart.lighting.sdk.api.ILightingAreaPlugin;
import com.tuya.smart.lighting.sdk.api.OnAreaChangeObserver;
import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.lighting.sdk.bean.AreaDeviceSummary;
import com.tuya.smart.lighting.sdk.bean.DeviceTaskResultBean;
import com.tuya.smart.lighting.sdk.enums.ControlModeEnum;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.stubs.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** L2: areas of a lighting project. */
@RunWith(RobolectricTestRunner.class)
public class LightingAreaPluginTest {
    private static final long PROJECT = 20;
    private CloudServer cloud;
    private ILightingAreaPlugin areas;

    @Before
    public void setUp() throws Exception {
        cloud = LightingCloud.start();
        areas = PluginManager.service(ILightingAreaPlugin.class);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private long createArea(String name) throws InterruptedException {
        Answer<SimpleAreaBean> created = new Answer<>();
        areas.getAreaManager().createArea(PROJECT, 0, name, 1, created);
        return created.await().result.getAreaId();
    }

    // L2: a created area reaches observers and the area cache; devices moved into it come back in
    // the task result and its summary; a switch command is sent to its area through the cloud.
    @Test
    public void l2AreaCreatedDevicesMovedInAndDpsSentRemotely() throws Exception {
        final List<String> created = new ArrayList<>();
        areas.getAreaObserverManager().registerAreaChangeObserver(new OnAreaChangeObserver() {
            @Override
            public void onCreateArea(long gid, long parentId, SimpleAreaBean area) {
                created.add(area.getName());
            }

            @Override
            public void onRemoveArea(long gid, long parentId, long removedAreaId) {
            }

            @Override
            public void onAreaInfoChanged(long gid, long areaId, SimpleAreaBean area) {
            }
        });
        long areaId = createArea("Hall");
        assertEquals(Collections.singletonList("Hall"), created);
        assertEquals("Hall", PluginManager.service(ILightingPlugin.class).getAreaDisposeInstance().getCurrentAreaInfo(areaId).getName());

        ILightingArea area = areas.newAreaInstance(PROJECT, areaId);
        Answer<DeviceTaskResultBean> moved = new Answer<>();
        area.requestPutDeviceInArea(Arrays.asList("lamp1", "lamp2"), moved);
        assertEquals(2, moved.await().result.getSuccess().size());
        assertEquals("lamp2", moved.result.getSuccess().get(1).getDevId());
        Answer<List<AreaDeviceSummary>> summary = new Answer<>();
        area.queryDeviceSummary(summary);
        assertEquals(2, summary.await().result.get(0).getCategoryInfos().get(0).getTotalCount());

        Answer<List<AreaBean>> loaded = new Answer<>();
        areas.newAreaInstance(PROJECT, 0).querySubAreaBeanList(false, loaded);
        assertEquals(1, loaded.await().result.size());
        Answer<Object> sent = new Answer<>();
        area.getLightingStandardAreaDpsManagerInstance(ControlModeEnum.REMOTE).requestSwitchStatus(true, sent);
        assertNull(sent.await().errorCode);
        String dps = cloud.getStore().get("cl.area", String.valueOf(areaId)).getString("dps");
        assertTrue(JSON.parseObject(dps).getBooleanValue("switch_led"));
    }

    // L2: moving devices into an area that the cloud doesn't know ends the move with the error;
    // into a known one, the summary lists the moved devices.
    @Test
    public void l2MoveIntoUnknownAreaFailsToTheTransferListener() throws Exception {
        DeviceRespBean cached = new DeviceRespBean();
        cached.setDevId("lamp3");
        ITuyaDevicePlugin devices = PluginManager.service(ITuyaDevicePlugin.class);
        devices.getSyteNoDeviceInstance().addDevList(Collections.singletonList(cached));
        DeviceBean lamp = devices.getDataInstance().getDeviceBean("lamp3");
        Answer<Object> failed = new Answer<>();
        areas.newAreaInstance(PROJECT, 999).putRemoteConnectDevicesInAreaGroup(Collections.singletonList(lamp), failed);
        // A transfer listener hears the message first, then the code.
        assertEquals(CloudServer.NOT_EXISTS, failed.await().errorMessage);
        assertNull(failed.summary);

        Answer<Object> moved = new Answer<>();
        areas.newAreaInstance(PROJECT, createArea("Store")).putRemoteConnectDevicesInAreaGroup(Collections.singletonList(lamp), moved);
        assertEquals("lamp3", moved.await().summary.getUpdateDevicesByCloudResult().getSuccess().get(0).getDevId());
    }
}
