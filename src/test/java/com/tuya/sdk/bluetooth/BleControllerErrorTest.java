package com.tuya.sdk.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.tuya.sdk.ble.core.packet.Packer;
import com.tuya.sdk.ble.core.packet.SecurityFlag;
import com.tuya.sdk.ble.core.packet.TuyaDataPacket;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Error paths of the 003 BLE controllers (AbstractBleController and BleControllerV1) under B1-B3:
 * a device that never answers, and frames whose check fails.
 */
@RunWith(RobolectricTestRunner.class)
public class BleControllerErrorTest {
    private static final String MAC = "AA:BB:CC:DD:EE:08";
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        TuyaSdk.init(RuntimeEnvironment.getApplication(), "key", "secret", "android", "5.0", null);
        ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
    }

    /** B1/B3: a device that never answers the connect ends in the config time-out (device code 106). */
    @Test
    public void silentDeviceEndsInConfigTimeout() {
        BleControllerV1 controller = new BleControllerV1();
        // Configure, register a listener, then connect (BleChannel.disconnect2).
        controller.configureChannel(false, false, MAC, 100, "key", "", "uuid8", "pid", "lamp",
                false, false, null);
        controller.addStateListener(listener);
        controller.disconnect2();
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertEquals("[CONNECTING]", events.toString());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("[CONNECTING, error 106, CONNECT_BREAK]", events.toString());
    }

    /** B3: the Wi-Fi gateway channel (101) reports to a state listener once added, not once removed. */
    @Test
    public void wifiGatewayChannelStateListenerAddAndRemove() {
        WifiV1Controller controller = new WifiV1Controller();
        // No Wi-Fi parameters: each connect fails at once.
        controller.configureChannel(false, false, MAC, 101, "key", "", "uuid8", "pid", "gateway",
                false, false, null);
        controller.addStateListener(listener);
        controller.disconnect2();
        assertEquals("[error -1]", events.toString());

        controller.removeStateListener(listener);
        controller.disconnect2();
        assertEquals("[error -1]", events.toString());
    }

    /** B1: a BLE controller reports nothing to a state listener that was removed. */
    @Test
    public void removedStateListenerHearsNothing() {
        BleControllerV1 controller = new BleControllerV1();
        controller.configureChannel(false, false, MAC, 100, "key", "", "uuid8", "pid", "lamp",
                false, false, null);
        controller.addStateListener(listener);
        controller.removeStateListener(listener);
        controller.disconnect2();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("[]", events.toString());
    }

    /** B3: a Wi-Fi and BLE channel (301) whose command can't be sent is released, and its write worker ends. */
    @Test
    public void releasedWifiBleChannelEndsItsWriteWorker() throws Exception {
        WifiV2Controller controller = new WifiV2Controller();
        controller.startActivator(false, false, MAC, 301, "key", "dev8", "uuid8", "pid", "gateway",
                true, false, null);
        controller.queryInfo(new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                events.add("error " + code);
            }

            @Override
            public void onSuccess() {
                events.add("success");
            }
        });
        // The write worker fails the unconnected write; its result comes back on the main looper.
        for (int i = 0; i < 50 && events.isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        controller.mRequestThread.join(5000);
        assertEquals("[error error]", events.toString());
        assertFalse(controller.mRequestThread.isAlive());
    }

    /** B1: ControllerV2 drops a notified unbind reply whose CRC is wrong, and acts on an intact one. */
    @Test
    public void controllerV2RefusesFrameFailingItsCrc() {
        ControllerV2 controller = new ControllerV2();
        controller.configureChannel(false, false, MAC, 200, "login", "dev8", "uuid8", "pid", "lamp",
                true, false, null);
        controller.addStateListener(listener);
        byte[] key = PacketCodec.md5OrRandom("login".getBytes());
        // code 5 (unbind reply), status 0
        byte[] plain = TuyaDataPacket.commandGenerate(1, 0, 5, new byte[]{0}, 1);
        byte[] broken = plain.clone();
        broken[broken.length - 1] ^= 1;

        notifyV2(controller, TuyaDataPacket.packetData(key, SecurityFlag.FLAG_4_KEY4, null, broken));
        ShadowLooper.idleMainLooper();
        assertEquals("[]", events.toString());

        notifyV2(controller, TuyaDataPacket.packetData(key, SecurityFlag.FLAG_4_KEY4, null, plain));
        ShadowLooper.idleMainLooper();
        assertEquals("[error " + ErrorCode.toDeviceCode(112) + ", CONNECT_BREAK]", events.toString());
    }

    private static void notifyV2(ControllerV2 controller, byte[] frame) {
        for (byte[] part : Packer.packet(3, frame, frame.length)) {
            controller.onFrameReceived(BleUuids.SERVICE_1910, BleUuids.CHAR_2B10, part);
        }
    }

    private final DeviceCallback listener = new DeviceCallback() {
        @Override
        public void onDeviceUpdate(String devId, DeviceBean deviceBean) {
            events.add("success");
        }

        @Override
        public void onReportResult(String devId, String id, String flag, boolean force, String err, String msg, Object res) {
            events.add("error " + err);
        }

        @Override
        public void onStatusChange(String devId, String id, String flag, boolean isOnline) {
        }

        @Override
        public void onMessage(String devId, String data) {
            events.add(data);
        }
    };

    /** B1 data channel: a transfer whose whole-data CRC does not match is refused (264). */
    @Test
    public void dataChannelRefusesTransferFailingItsCrc() {
        BleControllerV1 controller = new BleControllerV1();
        controller.dataChannel.setUuid(MAC, "dev8");
        controller.addDataChannelListener(new DataChannelListener() {
            @Override
            public void onSuccess(String data) {
                events.add("success " + data);
            }

            @Override
            public void onFail(int code, String msg) {
                events.add(code + " " + msg);
            }
        });
        notify(controller, 1, 0, 0, 0, 0);
        notify(controller, 4, 'a', 'b', 'c');
        notify(controller, 5);
        // 07: total length 3 is right, the CRC32 (0) is not that of "abc"
        notify(controller, 7, 0, 0, 0, 3, 0, 0, 0, 0);
        assertEquals("264 ERROR_DATA_CHECK", events.get(0));
    }

    private static void notify(BleControllerV1 controller, int... values) {
        byte[] frame = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
        }
        controller.onFrameReceived(BleUuids.SERVICE_1920, BleUuids.CHAR_2B24, frame);
    }
}
