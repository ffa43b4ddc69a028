package com.tuya.sdk.sigmesh;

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

import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.bean.Message;
import com.tuya.sdk.sigmesh.bean.NetworkKey;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.sdk.sigmesh.util.ByteHelper;
import com.tuya.sdk.sigmesh.util.SecureUtils;
import com.tuya.sdk.sigmesh.util.UuidInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Test help: a SIG-mesh proxy node played on Robolectric's GATT. It advertises the network id of
 * NET_KEY, accepts the phone's link, reads the mesh messages the phone writes and sends its own
 * (from one of its elements' addresses) as notifications.
 */
public final class SigMeshNode {

    /**
     * The lamp home, this node's transport and the phone all use these three keys, so they must
     * stay in step. NET_KEY also yields the advertised network id.
     */
    public static final String NET_KEY = "7dd7364cd842ad18c17c2b820c84c3d6";
    public static final String APP_KEY = "6351a8f2f6682d87a87fec9357e0a69f";
    public static final String DEV_KEY = "9d6dd0e96eb25dc19a40ed9914f8f03f";
    /**
     * A home's SIG mesh and its lamp (node 0040, two switches and a brightness) and group 7 as
     * store items, for lampHome (each test its own mesh: the SDK's caches live as long as the process).
     */
    private static final String LAMP_HOME = "{\"mesh\":{\"mesh1\":{\"meshId\":\"mesh1\",\"name\":\"home mesh\",\"appkey\":\"" + APP_KEY
            + "\",\"netWorkkey\":\"" + NET_KEY + "\"}},\"product\":{\"sig\":{\"id\":\"sig\",\"capability\":32768,\"schemaInfo\":{\"schema\":"
            + "\"[{\\\"id\\\":\\\"1\\\",\\\"code\\\":\\\"switch_1\\\",\\\"type\\\":\\\"obj\\\",\\\"schemaType\\\":\\\"bool\\\"},"
            + "{\\\"id\\\":\\\"2\\\",\\\"code\\\":\\\"switch_2\\\",\\\"type\\\":\\\"obj\\\",\\\"schemaType\\\":\\\"bool\\\"},"
            + "{\\\"id\\\":\\\"3\\\",\\\"code\\\":\\\"bright_value\\\",\\\"type\\\":\\\"obj\\\",\\\"schemaType\\\":\\\"value\\\"}]\"}}},"
            + "\"device\":{\"lamp\":{\"devId\":\"lamp\",\"name\":\"Lamp\",\"productId\":\"sig\",\"meshId\":\"mesh1\",\"nodeId\":\"0040\","
            + "\"devKey\":\"" + DEV_KEY + "\",\"dps\":{}}},"
            + "\"group\":{\"7\":{\"id\":7,\"name\":\"lights\",\"meshId\":\"mesh1\",\"localId\":\"c002\",\"category\":\"1102\",\"devIds\":[\"lamp\"]}}}";

    /**
     * Replaces every "mesh1", so the mesh entry, the lamp and group 7 all move to the new id; for
     * example, lampHome("meshG") keys the mesh as meshG.
     */
    public static String lampHome(String meshId) {
        return LAMP_HOME.replace("mesh1", meshId);
    }

    /**
     * Standard Client Characteristic Configuration descriptor (0x2902), through which the phone
     * turns notifications on.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic out;
    /**
     * Plays the node's side of the mesh stack: it parses what the phone writes and builds what the
     * node sends.
     */
    private final MeshTransport transport = new MeshTransport();
    /** What the phone wrote to the proxy data-in characteristic since it was last read. */
    private final List<byte[]> writes = new ArrayList<>();

    /** Advertises the proxy service, lets startConnect find the node and accepts the link. */
    public SigMeshNode(String mac, Runnable startConnect) {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Flags, then the 16-bit UUID list with the Mesh Proxy service 0x1828, then its service
        // data. 0x0c = 12 bytes: type, UUID (2), identification type 00 (network id), and the
        // 8-byte k3 of NET_KEY.
        byte[] advertisement = ByteHelper.hexStringToBytes("020106" + "03032818" + "0c16281800"
                + ByteHelper.bytesToHexString(SecureUtils.calculateK3(ByteHelper.hexStringToBytes(NET_KEY))));
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, 0));
        // The phone must scan and open its GATT before the shadow device has a connection to take
        // below.
        startConnect.run();
        idle();
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        gatt = shadowDevice.getBluetoothGatts().get(0);
        BluetoothGattService proxy = new BluetoothGattService(UuidInfo.MESH_PROXY_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        proxy.addCharacteristic(new BluetoothGattCharacteristic(UuidInfo.MESH_PROXY_DATA_IN,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            // Every value the phone sets on data-in is recorded before the write, for messages()
            // to parse.
            @Override
            public boolean setValue(byte[] value) {
                writes.add(value);
                return super.setValue(value);
            }
        });
        out = new BluetoothGattCharacteristic(UuidInfo.MESH_PROXY_DATA_OUT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // Without this descriptor the phone could not enable notifications on data-out.
        out.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        proxy.addCharacteristic(out);
        shadowOf(gatt).addDiscoverableService(proxy);
        shadowOf(gatt).allowCharacteristicNotification(out);
        // The link is reported only after the proxy service is discoverable, so the phone's
        // discovery finds it.
        shadowDevice.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        // The node's unicast address 0x40 matches the lamp's nodeId 0040 in the lamp home.
        transport.setData(new NetworkKey(0, ByteHelper.hexStringToBytes(NET_KEY)), ProvisionedMeshNode.createDefaultMeshNode("n", mac,
                "m", 0x40, ByteHelper.hexStringToBytes(DEV_KEY), ByteHelper.hexStringToBytes(APP_KEY)), new byte[4], null);
    }

    /** The mesh messages that the phone wrote since this was last asked (segments put together). */
    public List<AccessMessage> messages() {
        List<AccessMessage> messages = new ArrayList<>();
        for (byte[] pdu : writes) {
            Message parsed;
            try {
                // The transport reassembles segments, so a partial segment or control PDU parses
                // to something other than an AccessMessage and is skipped. A parse error fails the
                // test.
                parsed = transport.parsePdu(pdu);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            if (parsed instanceof AccessMessage) {
                messages.add((AccessMessage) parsed);
            }
        }
        // Cleared so every write is reported only once.
        writes.clear();
        return messages;
    }

    /** The last of the mesh messages that the phone wrote since this was last asked. */
    public AccessMessage written() {
        List<AccessMessage> messages = messages();
        // null when the phone wrote nothing since the last read.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /**
     * Sends a message from an element's address to the phone, with the app key or the node's device key.
     * A proxy PDU longer than the link's MTU goes in proxy segments.
     */
    public void send(int src, int opCode, String parameters, boolean appKey) {
        byte[] key = ByteHelper.hexStringToBytes(appKey ? APP_KEY : DEV_KEY);
        // Splits by the SDK's own MTU so the phone's reassembly sees the same proxy segments it
        // expects.
        int mtu = SigMeshLocalManager.getInstance().getMtuSize();
        for (byte[] pdu : transport.createMeshMessage(new byte[]{(byte) (src >> 8), (byte) src}, new byte[]{0, 1}, key,
                appKey ? 1 : 0, appKey ? SecureUtils.calculateK4(key) : 0, 0, opCode, ByteHelper.hexStringToBytes(parameters)).getNetworkPdu()) {
            // Byte 0 is the proxy header. Each part repeats it with SAR bits 0 (whole), 1 (first),
            // 2 (middle) or 3 (last) and carries up to mtu - 1 further bytes. For example, a
            // 30-byte PDU with MTU 20 goes as 20 bytes (SAR 1), then 11 bytes (SAR 3).
            for (int at = 1; at < pdu.length; at += mtu - 1) {
                int sar = pdu.length <= mtu ? 0 : at == 1 ? 1 : at + mtu - 1 >= pdu.length ? 3 : 2;
                byte[] part = new byte[Math.min(mtu - 1, pdu.length - at) + 1];
                part[0] = (byte) (sar << 6 | pdu[0]);
                System.arraycopy(pdu, at, part, 1, part.length - 1);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, out, part);
            }
        }
        idle();
    }

    public static String hex(byte[] bytes) {
        return ByteHelper.bytesToHexString(bytes);
    }

    /**
     * Runs the due tasks five passes over, so work posted by callbacks also runs. Delayed tasks
     * wait until the clock is moved.
     */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
