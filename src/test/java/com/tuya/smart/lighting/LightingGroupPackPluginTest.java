package com.tuya.smart.lighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.interior.api.ITuyaLightingGroupPackPlugin;
import com.tuya.smart.lighting.LightingCloud.Answer;
import com.tuya.smart.lighting.sdk.bean.ComplexDeviceBean;
import com.tuya.smart.lighting.sdk.bean.GroupPackBean;
import com.tuya.smart.lighting.sdk.bean.GroupPackListBean;
import com.tuya.smart.stubs.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** L4: group packs of an area. */
@RunWith(RobolectricTestRunner.class)
public class LightingGroupPackPluginTest {
    private static final long PROJECT = 40;
    private static final long AREA = 41;
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = LightingCloud.start();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    // L4: a pack created with a device runs the whole add chain, lists under its area, and its dp
    // control reaches the cloud.
    @Test
    public void l4GroupPackCreatedListedAndControlled() throws Exception {
        ITuyaLightingGroupPackPlugin packs = PluginManager.service(ITuyaLightingGroupPackPlugin.class);
        ComplexDeviceBean lamp = new ComplexDeviceBean();
        lamp.setDevId("lamp1");
        Answer<Object> created = new Answer<>();
        packs.getGroupPackManager().createPackedGroup(AREA, PROJECT, "Spots", Collections.singletonList(lamp), "light", created);
        assertNull(created.await().errorCode);
        assertEquals("lamp1", created.summary.getUpdateDevicesByCloudResult().getSuccess().get(0).getDevId());

        Answer<GroupPackListBean> listed = new Answer<>();
        packs.getGroupPackManager().getPackedGroupList(AREA, 1, "", listed);
        assertEquals(1, listed.await().result.getTotal());
        GroupPackBean pack = listed.result.getList().get(0);
        assertEquals("Spots", pack.getName());

        Answer<Object> sent = new Answer<>();
        packs.newGroupPackDpsManager(PROJECT, pack).requestBrightPercent(50, sent);
        assertNull(sent.await().errorCode);
        String dps = cloud.getStore().get("cl.group.package", pack.getGroupPackageId()).getString("dps");
        assertTrue(JSON.parseObject(dps).getIntValue("bright_value") > 0);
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
        assertNull(edited.summary);
    }
}
