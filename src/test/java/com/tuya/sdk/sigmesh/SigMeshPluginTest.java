package com.tuya.sdk.sigmesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.bean.NetworkKey;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.sdk.sigmesh.util.ByteHelper;
import com.tuya.sdk.sigmesh.util.SecureUtils;
import com.tuya.sdk.sigmesh.util.UuidInfo;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.interior.api.ITuyaBlueMeshPlugin;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.SigMeshBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

/**
 * M6: the phone finds a proxy node of the mesh by the network id it advertises and connects to
 * it; M1: a device instance from the plugin then sends dps as mesh messages to that node.
 */
@RunWith(RobolectricTestRunner.class)
public class SigMeshPluginTest {

    private static final String NET_KEY = "7dd7364cd842ad18c17c2b820c84c3d6";
    private static final String APP_KEY = "63964771734fbd76e3b40519d1d94a48";
    private static final String MAC = "DC:23:4D:00:00:01";
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        new UserCloud().register("mesh@example.com", "s3cret");
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private static SigMeshBean mesh() {
        SigMeshBean mesh = new SigMeshBean();
        mesh.meshId = "mesh1";
        mesh.name = "home mesh";
        mesh.setAppkey(APP_KEY);
        mesh.setNetWorkkey(NET_KEY);
        return mesh;
    }

    /** Advertises the proxy service with the network id of NET_KEY, accepts the GATT link. */
    private BluetoothGatt connectProxyNode(Runnable startConnect) {
        byte[] networkId = SecureUtils.calculateK3(ByteHelper.hexStringToBytes(NET_KEY));
        byte[] advertisement = ByteHelper.hexStringToBytes("020106" + "03032818" + "0c16281800"
                + ByteHelper.bytesToHexString(networkId));
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, 0));
        startConnect.run();
        idle();
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        BluetoothGatt gatt = shadowDevice.getBluetoothGatts().get(0);
        BluetoothGattService proxy = new BluetoothGattService(UuidInfo.MESH_PROXY_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        proxy.addCharacteristic(new BluetoothGattCharacteristic(UuidInfo.MESH_PROXY_DATA_IN,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic out = new BluetoothGattCharacteristic(UuidInfo.MESH_PROXY_DATA_OUT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        out.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        proxy.addCharacteristic(out);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(proxy);
        shadowGatt.allowCharacteristicNotification(out);
        shadowDevice.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        return gatt;
    }

    @Test
    public void m6_m1_connectsToProxyNodeAndPluginDeviceSendsDpsAsMeshMessage() throws Exception {
        ITuyaBlueMeshPlugin plugin = PluginManager.service(ITuyaBlueMeshPlugin.class);
        BluetoothGatt gatt = connectProxyNode(() -> plugin.getTuyaSigMeshClient().startClient(mesh(), 5000));
        assertEquals(com.tuya.smart.android.blemesh.bean.MeshClientStatusEnum.CONNECT_SUCCESS,
                TuyaSigMeshConnect.getInstance().getStatus());
        TuyaSigMeshBean connected = com.tuya.sdk.bluemesh.mesh.TuyaBlueMeshCache.getInstance().getTuyaSigMesh("mesh1");
        assertNotNull("connected to the proxy node", connected);
        assertEquals(MAC, connected.getProvisionedMeshNode().getNodeMac());

        final String[] result = new String[1];
        plugin.newSigMeshDeviceInstance("mesh1").localMulticastDps("c001", "1102", "{\"1\":true}", new IResultCallback() {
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

        MeshTransport node = new MeshTransport();
        node.setData(new NetworkKey(0, ByteHelper.hexStringToBytes(NET_KEY)),
                ProvisionedMeshNode.createDefaultMeshNode("n", MAC, "m", 0x10, new byte[16], ByteHelper.hexStringToBytes(APP_KEY)),
                new byte[4], null);
        AccessMessage message = (AccessMessage) node.parsePdu(shadowOf(gatt).getLatestWrittenBytes());
        assertArrayEquals(ByteHelper.hexStringToBytes("c001"), message.getDst());
        assertEquals("vendor set unacknowledged (0xCA)", 0xCAD007, message.getOpCode());
        assertArrayEquals(ByteHelper.hexStringToBytes("01" + "010101"), message.getParameters());
    }

    /** M3/M6 error path: the node is found but never accepts the link; the step sequence ends in its error. */
    @Test
    public void m6_nodeThatDoesNotAnswerEndsTheConnectInItsError() throws Exception {
        final String[] error = new String[1];
        byte[] networkId = SecureUtils.calculateK3(ByteHelper.hexStringToBytes(NET_KEY));
        byte[] advertisement = ByteHelper.hexStringToBytes("020106" + "03032818" + "0c16281800"
                + ByteHelper.bytesToHexString(networkId));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice("DC:23:4D:00:00:02"), ScanRecord.parseFromBytes(advertisement), -50, 0));
        TuyaSigMeshConnect.getInstance().startConnect(mesh(), 5000, new TuyaSigMeshConnect.ITuyaSigMeshConnectCallback() {
            @Override
            public void onSuccess(TuyaSigMeshBean meshBean) {
                error[0] = "connected";
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                error[0] = errorCode;
            }
        });
        for (int i = 0; i < 30 && error[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        }
        assertEquals("20019", error[0]);
        assertEquals(com.tuya.smart.android.blemesh.bean.MeshClientStatusEnum.CONNECT_FAILURE,
                TuyaSigMeshConnect.getInstance().getStatus());
    }

    private static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
