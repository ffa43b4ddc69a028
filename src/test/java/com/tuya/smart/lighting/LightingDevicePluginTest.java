package com.tuya.smart.lighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.api.ITuyaLightingDevicePlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.lighting.LightingCloud.Answer;
import com.tuya.smart.stubs.cloud.CloudServer;
import com.tuya.smart.stubs.cloud.HomeDeviceApis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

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
        String uid = UserCloud.newAccount("lamp@example.com", "pw").getUid();
        cloud.getStore().put(HomeDeviceApis.HOME, "3", JSONObject.parseObject("{\"homeId\":3,\"uid\":\"" + uid + "\"}"));
        JSONObject inCloud = new JSONObject();
        inCloud.put("devId", "lamp9");
        inCloud.put("homeId", 3);
        cloud.getStore().put(HomeDeviceApis.DEVICE, "lamp9", inCloud);
        DeviceRespBean cached = new DeviceRespBean();
        cached.setDevId("lamp9");
        PluginManager.service(ITuyaDevicePlugin.class).getSyteNoDeviceInstance().addDevList(Collections.singletonList(cached));

        ITuyaLightingDevicePlugin lighting = PluginManager.service(ITuyaLightingDevicePlugin.class);
        Answer<Object> renamed = new Answer<>();
        lighting.newDeviceInstance("lamp9").renameDevice("Desk", renamed);
        assertNull(renamed.await().errorCode);
        assertEquals("Desk", inCloud.getString("name"));
        assertEquals("Desk", lighting.getDeviceManager().getDeviceBean("lamp9").getName());
    }
}
