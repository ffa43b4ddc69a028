package com.tuya.sdk.bluemesh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import com.tuya.sdk.bluemesh.mesh.TuyaBlueMeshConnect;
import com.tuya.sdk.bluemesh.mesh.TuyaBlueMeshLocalMonitorManager;
import com.tuya.sdk.bluetooth.AesCipher;
import com.tuya.sdk.bluetooth.MeshUtils;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.device.TuyaDeviceDataManager;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshActivatorListener;
import com.tuya.smart.android.blemesh.bean.MeshClientStatusEnum;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.builder.TuyaBlueMeshActivatorBuilder;
import com.tuya.smart.interior.api.ITuyaBlueMeshPlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.bluemesh.IMeshDevListener;
import com.tuya.smart.sdk.bean.BlueMeshBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Classic (non-SIG) mesh. M5 (and M1, local group control): the plugin's client connects to a node of the mesh (found by the
 * mesh name it advertises, logged in with name and password); a status the node notifies comes
 * back as dps of the sub-device. M2: activation of found devices through the plugin's config.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicMeshTest {

    private static final String MAC = "DC:23:4D:00:00:05";
    private static final UUID SERVICE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1910");
    private static final UUID PAIR = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1914");
    private static final UUID NOTIFY = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1911");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final UUID COMMAND = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");

    private BluetoothAdapter adapter;
    private BluetoothGattCharacteristic commandChar;

    @Before
    public void setUp() {
        System.setProperty("tuya.mesh.uuid.service", SERVICE.toString());
        System.setProperty("tuya.mesh.uuid.pair", PAIR.toString());
        System.setProperty("tuya.mesh.uuid.notify", NOTIFY.toString());
        System.setProperty("tuya.mesh.uuid.command", COMMAND.toString());
        System.setProperty("tuya.mesh.opcode.BLE_GATT_OP_PAIR_ENC_REQ", "0c");
        System.setProperty("tuya.mesh.opcode.BLE_GATT_OP_PAIR_ENC_FAIL", "0e");
        System.setProperty("tuya.mesh.parse.action", "0211");
        TuyaSdk.init(RuntimeEnvironment.getApplication(), "key", "secret", "android", "5.0", null);
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        for (String name : new String[]{"uuid.service", "uuid.pair", "uuid.notify", "uuid.command",
                "opcode.BLE_GATT_OP_PAIR_ENC_REQ", "opcode.BLE_GATT_OP_PAIR_ENC_FAIL", "parse.action"}) {
            System.clearProperty("tuya.mesh." + name);
        }
    }

    private static BlueMeshBean mesh() {
        BlueMeshBean mesh = new BlueMeshBean();
        mesh.meshId = "m1";
        mesh.name = "out_of_mesh";
        mesh.password = "123";
        return mesh;
    }

    private static byte[] pad16(String value) {
        return Arrays.copyOf(value.getBytes(), 16);
    }

    @Test
    public void m5_statusNotifiedByTheNodeComesBackAsDps() throws Exception {
        DeviceRespBean device = new DeviceRespBean();
        device.setDevId("d5");
        device.setMeshId("m1");
        device.setNodeId("05");
        TuyaDeviceDataManager.getInstance().addDevList(Collections.singletonList(device));

        BluetoothDevice node = adapter.getRemoteDevice(MAC);
        byte[] advertisement = new byte[]{12, 0x09, 'o', 'u', 't', '_', 'o', 'f', '_', 'm', 'e', 's', 'h'};
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(node, ScanRecord.parseFromBytes(advertisement), -50, 0));
        PluginManager.service(ITuyaBlueMeshPlugin.class).getTuyaBlueMeshClient().startClient(mesh(), 5000);
        idle();

        BluetoothGatt gatt = shadowOf(node).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic pair = new BluetoothGattCharacteristic(PAIR,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        commandChar = new BluetoothGattCharacteristic(COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(pair);
        service.addCharacteristic(commandChar);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(node).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();

        // Robolectric's GATT answers the login read with the pair characteristic's value (the
        // request just written): the node's nonce is then the phone's, and the proof checks out.
        byte[] request = pair.getValue();
        assertEquals(0x0c, request[0]);
        byte[] phoneNonce = Arrays.copyOfRange(request, 1, 9);
        byte[] nodeNonce = phoneNonce;
        byte[] loginKey = new byte[16];
        for (int i = 0; i < 16; i++) {
            loginKey[i] = (byte) (pad16("out_of_mesh")[i] ^ pad16("123")[i]);
        }
        assertEquals(MeshClientStatusEnum.CONNECT_SUCCESS, TuyaBlueMeshConnect.getInstance().getStatus());

        final List<String> reported = new ArrayList<>();
        TuyaBlueMeshLocalMonitorManager.getInstance("m1").registerMeshDevListener(new IMeshDevListener() {
            @Override
            public void onDpUpdate(String nodeId, String dps, boolean isFromLocal) {
                reported.add(nodeId + " " + dps + " " + isFromLocal);
            }

            @Override
            public void onStatusChanged(List<String> online, List<String> offline, String gwId) {
            }

            @Override
            public void onNetworkStatusChanged(String meshId, boolean status) {
            }

            @Override
            public void onRawDataUpdate(byte[] bytes) {
            }

            @Override
            public void onDevInfoUpdate(String devId) {
            }

            @Override
            public void onRemoved(String devId) {
            }
        });

        // Node 05 reports dp 121 (on) and dp 122 (300): status opcode EB, vendor 0211.
        byte[] sessionKey = new byte[16];
        byte[] plain = Arrays.copyOf(phoneNonce, 16);
        System.arraycopy(nodeNonce, 0, plain, 8, 8);
        byte[] key = AesCipher.aesEncrypt(loginKey, plain);
        for (int i = 0; i < 16; i++) {
            sessionKey[i] = key[15 - i];
        }
        byte[] status = {0x01, 0x00, 0x00, 0x05, 0x00, 0, 0, (byte) 0xEB, 0x02, 0x11,
                121, 1, 1, 1, 0, 122, 2, 2, 0x01, 0x2C};
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, encrypt(sessionKey, status));
        idle();

        assertEquals("[05 {\"121\":true,\"122\":300} true]", reported.toString());
        assertEquals(true, TuyaDeviceDataManager.getInstance().getDps("d5").get("121"));
        assertEquals(300, TuyaDeviceDataManager.getInstance().getDps("d5").get("122"));

        // M1: dps sent to a local group of the mesh go to the node as an encrypted command.
        final String[] result = new String[1];
        PluginManager.service(ITuyaBlueMeshPlugin.class).newBlueMeshDeviceInstance("m1").localMulticastDps("8001", "0211",
                "{\"121\":true}", new IResultCallback() {
                    @Override
                    public void onError(String code, String error) {
                        result[0] = code;
                    }

                    @Override
                    public void onSuccess() {
                        result[0] = "ok";
                    }
                });
        idle();
        assertEquals("ok", result[0]);
        byte[] command = commandChar.getValue().clone();
        int seq = (command[0] & 0xFF) | (command[1] & 0xFF) << 8 | (command[2] & 0xFF) << 16;
        byte[] counter = new byte[16];
        System.arraycopy(MeshUtils.buildNonceFromMac(MAC, seq), 0, counter, 1, 8);
        byte[] stream = AesCipher.aesEncryptSafe(sessionKey, counter);
        for (int i = 0; i < 15; i++) {
            command[i + 5] ^= stream[i];
        }
        assertEquals("01 80 d2 00 00 79 01 01 01 00", hex(Arrays.copyOfRange(command, 5, 15)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(out.length() == 0 ? "" : " ").append(String.format("%02x", b));
        }
        return out.toString();
    }

    /** M2 error path: the found device never accepts the link; its activation ends in its error. */
    @Test
    public void m2_deviceThatDoesNotAnswerEndsItsActivationInItsError() {
        SearchDeviceBean found = new SearchDeviceBean();
        found.setMacAdress("DC:23:4D:00:00:06");
        final List<String> events = new ArrayList<>();
        PluginManager.service(ITuyaBlueMeshPlugin.class).getTuyaBlueMeshConfig().newActivator(new TuyaBlueMeshActivatorBuilder()
                .setBlueMeshBean(mesh())
                .setMeshOriginName("out_of_mesh")
                .setMeshOriginPassword("123")
                .setSearchDeviceBeans(new ArrayList<>(Collections.singletonList(found)))
                .setTuyaBlueMeshActivatorListener(new ITuyaBlueMeshActivatorListener() {
                    @Override
                    public void onSuccess(String mac, DeviceBean deviceBean) {
                        events.add("success " + mac);
                    }

                    @Override
                    public void onError(String mac, String errorCode, String errorMsg) {
                        events.add("error " + mac + " " + errorCode);
                    }

                    @Override
                    public void onStepMessage(SearchDeviceBean searchDeviceBean, String step) {
                    }

                    @Override
                    public void onFinish() {
                        events.add("finish");
                    }
                })).startActivator();
        for (int i = 0; i < 30 && !events.contains("finish"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        }
        assertEquals("[error DC:23:4D:00:00:06 20019, finish]", events.toString());
    }

    /** The node's side of a notification: a 2-byte check over bytes 7-19, which are then ciphered. */
    private static byte[] encrypt(byte[] sessionKey, byte[] data) {
        byte[] nonce = MeshUtils.prefixFromMac(MAC);
        System.arraycopy(data, 0, nonce, 3, 5);
        byte[] counter = new byte[16];
        System.arraycopy(nonce, 0, counter, 0, 8);
        counter[8] = 0x0d;
        byte[] block = AesCipher.aesEncryptSafe(sessionKey, counter);
        for (int i = 0; i < 13; i++) {
            block[i] ^= data[i + 7];
        }
        block = AesCipher.aesEncryptSafe(sessionKey, block);
        byte[] out = data.clone();
        out[5] = block[0];
        out[6] = block[1];
        counter = new byte[16];
        System.arraycopy(nonce, 0, counter, 1, 8);
        byte[] stream = AesCipher.aesEncryptSafe(sessionKey, counter);
        for (int i = 0; i < 13; i++) {
            out[i + 7] ^= stream[i];
        }
        return out;
    }

    private static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
