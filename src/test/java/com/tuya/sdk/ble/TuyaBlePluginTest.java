package com.tuya.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.ProductBean;

import com.tuya.sdk.bluetooth.BeaconManager;
import com.tuya.smart.android.ble.ITuyaBeaconManager;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IResultCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** B4: the beacon manager that the BLE plugin hands out. */
@RunWith(RobolectricTestRunner.class)
public class TuyaBlePluginTest {
    private final List<String> results = new ArrayList<>();
    private final IResultCallback callback = new IResultCallback() {
        @Override
        public void onError(String code, String error) {
            results.add(code + ":" + error);
        }

        @Override
        public void onSuccess() {
            results.add("success");
        }
    };

    @Before
    public void setUp() {
        TuyaSdk.init(RuntimeEnvironment.getApplication(), "key", "secret", "android", "5.0", null);
    }

    /** B4: dps for a beacon the homes don't hold, and for a group they don't hold, are refused. */
    @Test
    public void b4BeaconPublishToUnknownDeviceOrGroupFails() {
        ITuyaBeaconManager beacons = new TuyaBlePlugin().getTuyaBeaconManager();
        assertSame(BeaconManager.getInstance(), beacons);
        beacons.publishDps("no-such-beacon", "{\"1\":true}", callback);
        beacons.publishGroupDps(404L, "{\"1\":true}", callback);
        assertEquals("[error:DeviceBean not found, error:GroupBean not found]", results.toString());
    }

    /** B4: a bool dp published to a beacon goes out as a BLE advertisement named after its mac. */
    @Test
    public void b4BeaconDpsGoOutAsAnAdvertisement() {
        ITuyaDevicePlugin devices = PluginManager.service(ITuyaDevicePlugin.class);
        devices.getSyteNoDeviceInstance().addProductList(Collections.singletonList(JSON.parseObject(
                "{\"id\":\"bp\",\"capability\":1,\"schemaInfo\":{\"schema\":\"[{\\\"id\\\":\\\"1\\\",\\\"code\\\":"
                        + "\\\"switch\\\",\\\"type\\\":\\\"obj\\\",\\\"mode\\\":\\\"rw\\\",\\\"schemaType\\\":\\\"bool\\\"}]\"}}",
                ProductBean.class)));
        devices.getSyteNoDeviceInstance().addDevList(Collections.singletonList(JSON.parseObject(
                "{\"devId\":\"b1\",\"productId\":\"bp\",\"mac\":\"AABBCCDDEEFF\",\"localKey\":\"0123456789abcdef\","
                        + "\"meta\":{\"beaconData\":\"{\\\"pv\\\":\\\"00\\\"}\"}}", DeviceRespBean.class)));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.setName("phone");

        new TuyaBlePlugin().getTuyaBeaconManager().publishDps("b1", "{\"1\":true}", callback);
        shadowOf(Looper.getMainLooper()).idle();

        byte[] mac = {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF};
        assertEquals(new String(Base64.encode(mac, 0), 0, 8), adapter.getName());
        assertEquals("[]", results.toString());
    }

    /** B4's error path: a beacon that never answers a local reset ends in the timeout, after its retry. */
    @Test
    public void b4BeaconThatNeverAnswersTimesOut() {
        ITuyaDevicePlugin devices = PluginManager.service(ITuyaDevicePlugin.class);
        devices.getSyteNoDeviceInstance().addDevList(Collections.singletonList(JSON.parseObject(
                "{\"devId\":\"b2\",\"mac\":\"A1B2C3D4E5F6\",\"localKey\":\"0123456789abcdef\"}", DeviceRespBean.class)));
        DeviceBean beacon = devices.getDataInstance().getDeviceBean("b2");
        BeaconManager.getInstance().resetFactoryLocal(beacon, callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("[]", results.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("[error:receive beacon timeout]", results.toString());
    }
}
