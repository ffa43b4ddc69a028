/*
 * Tests SIG-mesh commands over a BLE link played on Robolectric's GATT shadows. setUp opens the
 * link to MAC, gives it a proxy service whose data-in characteristic receives what the app writes,
 * and marks it connected. It then starts SigMeshLocalManager for the node with the shared keys and
 * a listener that steers group lookups. nodeSide, a MeshTransport keyed for the phone, plays the
 * node: it decodes the PDUs the app writes to dataIn and builds the node's replies. Those replies
 * are fed to the manager's network layer.
 */
package com.tuya.sdk.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;

import com.tuya.sdk.blelib.connect.response.BleConnectResponse;
import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.bean.ControlMessage;
import com.tuya.sdk.sigmesh.bean.DpCommandBean;
import com.tuya.sdk.sigmesh.bean.Message;
import com.tuya.sdk.sigmesh.bean.NetworkKey;
import com.tuya.sdk.sigmesh.MeshHome;
import com.tuya.sdk.sigmesh.SigMeshNode;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.sdk.sigmesh.util.ByteHelper;
import com.tuya.sdk.sigmesh.util.SecureUtils;
import com.tuya.sdk.sigmesh.util.UuidInfo;
import com.tuya.smart.sdk.TuyaSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/**
 * M5/M1 through this package's SIG-mesh commands: a dp command goes through the local manager's
 * MeshMessageContext to the proxy node that the BLE client is connected to; the segmented reply of
 * the node is read back and acknowledged only when the listener knows its group.
 */
@RunWith(RobolectricTestRunner.class)
public class SigMeshCommandTest {

    /**
     * Both sides use these values: the node's MAC, the hex net and app keys, and the unicast
     * addresses of the phone and of the node (0x0010, matching the node created in setUp).
     */
    private static final String MAC = "DC:23:4D:00:00:21";
    private static final String NET_KEY = "7dd7364cd842ad18c17c2b820c84c3d6";
    private static final String APP_KEY = "6351a8f2f6682d87a87fec9357e0a69f";
    private static final byte[] PHONE = {0x00, 0x01};
    private static final byte[] NODE = {0x00, 0x10};

    /**
     * Its value is the last PDU the app wrote to the proxy. It stays null while nothing has been
     * written, which the reply test relies on.
     */
    private BluetoothGattCharacteristic dataIn;
    private MeshTransport nodeSide;
    /**
     * Set by the listener's transformData so a test can check which group the reply asked for.
     */
    private byte[] groupAsked;
    /**
     * Steers transformData. While false, the lookup returns null.
     */
    private boolean knownGroup;

    @Before
    public void setUp() {
        TuyaSdk.init(RuntimeEnvironment.getApplication(), "key", "secret", "android", "5.0", null);
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The response is ignored. The connect only has to create the BluetoothGatt that the proxy
        // service is attached to below, before the connection is marked as made.
        BluetoothClientHolder.getInstance().getBluetoothClient().connect(MAC, null, new BleConnectResponse() {
            @Override
            public void onResponse(int code, Object data) {
            }
        });
        // Lets queued main-looper work run, so the shadow device holds a BluetoothGatt before
        // get(0) is called.
        idle();
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService proxy = new BluetoothGattService(UuidInfo.MESH_PROXY_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        dataIn = new BluetoothGattCharacteristic(UuidInfo.MESH_PROXY_DATA_IN,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        proxy.addCharacteristic(dataIn);
        shadowOf(gatt).addDiscoverableService(proxy);
        // Reported only after the proxy service is discoverable, so the client finds the data-in
        // characteristic once connected.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();

        ProvisionedMeshNode node = ProvisionedMeshNode.createDefaultMeshNode("light", MAC, "mesh", 0x10, new byte[16], null);
        SigMeshLocalManager.getInstance().setMtu(69);
        // transformData returns the group unchanged when it is known and null otherwise. The reply
        // test shows that null means no acknowledgement is sent.
        SigMeshLocalManager.getInstance().initSigMeshLocalManager(node, APP_KEY, NET_KEY, PHONE, new ControlMessageListener() {
            @Override
            public void onMessage(ControlMessage controlMessage) {
            }

            @Override
            public byte[] transformData(byte[] group) {
                groupAsked = group;
                return knownGroup ? group : null;
            }
        });
        // The phone as a node, holding the app key, so nodeSide can decrypt what the phone sends
        // and encrypt what it sends back.
        ProvisionedMeshNode phone = ProvisionedMeshNode.createDefaultMeshNode("phone", "", "mesh", 1, new byte[16],
                ByteHelper.hexStringToBytes(APP_KEY));
        nodeSide = new MeshTransport();
        nodeSide.setData(new NetworkKey(0, ByteHelper.hexStringToBytes(NET_KEY)), phone, new byte[4], null);
    }

    @After
    public void tearDown() {
        // Closes the link to MAC after each test, so the next setUp opens a fresh one.
        BluetoothClientHolder.getInstance().getBluetoothClient().disconnect(MAC);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // M5, M1: dps to a node become a vendor message on the proxy node's data-in characteristic.
    @Test
    public void m5_dpCommandReachesTheConnectedNode() throws Exception {
        DpCommandBean dp = new DpCommandBean();
        dp.setDpId("1");
        dp.setDpType("bool");
        dp.setDpValue(true);
        final String[] result = new String[1];
        // Sends from PHONE to NODE through the manager's network layer. The callback stores "ok"
        // or the failure code.
        new DataPointCommand(Collections.singletonList(dp)).configure(MAC, APP_KEY,
                SigMeshLocalManager.getInstance().getNetworkLayer(), PHONE, NODE, new MeshCallbacks.SendCallback() {
                    @Override
                    public void onFailure(String code, String message) {
                        result[0] = code;
                    }

                    @Override
                    public void onSuccess() {
                        result[0] = "ok";
                    }
                });
        // Runs queued work so the write reaches dataIn and the callback has fired before the
        // asserts.
        idle();

        assertEquals("ok", result[0]);
        // nodeSide decodes the written PDU as the node would and yields the access message.
        AccessMessage received = (AccessMessage) nodeSide.parsePdu(dataIn.getValue());
        assertEquals(0xC9D007, received.getOpCode());
        assertArrayEquals(new byte[]{0x01, 0x01, 0x01, 0x01}, received.getParameters());
        assertArrayEquals(NODE, received.getDst());
    }

    // M5: the node's segmented reply is read back; it is acknowledged only when its group is known.
    @Test
    public void m5_segmentedReplyIsAcknowledgedOnlyForAKnownGroup() throws Exception {
        byte[] status = {0x01, 0x01, 0x01, 0x01, 0x02, 0x02, 0x00, 0x00, 0x00, 0x64, 0x03, 0x03, 0x02, 'o', 'n'};

        // First round, with knownGroup false: the lookup is asked for NODE and gets null. The
        // message is still parsed, but dataIn stays empty.
        Message message = replyOfNode(status);
        assertEquals(0xCDD007, message.getOpCode());
        assertArrayEquals(status, message.getParameters());
        assertArrayEquals(NODE, groupAsked);
        assertNull(dataIn.getValue());

        // Second round: the lookup now returns the group, so an acknowledgement is written.
        knownGroup = true;
        replyOfNode(status);
        // The acknowledgement is a control message addressed back to the node.
        ControlMessage ack = (ControlMessage) nodeSide.parsePdu(dataIn.getValue());
        assertEquals(0x00, ack.getOpCode());
        assertArrayEquals(NODE, ack.getDst());
    }

    // A config status (AppKey Status) from a node other than the proxy is read with its own device key.
    @Test
    public void m5_configStatusOfAnotherNodeIsReadWithItsDeviceKey() throws Exception {
        // Adds the node "light" (node id 0010, same MAC) to the loaded home.
        MeshHome.load(SigMeshNode.lampHome("meshC").replace("\"device\":{", "\"device\":{\"light\":{\"devId\":\"light\","
                + "\"productId\":\"sig\",\"meshId\":\"meshC\",\"nodeId\":\"0010\",\"mac\":\"DC234D000021\",\"dps\":{}},"));
        byte[] status = {0x00, 0x00, 0x00, 0x00};
        // A message from address 0x0040, built with the device key and no app-key flag, under
        // opcode 0x8003. The network layer must pick the device key itself to read it.
        byte[] pdu = nodeSide.createMeshMessage(new byte[]{0x00, 0x40}, PHONE, ByteHelper.hexStringToBytes(SigMeshNode.DEV_KEY),
                0, 0, 0, 0x8003, status).getNetworkPdu().get(0);
        assertArrayEquals(status, SigMeshLocalManager.getInstance().getNetworkLayer().parseMessage(pdu).getParameters());
    }

    /** The node's vendor status (0xCD) in its network PDUs, read by the phone's context. */
    private Message replyOfNode(byte[] params) throws Exception {
        byte[] appKey = ByteHelper.hexStringToBytes(APP_KEY);
        // Built with the app-key flag set and its k4 id. The message comes out as several network
        // PDUs.
        List<byte[]> pdus = nodeSide.createMeshMessage(NODE, PHONE, appKey, 1, SecureUtils.calculateK4(appKey), 0,
                0xCDD007, params).getNetworkPdu();
        Message message = null;
        // Each PDU is parsed in order, and the result of the last one is returned.
        for (byte[] pdu : pdus) {
            message = SigMeshLocalManager.getInstance().getNetworkLayer().parseMessage(pdu);
        }
        // Lets any acknowledgement the parse queued be written before the caller checks dataIn.
        idle();
        return message;
    }
}
