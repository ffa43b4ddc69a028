/*
 * Drives a BluetoothClient against a Robolectric shadow device. setUp connects to one address,
 * gives the shadow GATT a service with a notify and a write characteristic, and completes the link
 * with gatt.connect(). Every callback appends to the shared codes list in call order, so each test
 * checks the whole response sequence as one string. Device traffic is simulated by encrypting and
 * splitting a packet with TuyaDataPacket and Packer and pushing each part into the client's GATT
 * callback, where a PackReceiver reassembles it; a link drop is simulated the same way with a
 * connection-state change.
 */
package com.tuya.sdk.blelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.tuya.sdk.ble.core.packet.PackReceiver;
import com.tuya.sdk.ble.core.packet.Packer;
import com.tuya.sdk.ble.core.packet.SecurityFlag;
import com.tuya.sdk.ble.core.packet.TuyaDataPacket;
import com.tuya.sdk.ble.core.packet.bean.DpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.sdk.blelib.connect.options.BleConnectOptions;
import com.tuya.sdk.blelib.connect.response.BleConnectResponse;
import com.tuya.sdk.blelib.connect.response.BleNotifyResponse;
import com.tuya.sdk.blelib.model.BleGattProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * B1 underneath the manager: the BLE client's GATT write reaches the device, and frames the device
 * notifies come back and read as a dp report.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothClientTest {
    private static final String MAC = "AA:BB:CC:DD:EE:03";
    /**
     * 16-bit values 1910, 2B10 and 2B11 in the Bluetooth base UUID form: the client writes to
     * WRITE, and the test injects device frames on NOTIFY.
     */
    private static final UUID SERVICE = UUID.fromString("00001910-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("00002b10-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("00002b11-0000-1000-8000-00805f9b34fb");
    /**
     * The same 16 bytes encrypt the injected frames and are handed back by the PackReceiver for
     * any security flag.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    private BluetoothClient client;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    private final List<Integer> codes = new ArrayList<>();

    @Before
    public void setUp() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        client = new BluetoothClient(RuntimeEnvironment.getApplication());
        client.connect(MAC, new BleConnectOptions.Builder().build(), new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile profile) {
                codes.add(code);
            }
        });

        // client.connect must already have opened a GATT on the shadow device, otherwise get(0) on
        // the empty list throws.
        gatt = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // Lets the shadow accept the client enabling notifications on this characteristic, which
        // the notify call in the first test needs.
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // the device accepts the connection
        gatt.connect();
    }

    /** B1: connected, a write reaches the device and a notified dp report is read back. */
    @Test
    public void writeReachesDeviceAndNotifiedReportComesBack() {
        // The connect response came back with 0 during setUp.
        assertEquals("[0]", codes.toString());
        assertEquals(2, client.getConnectStatus(MAC));

        client.write(MAC, SERVICE, WRITE, new byte[]{1, 2, 3}, codes::add);
        PackReceiver receiver = new PackReceiver(flag -> KEY);
        List<Ret> reports = new ArrayList<>();
        client.notify(MAC, SERVICE, NOTIFY, new BleNotifyResponse() {
            @Override
            public void onResponse(int code) {
                codes.add(code);
            }

            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                // parseDataReceived returns null until the last part of a packet arrives, so only
                // complete reports are kept.
                Ret ret = receiver.parseDataReceived(value);
                if (ret != null) {
                    reports.add(ret);
                }
            }
        });
        // Runs the queued write and notify responses; with setUp's connect code the list becomes
        // three zeros.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[0, 0, 0]", codes.toString());
        assertArrayEquals(new byte[]{1, 2, 3}, shadowOf(gatt).getLatestWrittenBytes());

        byte[] dps = {1, 1, 1, 1};
        byte[] frame = TuyaDataPacket.packetData(KEY, SecurityFlag.FLAG_4_KEY4, null,
                TuyaDataPacket.commandGenerate(5, 0, 0x8001, dps, dps.length));
        // Version-3 parts, each delivered as if the device had notified it on the NOTIFY
        // characteristic.
        for (byte[] part : Packer.packet(3, frame, frame.length)) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, part);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, reports.size());
        assertTrue(reports.get(0).reps instanceof DpsReportRep);
        // dps {1, 1, 1, 1} reads as id 1, type 1, length 1, value 1, the same layout as the two-dp
        // sample in BleFrameTest.
        assertEquals(1, ((DpsReportRep) reports.get(0).reps).bleDpResponseBean.getDpList().get(0).getId());
    }

    /** The link drops: pending writes fail and the status listeners hear it. */
    @Test
    public void droppedLinkFailsWritesAndIsReported() {
        List<Integer> statuses = new ArrayList<>();
        client.registerConnectStatusListener(MAC, (mac, status) -> statuses.add(status));
        client.write(MAC, SERVICE, WRITE, new byte[]{9}, codes::add);
        // The last argument is the new state; 0 is BluetoothProfile.STATE_DISCONNECTED.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // 0 is setUp's connect and -1 is the write queued above, which fails when the link drops.
        assertEquals("[0, -1]", codes.toString());
        assertEquals("[" + BluetoothClient.STATUS_DISCONNECTED + "]", statuses.toString());
        assertEquals(0, client.getConnectStatus(MAC));
    }
}
