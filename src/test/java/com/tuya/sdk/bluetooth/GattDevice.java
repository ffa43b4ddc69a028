package com.tuya.sdk.bluetooth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.tuya.sdk.ble.core.packet.PackReceiver;
import com.tuya.sdk.ble.core.packet.Packer;
import com.tuya.sdk.ble.core.packet.TuyaDataPacket;
import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.sdk.ble.core.utils.SecurityUtil;
import com.tuya.sdk.user.UserCloud;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Test help: a BLE device played on Robolectric's Bluetooth shadows. It advertises to the LE scans
 * that run, accepts the link the app opens with the v2 service (notify 2B10, write 2B11), and reads
 * the v2 frames the app writes and notifies its own, with the project's packet classes.
 */
public class GattDevice {
    public static final UUID SERVICE = UUID.fromString("00001910-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("00002b10-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("00002b11-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public BluetoothGatt gatt;
    private final UUID service;
    private final UUID write;
    private final BluetoothGattCharacteristic notify;
    private final List<byte[]> written = Collections.synchronizedList(new ArrayList<>());
    private int read;
    private int links;
    private int sn;

    public GattDevice(String mac) {
        this(mac, SERVICE, NOTIFY, WRITE);
    }

    /** A device that offers the given service, with its notify and write characteristics. */
    public GattDevice(String mac, UUID service, UUID notify, UUID write) {
        BluetoothAdapter.getDefaultAdapter().enable();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        this.service = service;
        this.write = write;
        this.notify = new BluetoothGattCharacteristic(notify, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    }

    /**
     * A v2 advertisement (protocol 2) of a device of the given uuid (16 characters) and product id
     * (8), bound or not: the uuid encrypted with the product id's key.
     */
    public static byte[] advertV2(String uuid, String productId, boolean bound) {
        byte[] key = TuyaDataPacket.getSecurityKey(productId.getBytes());
        ByteBuffer record = ByteBuffer.allocate(34);
        record.put(new byte[]{3, 2, 0x01, (byte) 0xA2, 29, (byte) 0xFF, 0x59, 0x02, (byte) (bound ? 0x80 : 0), 2});
        record.put(productId.getBytes());
        record.put(SecurityUtil.encrypt(key, key, uuid.getBytes()));
        return record.array();
    }

    /** The device's advertisement, as each LE scan that runs hears it. */
    public void advertise(byte[] record) {
        shadowOf(Looper.getMainLooper()).idle();
        for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()
                .getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(1, new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next link the app opens and accepts it. */
    public void accept() {
        UserCloud.await(() -> shadowOf(device).getBluetoothGatts().size() > links);
        gatt = shadowOf(device).getBluetoothGatts().get(links++);
        BluetoothGattService service = new BluetoothGattService(this.service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(write, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                if (written.isEmpty() || written.get(written.size() - 1) != value) {
                    written.add(value);
                }
                return super.setValue(value);
            }
        });
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        gatt.connect();
    }

    /** The next frame the app writes to the device, read with the project's receiver. */
    public Ret nextFrame(PackReceiver receiver) {
        Ret[] ret = {null};
        await(() -> {
            while (ret[0] == null && read < written.size()) {
                ret[0] = receiver.parseDataReceived(written.get(read++));
            }
            return ret[0] != null;
        });
        return ret[0];
    }

    /**
     * Runs the main looper 10 ms of its clock at a time (the cloud and the write thread working
     * meanwhile) until the condition holds.
     */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The device notifies a frame of the given code, encrypted with the key of the flag, in 20-byte parts. */
    public void notify(byte[] key, int flag, int code, byte[] data) {
        byte[] frame = TuyaDataPacket.packetData(key, flag, null,
                TuyaDataPacket.commandGenerate(++sn, 0, code, data, data.length));
        for (byte[] part : Packer.packet(2, frame, frame.length)) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, part);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
