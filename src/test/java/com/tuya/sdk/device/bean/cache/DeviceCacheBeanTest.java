/*
 * Checks the online state that a device cache view reports for each channel. The test loads a
 * product and two devices into the device plugin's cache, then adds a local gateway entry for one
 * of them through the hardware plugin. It then builds cache views by device id and asserts each
 * channel. The device with a gateway entry and cloud flag false reads online over LAN only; the
 * one with cloud flag true reads online over MQTT only; both read online overall. An id that was
 * never cached reads offline and has no product id.
 */
package com.tuya.sdk.device.bean.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.hardware.bean.HgwBean;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.api.ITuyaHardwarePlugin;
import com.tuya.smart.interior.device.bean.CommunicationEnum;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.interior.enums.ActiveEnum;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.bean.ProductBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** A5: the device cache view's online state per channel. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCacheBeanTest {

    /**
     * Parses a device response from JSON with a fixed product id that matches the product added in
     * the test, the given cloud online flag, and a communication node equal to the id with one
     * mode of type 1. The id is spliced into the JSON text unescaped, so it must not contain a
     * quote.
     */
    private static DeviceRespBean device(String devId, boolean cloudOnline) {
        return JSON.parseObject("{\"devId\":\"" + devId + "\",\"productId\":\"wifi-product\",\"isOnline\":" + cloudOnline
                + ",\"communication\":{\"communicationNode\":\"" + devId + "\",\"communicationModes\":[{\"type\":1}]}}",
                DeviceRespBean.class);
    }

    @Test
    public void a5OnlineStatePerChannelForLanOnlyAndCloudOnlyDevices() {
        // The SDK is initialized first so that the plugin lookups below can be served.
        TuyaSdk.init(RuntimeEnvironment.getApplication(), "key", "secret", "android", "5.0", null);
        ITuyaDevicePlugin devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        devicePlugin.getSyteNoDeviceInstance().addProductList(Collections.singletonList(
                JSON.parseObject("{\"id\":\"wifi-product\",\"capability\":1}", ProductBean.class)));
        devicePlugin.getSyteNoDeviceInstance().addDevList(Arrays.asList(device("lan-only", false), device("cloud-only", true)));
        // This gateway entry, keyed by the same id as the "lan-only" device and marked active, is
        // the only thing that separates that device from "cloud-only", which gets no entry.
        HgwBean hgwBean = new HgwBean();
        hgwBean.gwId = "lan-only";
        hgwBean.ip = "127.0.0.1";
        hgwBean.active = ActiveEnum.ACTIVED.getType();
        PluginManager.service(ITuyaHardwarePlugin.class).getHardwareInstance().addHgw(hgwBean);

        DeviceCacheBean lanOnly = new DeviceCacheBean("lan-only");
        assertTrue(lanOnly.getCommunicationOnline(CommunicationEnum.LAN));
        assertFalse(lanOnly.getCommunicationOnline(CommunicationEnum.MQTT));
        assertTrue(lanOnly.getIsLocalOnline());
        assertTrue(lanOnly.getIsOnline());
        assertTrue(lanOnly.isHasLanCommunication());

        DeviceCacheBean cloudOnly = new DeviceCacheBean("cloud-only");
        assertFalse(cloudOnly.getCommunicationOnline(CommunicationEnum.LAN));
        assertTrue(cloudOnly.getCommunicationOnline(CommunicationEnum.MQTT));
        assertFalse(cloudOnly.getIsLocalOnline());
        assertTrue(cloudOnly.getIsOnline());

        // Two fresh views are built for the unknown id, one per assertion.
        assertFalse(new DeviceCacheBean("not-cached").getIsOnline());
        assertEquals(null, new DeviceCacheBean("not-cached").getProductId());
    }
}
