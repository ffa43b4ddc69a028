package com.tuya.sdk.ble.core.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.ble.TuyaBlePlugin;
import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.packet.PackReceiver;
import com.tuya.sdk.bluetooth.ByteCodec;
import com.tuya.sdk.bluetooth.GattDevice;
import com.tuya.smart.android.ble.ITuyaBleOperator;
import com.tuya.smart.android.ble.api.ScanType;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.stubs.cloud.BleCloudApis;
import com.tuya.smart.stubs.cloud.CloudServer;
import com.tuya.smart.stubs.cloud.HomeDeviceApis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * B5: a scanned device that says it is bound is reset when the cloud holds no device of its uuid.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetDeviceManagerTest {
    private static final String MAC = "AA:BB:CC:DD:EE:02";
    private CloudServer cloud;
    private GattDevice device;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        TuyaSdk.init(RuntimeEnvironment.getApplication(), "key", "secret", "android", "5.0", cloud);
        device = new GattDevice(MAC);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static BLEScanDevBean scanned(String uuid) {
        BLEScanDevBean bean = new BLEScanDevBean("dev", MAC, -50, new byte[0]);
        // The last byte comes from the uuid's hash, so each uuid here gives its own byte.
        bean.setBLEDevBeanInfo(true, 2, "pid", new byte[]{1, 2, (byte) uuid.hashCode()}, uuid, 100, 100);
        return bean;
    }

    private static List<Boolean> check(BLEScanDevBean bean) {
        List<Boolean> answers = new ArrayList<>();
        ResetDeviceManager.INSTANCE.checkDeviceForReset(bean, answers::add);
        // The answer can arrive on another thread, so the check waits until one is recorded.
        GattDevice.await(() -> !answers.isEmpty());
        return answers;
    }

    /**
     * B5: a v2 device (protocol 2) that a scan of the BLE operator sees as bound, unbound in the
     * cloud: it is connected and sent the unbind command (20), encrypted with the auth key the cloud
     * gives for its uuid.
     */
    @Test
    public void b5UnboundV2DeviceSeenByScanIsReset() {
        // Thirty-two hex digits, which hexToBytes turns into 16 bytes for the receiver below.
        String authKey = "0fabf4db4fc9e28984e52b5d08b5f9df";
        JSONObject keys = new JSONObject();
        keys.put("encryptedAuthKey", authKey);
        // Keys are stored by uuid, the one the advertisement below carries.
        cloud.getStore().put(BleCloudApis.KEYS, "tuyab5uuid000001", keys);
        ITuyaBleOperator operator = new TuyaBlePlugin().getTuyaBleOperator();
        operator.startLeScan(10000, ScanType.SINGLE, found -> { });
        // Sent between start and stop, so only this scan's sighting can start the reset.
        device.advertise(GattDevice.advertV2("tuyab5uuid000001", "pb5pb5pb", true));
        operator.stopLeScan();
        device.accept();

        // The receiver gets the auth key for every flag. Afterwards the semaphore's one permit
        // must be free again, since INSTANCE is shared across tests.
        assertEquals(20, device.nextFrame(new PackReceiver(flag -> ByteCodec.hexToBytes(authKey))).code);
        // the reset task ends and lets the next one run
        GattDevice.await(() -> ResetDeviceManager.INSTANCE.mSemaphore.availablePermits() == 1);
    }

    /** B5 for a v1 device: the plain reset command. */
    @Test
    public void unboundV1DeviceIsReset() {
        // false means the cloud has no device of this uuid, so the reset goes ahead.
        assertEquals(false, check(scanned("uuid-reset")).get(0));
        device.accept();
        GattDevice.await(() -> shadowOf(device.gatt).getLatestWrittenBytes() != null);
        assertArrayEquals(new byte[]{0, 0, 0x63}, shadowOf(device.gatt).getLatestWrittenBytes());
        GattDevice.await(() -> ResetDeviceManager.INSTANCE.mSemaphore.availablePermits() == 1);
    }

    /** B5's other branch: bound in the cloud, so the device is left alone. */
    @Test
    public void boundDeviceIsLeftAlone() throws Exception {
        JSONObject bound = new JSONObject();
        bound.put("uuid", "uuid-bound");
        // Stored by device id, with the uuid the scan reports.
        cloud.getStore().put(HomeDeviceApis.DEVICE, "dev-bound", bound);

        assertEquals(true, check(scanned("uuid-bound")).get(0));
        // A fixed wait, since the absence of a connection cannot be awaited; 300 ms gives a
        // connect time to show.
        Thread.sleep(300);
        assertTrue(shadowOf(device.device).getBluetoothGatts().isEmpty());
    }
}
