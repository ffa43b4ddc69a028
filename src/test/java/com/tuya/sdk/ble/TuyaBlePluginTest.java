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

import com.tuya.sdk.blescan.ScanLeBean;
import com.tuya.sdk.bluetooth.BeaconManager;
import com.tuya.sdk.bluetooth.XxTeaCipher;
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

    /** B4: a beacon's reply, which names the beacon by its mac, completes the request sent to it. */
    @Test
    public void b4BeaconReplyByMacCompletesTheRequest() {
        ITuyaDevicePlugin devices = PluginManager.service(ITuyaDevicePlugin.class);
        devices.getSyteNoDeviceInstance().addDevList(Collections.singletonList(JSON.parseObject(
                "{\"devId\":\"b3\",\"mac\":\"A1B2C3D4E5F7\",\"localKey\":\"0123456789abcdef\"}", DeviceRespBean.class)));
        BeaconManager.getInstance().resetFactoryLocal(devices.getDataInstance().getDeviceBean("b3"), callback);

        // The reply (cmd 4, first payload byte 5: reset done) as the beacon advertises it.
        byte[] inner = new byte[16];
        inner[4] = 5;
        byte[] man = new byte[27];
        man[0] = 4;
        byte[] mac = {(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF7};
        System.arraycopy(mac, 0, man, 1, 6);
        man[10] = 9;
        System.arraycopy(XxTeaCipher.encrypt(inner, "0123456789abcdef".getBytes()), 0, man, 11, 16);
        ScanLeBean reply = new ScanLeBean();
        reply.scanRecord = new byte[31];
        reply.scanRecord[0] = 30;
        reply.scanRecord[1] = (byte) 0xFF;
        reply.scanRecord[2] = 0x07;
        reply.scanRecord[3] = (byte) 0xD0;
        System.arraycopy(man, 0, reply.scanRecord, 4, 27);
        BeaconManager.getInstance().getTuyaBeaconConnector().onDeviceFounded(reply);
        assertEquals("[success]", results.toString());
    }
}
