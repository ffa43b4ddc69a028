package com.tuya.sdk.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.tuya.sdk.bluetooth.AdvertiseService;
import com.tuya.sdk.bluetooth.BeaconManager;
import com.tuya.sdk.bluetooth.ByteUtil2;
import com.tuya.sdk.bluetooth.GattDevice;
import com.tuya.sdk.bluetooth.XxTeaCipher;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.android.ble.ITuyaBeaconManager;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.interior.event.DeviceDpsUpdateEventModel;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.stubs.cloud.CloudStore;
import com.tuya.smart.stubs.cloud.HomeDeviceApis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** B4: the beacon manager that the BLE plugin hands out, with beacons of a home of the cloud. */
@RunWith(RobolectricTestRunner.class)
public class TuyaBlePluginTest {
    private static final String KEY = "0123456789abcdef";
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());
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
    private final ITuyaBeaconManager beacons = new TuyaBlePlugin().getTuyaBeaconManager();
    /** What plays the beacons' advertisements. */
    private GattDevice air;
    private UserCloud cloud;

    @Before
    public void setUp() {
        TuyaSdk.init(RuntimeEnvironment.getApplication(), "key", "secret", "android", "5.0", null);
        air = new GattDevice("11:22:33:44:55:66");
    }

    @After
    public void tearDown() {
        // the beacons' scans end, so that the next test's requests start them again
        BeaconManager.getInstance().getTuyaBeaconConnector().stop();
        BeaconManager.getInstance().pingConnector.stop();
        shadowOf(Looper.getMainLooper()).idle();
        if (cloud != null) {
            cloud.cloud.stop();
        }
    }

    /**
     * A logged-in user's home 9 in the cloud, loaded: a beacon of the given id and mac (protocol
     * "00", two-way) with a bool dp 1, and group 33 (local id 0a) that holds it.
     */
    private CloudStore beaconHome(String devId, String mac) throws Exception {
        cloud = new UserCloud().home(devId + "@example.com", 9, "{\"product\":{\"bp\":{\"id\":\"bp\",\"capability\":65536,"
                + "\"schemaInfo\":{\"schema\":\"[{\\\"id\\\":\\\"1\\\",\\\"code\\\":\\\"switch\\\",\\\"type\\\":\\\"obj\\\",\\\"mode\\\":\\\"rw\\\","
                + "\\\"schemaType\\\":\\\"bool\\\"}]\"}}},\"device\":{\"" + devId + "\":{\"devId\":\"" + devId + "\",\"productId\":\"bp\","
                + "\"mac\":\"" + mac + "\",\"localKey\":\"" + KEY + "\",\"meta\":{\"beaconData\":\"{\\\"pv\\\":\\\"00\\\",\\\"flag\\\":\\\"00\\\"}\"}}},"
                + "\"group\":{\"33\":{\"id\":33,\"name\":\"Hall\",\"localId\":\"0a\",\"groupKey\":\"fedcba9876543210\",\"devIds\":[\"" + devId + "\"]}}}");
        return cloud.cloud.getStore();
    }

    /** The beacon of the given mac advertises a message: its command, sn and 10-byte payload. */
    private void beaconAdvertises(String mac, int cmd, int sn, int... payload) {
        byte[] inner = new byte[16];
        for (int i = 0; i < payload.length; i++) {
            inner[4 + i] = (byte) payload[i];
        }
        byte[] record = new byte[31];
        record[0] = 30;
        record[1] = (byte) 0xFF;
        record[2] = 0x07;
        record[3] = (byte) 0xD0;
        record[4] = (byte) cmd;
        System.arraycopy(ByteUtil2.hexToBytes(mac), 0, record, 5, 6);
        record[14] = (byte) sn;
        System.arraycopy(XxTeaCipher.encrypt(inner, KEY.getBytes()), 0, record, 15, 16);
        air.advertise(record);
    }

    /** The first eight characters of the advertised name: the Base64 of the addressed mac. */
    private static String advertisedFor(String mac) {
        return new String(Base64.encode(ByteUtil2.hexToBytes(mac), 0), 0, 8);
    }

    /** The name the beacons' advertiser advertises under (on the adapter it was made with). */
    private static String advertisedName() {
        return AdvertiseService.getInstance().controller.adapter.getName();
    }

    /** B4: dps for a beacon the homes don't hold, and for a group they don't hold, are refused. */
    @Test
    public void b4BeaconPublishToUnknownDeviceOrGroupFails() {
        assertSame(BeaconManager.getInstance(), beacons);
        beacons.publishDps("no-such-beacon", "{\"1\":true}", callback);
        beacons.publishGroupDps(404L, "{\"1\":true}", callback);
        assertEquals("[error:DeviceBean not found, error:GroupBean not found]", results.toString());
    }

    /** Hears the dps updates that the event bus tells of. */
    public static class DpsEvents {
        public final List<String> heard = Collections.synchronizedList(new ArrayList<>());

        public void onEvent(DeviceDpsUpdateEventModel event) {
            heard.add(event.devId + event.dps);
        }
    }

    /**
     * B4: a bool dp published to a beacon goes out as a BLE advertisement for its mac; the beacon's
     * dp report, heard by the scan among other advertisements, reaches the device and the cloud,
     * and the event bus tells of both. A toggle of the dp goes out as the opposite of the reported
     * value.
     */
    @Test
    public void b4BeaconReportHeardThroughScanReachesDeviceAndCloud() throws Exception {
        CloudStore store = beaconHome("b4r", "A1B2C3D4E5A1");
        DpsEvents events = new DpsEvents();
        TuyaSdk.getEventBus().register(events);
        beacons.publishDps("b4r", "{\"1\":true}", callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(advertisedFor("A1B2C3D4E5A1"), advertisedName());

        air.advertise(new byte[]{2, 1, 6, 5, 9, 'T', 'y', 'B', 'l'});
        beaconAdvertises("A1B2C3D4E5A1", 6, 9, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0);
        GattDevice.await(() -> store.find(HomeDeviceApis.DEVICE, "b4r").containsKey("dps"));
        assertEquals("{\"1\":false}", store.find(HomeDeviceApis.DEVICE, "b4r").getString("dps"));
        assertEquals(false, TuyaHomeSdk.getDataInstance().getDeviceBean("b4r").getDps().get("1"));
        assertEquals("[]", results.toString());
        TuyaSdk.getEventBus().unregister(events);
        assertEquals("[b4r{\"1\":true}, b4r{\"1\":false}]", events.heard.toString());

        beacons.publishDps("b4r", "{\"1\":\"toggle\"}", callback);
        assertArrayEquals(new byte[]{1, 1, 1, 1}, queuedDp());
    }

    /** The dp (id, type, length, value) that the next advertisement to go out carries, under the beacons' key. */
    private static byte[] queuedDp() {
        byte[] frame = AdvertiseService.getInstance().dataQueue.peek();
        return Arrays.copyOfRange(XxTeaCipher.decrypt(Arrays.copyOfRange(frame, 12, 28), KEY.getBytes()), 5, 9);
    }

    /** B4: a group's dps go out as an advertisement for the group's mac, under the group's key. */
    @Test
    public void b4GroupDpsGoOutForTheGroup() throws Exception {
        beaconHome("b4g", "A1B2C3D4E5A2");
        beacons.publishGroupDps(33, "{\"1\":true}", callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(advertisedFor("FFFFFFFFFF0a"), advertisedName());
        assertEquals("[]", results.toString());
    }

    /**
     * B4: dismissing a group advertises the group's delete for the group's mac, after the beacon's
     * own dps went out for its mac.
     */
    @Test
    public void b4GroupDismissGoesOutForTheGroup() throws Exception {
        beaconHome("b4d", "A1B2C3D4E5A5");
        beacons.publishDps("b4d", "{\"1\":true}", callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(advertisedFor("A1B2C3D4E5A5"), advertisedName());
        beacons.dismissGroup(33);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(advertisedFor("FFFFFFFFFF0a"), advertisedName());
    }

    /** B4's error path: a beacon that never answers a local reset ends in the timeout, after its retry. */
    @Test
    public void b4BeaconThatNeverAnswersTimesOut() throws Exception {
        beaconHome("b4t", "A1B2C3D4E5A3");
        BeaconManager.getInstance().resetFactoryLocal(TuyaHomeSdk.getDataInstance().getDeviceBean("b4t"), callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("[]", results.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("[error:receive beacon timeout]", results.toString());
    }

    /**
     * B4: a beacon's replies, which name it by its mac, reach what was sent to it: its reset reply
     * completes the reset, and its answer to a ping brings it back online after it missed one.
     */
    @Test
    public void b4BeaconRepliesByMacReachTheirRequests() throws Exception {
        beaconHome("b4m", "A1B2C3D4E5A4");
        BeaconManager.getInstance().resetFactoryLocal(TuyaHomeSdk.getDataInstance().getDeviceBean("b4m"), callback);
        beaconAdvertises("A1B2C3D4E5A4", 4, 9, 5);
        assertEquals("[success]", results.toString());

        beacons.queryDevicesStatus(Collections.singletonList("b4m"), callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertFalse(beacons.isBeaconLocalOnline("b4m"));
        beacons.queryDevicesStatus(Collections.singletonList("b4m"), callback);
        shadowOf(Looper.getMainLooper()).idle();
        beaconAdvertises("A1B2C3D4E5A4", 4, 10, 2);
        assertTrue(beacons.isBeaconLocalOnline("b4m"));
    }
}
