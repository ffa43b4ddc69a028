package com.tuya.sdk.ble.core.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.stubs.cloud.CloudServer;
import com.tuya.smart.stubs.cloud.HomeDeviceApis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * B5: a scanned device that says it is bound is reset when the cloud holds no device of its uuid.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetDeviceManagerTest {
    private static final String MAC = "AA:BB:CC:DD:EE:02";
    private CloudServer cloud;
    private BluetoothDevice device;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        TuyaSdk.init(RuntimeEnvironment.getApplication(), "key", "secret", "android", "5.0", cloud);
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        device = adapter.getRemoteDevice(MAC);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static BLEScanDevBean scanned(String uuid) {
        BLEScanDevBean bean = new BLEScanDevBean("dev", MAC, -50, new byte[0]);
        bean.setBLEDevBeanInfo(true, 2, "pid", new byte[]{1, 2, (byte) uuid.hashCode()}, uuid, 100, 100);
        return bean;
    }

    private static List<Boolean> check(BLEScanDevBean bean) throws InterruptedException {
        List<Boolean> answers = new ArrayList<>();
        ResetDeviceManager.INSTANCE.checkDeviceForReset(bean, answers::add);
        long deadline = System.currentTimeMillis() + 10000;
        while (answers.isEmpty()) {
            if (System.currentTimeMillis() > deadline) {
                fail("no answer from the cloud");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers;
    }

    private BluetoothGatt awaitGatt() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(device).getBluetoothGatts().isEmpty()) {
            if (System.currentTimeMillis() > deadline) {
                fail("the device was not connected");
            }
            Thread.sleep(10);
        }
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    /** B5: unbound in the cloud, so the device is connected and sent the reset command. */
    @Test
    public void unboundDeviceIsReset() throws Exception {
        assertEquals(false, check(scanned("uuid-reset")).get(0));

        BluetoothGatt gatt = awaitGatt();
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("00001910-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                UUID.fromString(ResetDeviceManager.CHARACTER_NOTIFY), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(ResetDeviceManager.CHARACTER_WRITE),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        // the device accepts the connection
        gatt.connect();
        for (int i = 0; i < 10 && shadowGatt.getLatestWrittenBytes() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }

        assertArrayEquals(new byte[]{0, 0, 0x63}, shadowGatt.getLatestWrittenBytes());
    }

    /** B5's other branch: bound in the cloud, so the device is left alone. */
    @Test
    public void boundDeviceIsLeftAlone() throws Exception {
        JSONObject bound = new JSONObject();
        bound.put("uuid", "uuid-bound");
        cloud.getStore().put(HomeDeviceApis.DEVICE, "dev-bound", bound);

        assertEquals(true, check(scanned("uuid-bound")).get(0));
        Thread.sleep(300);
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
    }
}
