package com.tuya.sdk.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tuya.sdk.ble.TuyaBlePlugin;
import com.tuya.sdk.ble.core.packet.PackReceiver;
import com.tuya.sdk.ble.core.packet.TuyaDataPacket;
import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.android.ble.ITuyaBleManager;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.builder.BleConnectBuilder;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.stubs.cloud.CloudStore;
import com.tuya.smart.stubs.cloud.HomeDeviceApis;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * B1: the BLE manager (BleManagerWrapper over TuyaBleManager and its connector manager) with a
 * device on Robolectric's GATT shadow, and its error paths with no device connected.
 */
@RunWith(RobolectricTestRunner.class)
public class BleManagerWrapperTest {
    private static final byte[] KEY4 = TuyaDataPacket.getSecurityKey("012345".getBytes());
    private final BleManagerWrapper manager = new BleManagerWrapper();

    @Before
    public void setUp() {
        TuyaSdk.init(RuntimeEnvironment.getApplication(), "key", "secret", "android", "5.0", null);
    }

    /** B1: dps for a device the homes don't hold are refused. */
    @Test
    public void publishToUnknownDeviceFails() {
        List<String> errors = new ArrayList<>();
        manager.publishDps("no-such-device", "{\"1\":true}", new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                errors.add(code + ":" + error);
            }

            @Override
            public void onSuccess() {
                errors.add("success");
            }
        });
        assertEquals("[error:not found device]", errors.toString());
    }

    /**
     * B1: a BLE device of the home (loaded from the cloud), connected through the plugin's manager:
     * the manager finds it by scanning and opens its link (the device played on Robolectric's
     * shadows); published dps are written as a dps frame; a dp report the device notifies reaches the
     * cloud, the device's cache (getDeviceBean) and the listener of the device's instance
     * (TuyaHomeSdk.newDeviceInstance, as a panel has it, P1), whose dps go over the link too; a
     * toggle of the bool dp is sent as the opposite of the cached value; removed
     * by its device id, the device is sent the unbind command, and its link's write thread ends. A
     * cloud-offline Wi-Fi+BLE device linked the same way has its reports heard too.
     */
    @Test
    public void b1DeviceFoundByScanTakesDpsReportsAndIsRemoved() throws Exception {
        UserCloud cloud = new UserCloud().home("b1@example.com", 8, "{\"product\":{\"bp1\":{\"id\":\"bp1\",\"capability\":1024,"
                + "\"schemaInfo\":{\"schema\":\"[{\\\"id\\\":\\\"1\\\",\\\"code\\\":\\\"switch\\\",\\\"type\\\":\\\"obj\\\",\\\"mode\\\":\\\"rw\\\","
                + "\\\"schemaType\\\":\\\"bool\\\"}]\"}},\"wp1\":{\"id\":\"wp1\",\"capability\":1025,"
                + "\"schemaInfo\":{\"schema\":\"[{\\\"id\\\":\\\"1\\\",\\\"code\\\":\\\"switch\\\",\\\"type\\\":\\\"obj\\\",\\\"mode\\\":\\\"rw\\\","
                + "\\\"schemaType\\\":\\\"bool\\\"}]\"}}},\"device\":{\"ble1\":{\"devId\":\"ble1\",\"productId\":\"bp1\","
                + "\"uuid\":\"tuyab1uuid000001\",\"localKey\":\"0123456789abcdef\",\"dps\":{\"1\":true}},"
                + "\"wb1\":{\"devId\":\"wb1\",\"productId\":\"wp1\",\"uuid\":\"tuyab1uuid000002\",\"localKey\":\"0123456789abcdef\"}}}");
        CloudStore store = cloud.cloud.getStore();

        GattDevice device = new GattDevice("AA:BB:CC:DD:EE:B1");
        ITuyaBleManager manager = new TuyaBlePlugin().getTuyaBleManager();
        Set<Thread> writers = writeThreads();
        PackReceiver receiver = link(manager, device, "ble1", "tuyab1uuid000001");
        Set<Thread> linkWriters = writeThreads();
        linkWriters.removeAll(writers);

        List<String> results = Collections.synchronizedList(new ArrayList<>());
        IDevListener listener = new IDevListener() {
            @Override
            public void onDpUpdate(String devId, String dps) {
                results.add(devId + dps);
            }

            @Override
            public void onRemoved(String devId) {
            }

            @Override
            public void onStatusChanged(String devId, boolean online) {
            }

            @Override
            public void onNetworkStatusChanged(String devId, boolean status) {
            }

            @Override
            public void onDevInfoUpdate(String devId) {
            }
        };
        ITuyaDevice lamp = TuyaHomeSdk.newDeviceInstance("ble1"); // as a panel of the device has it
        lamp.registerDevListener(listener);
        manager.publishDps("ble1", "{\"1\":true}", callback(results, "published"));
        Ret dps = device.nextFrame(receiver);
        assertEquals(2, dps.code);
        assertArrayEquals(new byte[]{1, 1, 1, 1}, dps.data);
        GattDevice.await(() -> !results.isEmpty());

        device.notify(KEY4, 4, 0x8001, new byte[]{1, 1, 1, 0});
        assertEquals(0x8001, device.nextFrame(receiver).code); // the report's ack
        assertEquals("[published, ble1{\"1\":false}]", results.toString());
        assertEquals(false, TuyaHomeSdk.getDataInstance().getDeviceBean("ble1").getDps().get("1"));
        GattDevice.await(() -> store.find(HomeDeviceApis.DEVICE, "ble1").getJSONObject("dps").containsValue(false));
        assertEquals("{\"1\":false}", store.find(HomeDeviceApis.DEVICE, "ble1").getString("dps"));
        manager.publishDps("ble1", "{\"1\":\"toggle\"}", callback(results, "toggled"));
        assertArrayEquals(new byte[]{1, 1, 1, 1}, device.nextFrame(receiver).data);
        GattDevice.await(() -> results.size() == 3);
        assertEquals("toggled", results.get(2));
        lamp.publishDps("{\"1\":true}", callback(results, "lamp published"));
        assertArrayEquals(new byte[]{1, 1, 1, 1}, device.nextFrame(receiver).data);
        GattDevice.await(() -> results.size() == 4);
        assertEquals("lamp published", results.get(3));

        manager.removeDeviceLocal("ble1", callback(results, "removed"));
        assertEquals(5, device.nextFrame(receiver).code);
        GattDevice.await(() -> results.size() == 5);
        assertEquals("removed", results.get(4));
        lamp.onDestroy();

        GattDevice heaterLink = new GattDevice("AA:BB:CC:DD:EE:B2");
        PackReceiver heaterReceiver = link(manager, heaterLink, "wb1", "tuyab1uuid000002");
        ITuyaDevice heater = TuyaHomeSdk.newDeviceInstance("wb1");
        heater.registerDevListener(listener);
        heaterLink.notify(KEY4, 4, 0x8001, new byte[]{1, 1, 1, 1});
        assertEquals(0x8001, heaterLink.nextFrame(heaterReceiver).code);
        GattDevice.await(() -> results.size() == 6);
        assertEquals("wb1{\"1\":true}", results.get(5));
        heater.onDestroy();
        cloud.cloud.stop();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the removed link is destroyed
        assertFalse(linkWriters.isEmpty());
        for (Thread writer : linkWriters) {
            writer.join(1000);
            assertFalse(writer.isAlive());
        }
    }

    /** The live threads that write frames to links. */
    private static Set<Thread> writeThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("write_worker") && thread.isAlive()) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /**
     * The device of the given id, found by the manager's scan, links (protocol 2.0, bound); its
     * keys: 4 from the login key (the local key's first six characters), 5 from the login key and
     * the srand the device sends in its device info. Returns the reader of the frames written to it.
     */
    private static PackReceiver link(ITuyaBleManager manager, GattDevice device, String devId, String uuid) {
        manager.connectBleDevice(Collections.singletonList(new BleConnectBuilder().setDevId(devId)
                .setLevel(BleConnectBuilder.Level.NORMAL).setDirectConnect(true)));
        shadowOf(Looper.getMainLooper()).idle();
        device.advertise(GattDevice.advertV2(uuid, "bp1bp1bp", true));
        device.accept();

        byte[] key5 = TuyaDataPacket.getSecurityKey("012345\u0001\u0002\u0003\u0004\u0005\u0006".getBytes());
        PackReceiver receiver = new PackReceiver(flag -> flag == 4 ? KEY4 : key5);
        assertEquals(0, device.nextFrame(receiver).code);
        byte[] info = new byte[46]; // device info: protocol 2.0, bound, srand
        info[2] = 2;
        info[5] = 1;
        System.arraycopy(new byte[]{1, 2, 3, 4, 5, 6}, 0, info, 6, 6);
        device.notify(KEY4, 4, 0, info);
        assertEquals(1, device.nextFrame(receiver).code);
        device.notify(KEY4, 4, 1, new byte[]{0});
        assertEquals(3, device.nextFrame(receiver).code);
        return receiver;
    }

    private static IResultCallback callback(List<String> results, String success) {
        return new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                results.add(code + ":" + error);
            }

            @Override
            public void onSuccess() {
                results.add(success);
            }
        };
    }

    /** B1: an advertisement whose manufacturer data (id 2000) is too short to parse is filtered out. */
    @Test
    public void scanFilterPassesOverShortManufacturerData() {
        assertNull(manager.scanFilter(new byte[]{4, (byte) 0xFF, (byte) 0xD0, 0x07, 0}, "AA:BB:CC:DD:EE:01", "TyBl"));
    }

    /** B1: a device with no link is not locally online and has no data channel. */
    @Test
    public void unconnectedDeviceIsOfflineAndHasNoChannel() {
        assertFalse(manager.isBleLocalOnline("dev1"));

        List<String> failures = new ArrayList<>();
        manager.postDataChannel("dev1", "start", new DataChannelListener() {
            @Override
            public void onSuccess(String data) {
                failures.add("success");
            }

            @Override
            public void onFail(int code, String msg) {
                failures.add(code + ":" + msg);
            }
        });
        assertEquals("[256:ERROR_DC_INIT]", failures.toString());
    }
}
