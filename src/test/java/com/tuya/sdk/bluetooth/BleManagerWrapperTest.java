package com.tuya.sdk.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.TuyaBlePlugin;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.sdk.ble.core.packet.PackReceiver;
import com.tuya.sdk.ble.core.packet.Packer;
import com.tuya.sdk.ble.core.packet.TuyaDataPacket;
import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.sdk.ble.core.response.OnBleNotifyListener;
import com.tuya.sdk.ble.core.utils.DataKV;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.ble.ITuyaBleManager;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.builder.BleConnectBuilder;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.ProductBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * B1: the BLE manager (BleManagerWrapper over TuyaBleManager and its connector manager) with a
 * device on Robolectric's GATT shadow, and its error paths with no device connected.
 */
@RunWith(RobolectricTestRunner.class)
public class BleManagerWrapperTest {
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
     * B1: a BLE device of the home, connected through the plugin's manager (the device played on
     * Robolectric's GATT shadow): published dps are written as a dps frame, and a dp report the
     * device notifies comes back to the manager's dp listener.
     */
    @Test
    public void b1PublishedDpsReachGattAndNotifiedReportComesBack() throws Exception {
        ITuyaDevicePlugin devices = PluginManager.service(ITuyaDevicePlugin.class);
        devices.getSyteNoDeviceInstance().addProductList(Collections.singletonList(JSON.parseObject(
                "{\"id\":\"bp1\",\"capability\":1024,\"schemaInfo\":{\"schema\":\"[{\\\"id\\\":\\\"1\\\","
                        + "\\\"code\\\":\\\"switch\\\",\\\"type\\\":\\\"obj\\\",\\\"mode\\\":\\\"rw\\\","
                        + "\\\"schemaType\\\":\\\"bool\\\"}]\"}}", ProductBean.class)));
        devices.getSyteNoDeviceInstance().addDevList(Collections.singletonList(JSON.parseObject(
                "{\"devId\":\"ble1\",\"productId\":\"bp1\",\"uuid\":\"uuid-b1\",\"localKey\":\"0123456789abcdef\"}",
                DeviceRespBean.class)));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        // the device's kind and address, as an earlier scan left them
        DataKV.INSTANCE.saveV("uuid-b1", "200#AA:BB:CC:DD:EE:B1");
        ITuyaBleManager manager = new TuyaBlePlugin().getTuyaBleManager();
        manager.connectBleDevice(Collections.singletonList(new BleConnectBuilder().setDevId("ble1")
                .setLevel(BleConnectBuilder.Level.NORMAL).setDirectConnect(true)));
        shadowOf(Looper.getMainLooper()).idle();

        gatt = shadowOf(adapter.getRemoteDevice("AA:BB:CC:DD:EE:B1")).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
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

        // the device's keys: 4 from the login key (the local key's first six characters), 5 from
        // the login key and the srand the device sends in its device info
        byte[] srand = {1, 2, 3, 4, 5, 6};
        byte[] key4 = TuyaDataPacket.getSecurityKey("012345".getBytes());
        byte[] key5 = TuyaDataPacket.getSecurityKey("012345\u0001\u0002\u0003\u0004\u0005\u0006".getBytes());
        PackReceiver receiver = new PackReceiver(flag -> flag == 4 ? key4 : key5);
        assertEquals(0, nextFrame(receiver).code);
        byte[] info = new byte[46]; // device info: protocol 2.0, bound, srand
        info[2] = 2;
        info[5] = 1;
        System.arraycopy(srand, 0, info, 6, 6);
        notify(notify, key4, 0, info);
        assertEquals(1, nextFrame(receiver).code);
        notify(notify, key4, 1, new byte[]{0});
        assertEquals(3, nextFrame(receiver).code);

        List<String> results = Collections.synchronizedList(new ArrayList<>());
        TuyaBleManager.INSTANCE.registerOnBLENotifyListener("uuid-b1", new OnBleNotifyListener() {
            @Override
            public void onNotifyDpStatus(String dps) {
                results.add(dps);
            }

            @Override
            public void onCmdAckSucc() {
            }
        });
        manager.publishDps("ble1", "{\"1\":true}", new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                results.add(code + ":" + error);
            }

            @Override
            public void onSuccess() {
                results.add("published");
            }
        });
        Ret dps = nextFrame(receiver);
        assertEquals(2, dps.code);
        assertArrayEquals(new byte[]{1, 1, 1, 1}, dps.data);
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }

        notify(notify, key4, 0x8001, new byte[]{1, 1, 1, 0});
        assertEquals("[published, {\"1\":false}]", results.toString());
    }

    private static final UUID SERVICE = UUID.fromString("00001910-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("00002b10-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("00002b11-0000-1000-8000-00805f9b34fb");
    private final List<byte[]> written = Collections.synchronizedList(new ArrayList<>());
    private BluetoothGatt gatt;
    private int read;

    /** The next frame the app writes to the device, read with the project's receiver. */
    private Ret nextFrame(PackReceiver receiver) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (read < written.size()) {
                Ret ret = receiver.parseDataReceived(written.get(read++));
                if (ret != null) {
                    return ret;
                }
            } else {
                Thread.sleep(5);
            }
        }
        throw new AssertionError("no frame written");
    }

    /** The device notifies a frame of the given code, in 20-byte parts. */
    private void notify(BluetoothGattCharacteristic notify, byte[] key, int code, byte[] data) {
        byte[] frame = TuyaDataPacket.packetData(key, 4, null, TuyaDataPacket.commandGenerate(1, 0, code, data, data.length));
        for (byte[] part : Packer.packet(2, frame, frame.length)) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, part);
        }
        shadowOf(Looper.getMainLooper()).idle();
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
