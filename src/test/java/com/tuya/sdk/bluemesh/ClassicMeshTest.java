/*
 * Drives the classic mesh client, its group commands, Wi-Fi detail sending and device activation
 * against Robolectric's shadowed Bluetooth stack. setUp passes the simulated node's UUIDs, login
 * opcodes and vendor action to the mesh code through system properties and turns the shadow
 * adapter on, and tearDown clears the same keys. The main scenario plays the node itself: a pair
 * characteristic subclass answers the login write, encrypt builds the node's notifications, and
 * command reads back what the client wrote. Both encrypt and command use one session key made from
 * the login key and the two nonces. The other scenarios follow error paths where no link exists or
 * a device never answers.
 */
package com.tuya.sdk.bluemesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import com.tuya.sdk.bluetooth.AesCipher;
import com.tuya.sdk.bluetooth.MeshCallbacks;
import com.tuya.sdk.bluetooth.MeshUtils;
import com.tuya.sdk.bluetooth.WifiInfoActionBuilder;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.device.TuyaDeviceDataManager;
import com.tuya.sdk.sigmesh.MeshHome;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshActivatorListener;
import com.tuya.smart.android.blemesh.bean.MeshClientStatusEnum;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.builder.TuyaBlueMeshActivatorBuilder;
import com.tuya.smart.interior.api.ITuyaBlueMeshPlugin;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IResultCallback;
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
 * Classic (non-SIG) mesh: the plugin's client connects to a node of the mesh (found by the mesh
 * name it advertises, logged in with name and password, the node answering with its own nonce
 * and proof). M2: activation of found devices through the plugin's config.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicMeshTest {

    /**
     * Address of the simulated node; encrypt and command both build their nonces from it, so it
     * must match the device the client connects to.
     */
    private static final String MAC = "DC:23:4D:00:00:05";
    /**
     * These UUIDs reach the mesh code only through the properties set in setUp, and they name the
     * service and characteristics built by hand in the main scenario.
     */
    private static final UUID SERVICE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1910");
    private static final UUID PAIR = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1914");
    private static final UUID NOTIFY = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1911");
    /**
     * Standard Client Characteristic Configuration descriptor; it is added to the notify
     * characteristic so that enabling notifications has a descriptor to write.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final UUID COMMAND = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");

    private BluetoothAdapter adapter;
    /**
     * Set only by the main scenario when it builds the service; command reads its last written
     * value, so it is meaningful only after that setup.
     */
    private BluetoothGattCharacteristic commandChar;

    @Before
    public void setUp() {
        // These keys are read from JVM-wide system properties, so tearDown must clear each one or
        // it leaks into later tests; the pair opcode 0c is the first byte that the pair
        // characteristic below checks for.
        System.setProperty("tuya.mesh.uuid.service", SERVICE.toString());
        System.setProperty("tuya.mesh.uuid.pair", PAIR.toString());
        System.setProperty("tuya.mesh.uuid.notify", NOTIFY.toString());
        System.setProperty("tuya.mesh.uuid.command", COMMAND.toString());
        System.setProperty("tuya.mesh.opcode.BLE_GATT_OP_PAIR_ENC_REQ", "0c");
        System.setProperty("tuya.mesh.opcode.BLE_GATT_OP_PAIR_ENC_FAIL", "0e");
        // 0211 matches the vendor bytes 02 11 in the status frame, the category of group 902 and
        // the local group instances.
        System.setProperty("tuya.mesh.parse.action", "0211");
        TuyaSdk.init(RuntimeEnvironment.getApplication(), "key", "secret", "android", "5.0", null);
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter must report itself enabled, or the client's scan and connect have no
        // Bluetooth to use.
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        for (String name : new String[]{"uuid.service", "uuid.pair", "uuid.notify", "uuid.command",
                "opcode.BLE_GATT_OP_PAIR_ENC_REQ", "opcode.BLE_GATT_OP_PAIR_ENC_FAIL", "parse.action"}) {
            // Rebuilds each full key from the shared prefix, matching the names set in setUp one
            // for one.
            System.clearProperty("tuya.mesh." + name);
        }
    }

    /**
     * The name is also the advertised local name that the client looks for, and name and password
     * together make the login key below.
     */
    private static BlueMeshBean mesh() {
        BlueMeshBean mesh = new BlueMeshBean();
        mesh.meshId = "m1";
        mesh.name = "out_of_mesh";
        mesh.password = "123";
        return mesh;
    }

    private static byte[] pad16(String value) {
        // Zero-pads or truncates to 16 bytes, e.g. "123" becomes 31 32 33 followed by 13 zero
        // bytes.
        return Arrays.copyOf(value.getBytes(), 16);
    }

    /**
     * M5: a status that the node notifies comes back as dps of the home's sub-device, which M6 reads
     * locally online from then on, until the phone lets go of the mesh. M1: the home's group of the classic mesh and the mesh's local
     * group send their commands through the connected classic mesh.
     */
    @Test
    public void m5_m1_statusNotifiedByTheNodeComesBackAsDpsAndClassicGroupsSendThroughTheMesh() throws Exception {
        // Home data: mesh m1, device d5 as node 05 of m1, and group 902 whose local id 8001 later
        // appears low byte first in commands.
        MeshHome.load("{\"mesh\":{\"m1\":{\"meshId\":\"m1\",\"name\":\"out_of_mesh\",\"password\":\"123\"}},"
                + "\"product\":{\"classic\":{\"id\":\"classic\",\"capability\":2048}},"
                + "\"device\":{\"d5\":{\"devId\":\"d5\",\"productId\":\"classic\",\"meshId\":\"m1\",\"nodeId\":\"05\",\"dps\":{}}},"
                + "\"group\":{\"902\":{\"id\":902,\"name\":\"hall\",\"meshId\":\"m1\",\"localId\":\"8001\",\"category\":\"0211\"}}}");
        BluetoothDevice node = adapter.getRemoteDevice(MAC);
        // One advertising structure: length 12 covers the type byte 0x09 (complete local name)
        // plus the 11 characters of the mesh name.
        byte[] advertisement = new byte[]{12, 0x09, 'o', 'u', 't', '_', 'o', 'f', '_', 'm', 'e', 's', 'h'};
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(node, ScanRecord.parseFromBytes(advertisement), -50, 0));
        PluginManager.service(ITuyaBlueMeshPlugin.class).getTuyaBlueMeshClient().startClient(mesh(), 5000);
        // Lets the queued scan result and connect steps run on the main looper, so a GATT object
        // exists for the node afterwards.
        idle();

        final byte[] loginKey = new byte[16];
        for (int i = 0; i < 16; i++) {
            // The login key is the byte-wise XOR of both padded strings, e.g. first byte 'o' 0x6f
            // ^ '1' 0x31 = 0x5e; from byte 11 on the name is XORed with zeros, so the name bytes
            // pass through unchanged.
            loginKey[i] = (byte) (pad16("out_of_mesh")[i] ^ pad16("123")[i]);
        }
        final byte[] nodeNonce = {1, 2, 3, 4, 5, 6, 7, 8};
        // A one-element array, so the anonymous characteristic can store the phone's nonce from
        // inside its override.
        final byte[][] phoneNonce = new byte[1][];
        // The first GATT the client opened to the node; it exists only because startClient
        // connected after the scan.
        BluetoothGatt gatt = shadowOf(node).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic pair = new BluetoothGattCharacteristic(PAIR,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE) {
            /** The node takes the phone's login request (0x0c, its nonce, its proof) and answers with its own nonce and proof. */
            @Override
            public boolean setValue(byte[] value) {
                // A login request is 17 bytes: opcode 0c, the phone's 8-byte nonce, and its 8-byte
                // proof. Other writes keep their value, and the phone's proof is not checked.
                if (value.length == 17 && value[0] == 0x0c) {
                    phoneNonce[0] = Arrays.copyOfRange(value, 1, 9);
                    value = new byte[17];
                    value[0] = 0x0d;
                    System.arraycopy(nodeNonce, 0, value, 1, 8);
                    // The reply's proof is the first 8 bytes of AES applied to the node nonce
                    // zero-padded to 16 with the login key, so the client can verify the node
                    // knows name and password.
                    System.arraycopy(AesCipher.aesEncryptSafe(Arrays.copyOf(nodeNonce, 16), loginKey), 0, value, 9, 8);
                }
                return super.setValue(value);
            }
        };
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        commandChar = new BluetoothGattCharacteristic(COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(pair);
        service.addCharacteristic(commandChar);
        service.addCharacteristic(notify);
        // Discovery only finds services added this way, and notifications can be enabled only on
        // characteristics allowed here.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // Raising the link state starts discovery, notification setup and the login write, which
        // the pair override answers.
        shadowOf(node).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        // CONNECT_SUCCESS is asserted right after login, so a rejected node reply would fail here.
        assertEquals(MeshClientStatusEnum.CONNECT_SUCCESS, TuyaBlueMeshConnect.getInstance().getStatus());

        final List<String> reported = new ArrayList<>();
        MeshHome.hearDps("m1", reported);
        // The device is not locally online before any status arrives, so the later true comes from
        // the notification.
        assertFalse(TuyaDeviceDataManager.getInstance().getDeviceBean("d5").getIsLocalOnline());

        // Node 05 reports dp 121 (on) and dp 122 (300): status opcode EB, vendor 0211.
        byte[] sessionKey = AesCipher.aesEncryptSafe(loginKey, concat(phoneNonce[0], nodeNonce));
        // Bytes 0-2 are sequence 1 low byte first, 3-4 source node 05, 5-6 a placeholder encrypt
        // overwrites with its check, then opcode EB, vendor 02 11 and the dp data; 0x01 0x2C is
        // 256 + 44 = 300.
        byte[] status = {0x01, 0x00, 0x00, 0x05, 0x00, 0, 0, (byte) 0xEB, 0x02, 0x11,
                121, 1, 1, 1, 0, 122, 2, 2, 0x01, 0x2C};
        // Delivers the ciphered frame as if the node had notified it, through the callback the
        // client registered.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, encrypt(sessionKey, status));
        idle();

        // Each heard report has the form node id, dps JSON, and a flag.
        assertEquals("[05 {\"121\":true,\"122\":300} true]", reported.toString());
        assertEquals(true, TuyaDeviceDataManager.getInstance().getDps("d5").get("121"));
        assertEquals(300, TuyaDeviceDataManager.getInstance().getDps("d5").get("122"));
        assertTrue(TuyaDeviceDataManager.getInstance().getDeviceBean("d5").getIsLocalOnline()); // M6

        // M1: the home's group 902 sends dps to its local id 8001 as one encrypted command.
        final List<String> results = new ArrayList<>();
        // Collects "ok" for each success and the error code for each failure, in call order.
        IResultCallback result = MeshHome.into(results);
        ITuyaBlueMeshPlugin plugin = PluginManager.service(ITuyaBlueMeshPlugin.class);
        plugin.newBlueMeshGroupInstance(902).publishDps("{\"121\":true}", result);
        idle();
        // Deciphered: 01 80 is destination 8001 low byte first, d2 the opcode, and 79 is dp id 121
        // followed by its value bytes.
        assertEquals("01 80 d2 00 00 79 01 01 01 00", command(sessionKey));
        // The mesh's local group 8001 takes node 05 by a group command (D7: 01 to join, then the
        // group id, low byte first) to the node.
        plugin.newBlueMeshLocalGroupInstance("m1", "8001", "0211").addDevice("d5", result);
        idle();
        // 05 00 is node 05, d7 the group opcode, 01 join, then 01 80 for group 8001.
        assertEquals("05 00 d7 00 00 01 01 80 00 00", command(sessionKey));
        // It lets node 05 go by the same command with 00 to leave.
        plugin.newBlueMeshLocalGroupInstance("m1", "8001", "0211").removeDevice("d5", result);
        idle();
        assertEquals("05 00 d7 00 00 00 01 80 00 00", command(sessionKey));
        assertEquals("[ok, ok, ok]", results.toString());
        // A group command whose write the link does not take ends in the error.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        plugin.newBlueMeshLocalGroupInstance("m1", "8001", "0211").addDevice("d5", result);
        idle();
        assertEquals("[ok, ok, ok, -1]", results.toString());

        plugin.getTuyaBlueMeshClient().stopClient();
        // Checked without idling, so releasing the mesh clears local online on the calling thread.
        assertFalse(TuyaDeviceDataManager.getInstance().getDeviceBean("d5").getIsLocalOnline()); // M6
    }

    /** M1: removing all devices from the mesh's local group while no node of the mesh is linked ends in the error. */
    @Test
    public void m1_localGroupRemovingAllDevicesOfAnUnlinkedMeshFails() throws Exception {
        // Mesh m2 is never connected, so the removal has no linked node and ends in 13006 rather
        // than ok.
        MeshHome.load("{\"mesh\":{\"m2\":{\"meshId\":\"m2\",\"name\":\"out_of_mesh\",\"password\":\"123\"}},"
                + "\"device\":{\"d6\":{\"devId\":\"d6\",\"meshId\":\"m2\",\"nodeId\":\"06\",\"dps\":{}}}}");
        List<String> results = new ArrayList<>();
        PluginManager.service(ITuyaBlueMeshPlugin.class).newBlueMeshLocalGroupInstance("m2", "8001", "0211").removeAllDevice(
                Collections.singletonList(TuyaDeviceDataManager.getInstance().getDeviceBean("d6")), MeshHome.into(results));
        idle();
        assertEquals("[13006]", results.toString());
    }

    /** M2: Wi-Fi details sent to a node that has no link end in the write's error, not in success. */
    @Test
    public void m2_wifiInfoToANodeWithoutLinkEndsInTheWriteError() {
        final List<String> results = new ArrayList<>();
        // The device id is a MAC for which no GATT was prepared, so the write cannot succeed.
        new WifiInfoActionBuilder().setDeviceId("DC:23:4D:00:00:07").setMeshKey(new byte[16]).setNeedAck(true)
                .setSsid("home").setPassword("pw").setToken("tk")
                .setCallback(new MeshCallbacks.SendCallback() {
                    @Override
                    public void onFailure(String errorCode, String errorMsg) {
                        results.add(errorCode);
                    }

                    @Override
                    public void onSuccess() {
                        results.add("ok");
                    }
                }).build().start();
        // Two simulated seconds let the write attempt fail and post its callback.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("[-1]", results.toString());
    }

    /** The last command written to the node, deciphered: its bytes 5-14. */
    private String command(byte[] sessionKey) {
        // Cloned so that deciphering in place leaves the characteristic's value untouched.
        byte[] command = commandChar.getValue().clone();
        // Bytes 0-2 are the sequence, low byte first, e.g. 05 01 00 gives 0x0105 = 261.
        int seq = (command[0] & 0xFF) | (command[1] & 0xFF) << 8 | (command[2] & 0xFF) << 16;
        byte[] counter = new byte[16];
        // Counter layout: one zero byte, the 8-byte nonce from MAC and sequence, then zeros;
        // encrypt builds its stream counter the same way.
        System.arraycopy(MeshUtils.buildNonceFromMac(MAC, seq), 0, counter, 1, 8);
        byte[] stream = AesCipher.aesEncryptSafe(sessionKey, counter);
        // XORs the keystream over bytes 5-19, so the written command must be at least 20 bytes;
        // only bytes 5-14 are returned and compared.
        for (int i = 0; i < 15; i++) {
            command[i + 5] ^= stream[i];
        }
        return hex(Arrays.copyOfRange(command, 5, 15));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // Copies a into an array sized for both and writes b after it, e.g. two 8-byte nonces give
        // 16 bytes.
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            // Java formats a negative byte as unsigned, so 0xd2 prints as "d2", never with a sign.
            out.append(out.length() == 0 ? "" : " ").append(String.format("%02x", b));
        }
        return out.toString();
    }

    /** M2 error path: the found device never accepts the link; its activation ends in its error. */
    @Test
    public void m2_deviceThatDoesNotAnswerEndsItsActivationInItsError() {
        // Only the MAC is set and no GATT answers for it, so activation can only time out or fail.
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
        // Up to 30 two-second steps, 60 simulated seconds in all, stopping early once finish is
        // heard.
        for (int i = 0; i < 30 && !events.contains("finish"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        }
        // The error for the device must come before finish, with code 20019.
        assertEquals("[error DC:23:4D:00:00:06 20019, finish]", events.toString());
    }

    /** The node's side of a notification: a 2-byte check over bytes 7-19, which are then ciphered. */
    private static byte[] encrypt(byte[] sessionKey, byte[] data) {
        // The nonce starts with the MAC-derived prefix, and data bytes 0-4 (sequence and source)
        // are copied in at index 3.
        byte[] nonce = MeshUtils.prefixFromMac(MAC);
        System.arraycopy(data, 0, nonce, 3, 5);
        byte[] counter = new byte[16];
        System.arraycopy(nonce, 0, counter, 0, 8);
        // Check counter: the nonce at bytes 0-7 and 0x0d at byte 8, unlike the stream counter
        // below, which shifts the nonce to bytes 1-8.
        counter[8] = 0x0d;
        byte[] block = AesCipher.aesEncryptSafe(sessionKey, counter);
        for (int i = 0; i < 13; i++) {
            block[i] ^= data[i + 7];
        }
        // The counter block XORed with bytes 7-19 is ciphered again, and its first two bytes
        // become the frame check in bytes 5-6.
        block = AesCipher.aesEncryptSafe(sessionKey, block);
        byte[] out = data.clone();
        out[5] = block[0];
        out[6] = block[1];
        counter = new byte[16];
        System.arraycopy(nonce, 0, counter, 1, 8);
        byte[] stream = AesCipher.aesEncryptSafe(sessionKey, counter);
        // The payload bytes 7-19 are XORed with a keystream, leaving the header and check bytes
        // readable.
        for (int i = 0; i < 13; i++) {
            out[i + 7] ^= stream[i];
        }
        return out;
    }

    /**
     * Runs five passes over the main looper so callbacks posted by earlier steps get further
     * chances to run before assertions.
     */
    private static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
