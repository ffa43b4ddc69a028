/*
 * Drives the SIG mesh plugin under Robolectric against a SigMeshNode that plays the proxy node.
 * The first test loads a home, lets SigMeshNode run the client's start, and then alternates two
 * things: reading each mesh message the phone wrote with written(), and answering with node
 * messages through send(). Along the way it checks the lamp's online flag, the reply to a time
 * request, the kept sequence number and a dps send, and that stopping the client clears the online
 * flag. The second test builds the scan result itself, never accepts the link, and advances the
 * main looper until the connect callback reports. Both read the status from the process-wide
 * TuyaSigMeshConnect instance after the call.
 */
package com.tuya.sdk.sigmesh;

import static com.tuya.sdk.sigmesh.SigMeshNode.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.sdk.sigmesh.cache.TuyaSigMeshCacheManager;
import com.tuya.sdk.sigmesh.util.ByteHelper;
import com.tuya.sdk.sigmesh.util.SecureUtils;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.android.blemesh.bean.MeshClientStatusEnum;
import com.tuya.smart.interior.api.ITuyaBlueMeshPlugin;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.SigMeshBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * M6: the phone finds a proxy node of the home's SIG mesh by the network id it advertises and
 * connects; it asks the nodes for their state, a node that answers is online on the mesh, a
 * node's time request is answered and the sequence number of each send is kept for the mesh. M1:
 * a device instance from the plugin then sends dps as mesh messages to that node.
 */
@RunWith(RobolectricTestRunner.class)
public class SigMeshPluginTest {

    private static final String MAC = "DC:23:4D:00:00:01";

    @Test
    public void m6_m1_nodesThatAnswerAreOnlineTheirTimeRequestIsAnsweredAndPluginDeviceSendsDps() throws Exception {
        // The home must be loaded before the plugin is asked, because get(0) on the next lines
        // needs at least one mesh in the list. The id meshP is reused later for the sequence cache
        // and the device instance.
        MeshHome.load(SigMeshNode.lampHome("meshP"));
        final ITuyaBlueMeshPlugin plugin = PluginManager.service(ITuyaBlueMeshPlugin.class);
        final SigMeshBean mesh = plugin.getSigMeshInstance().getSigMeshList().get(0);
        // The status is read right after construction, so the start must have finished by the time
        // the SigMeshNode constructor returns.
        SigMeshNode node = new SigMeshNode(MAC, () -> plugin.getTuyaSigMeshClient().startClient(mesh, 5000));
        assertEquals(MeshClientStatusEnum.CONNECT_SUCCESS, TuyaSigMeshConnect.getInstance().getStatus());

        AccessMessage get = node.written();
        assertEquals("Generic OnOff Get to all nodes", 0x8201, get.getOpCode());
        assertEquals("ffff", hex(get.getDst()));
        // 0x8204 is the Generic OnOff Status opcode, answering the Get the phone sent to every
        // node.
        node.send(0x40, 0x8204, "01", true);
        // Advancing the main looper ten seconds runs the plugin's posted and delayed work, so the
        // status is applied before the flag is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue("the lamp answered: online on the mesh", new DeviceBean("lamp").getIsLocalOnline());

        // The lamp asks for the time and time zone (flags 06): the phone answers every node.
        node.send(0x40, 0xCDD007, "020106", true);
        // The phone's reply to the time request must be its next write, since written() takes the
        // written messages in order.
        AccessMessage time = node.written();
        assertEquals(0xCAD007, time.getOpCode());
        assertEquals("ffff", hex(time.getDst()));
        assertEquals("020b06", hex(time.getParameters()).substring(0, 6));
        // The cache only needs to be at or past this send. For example, a reply with sequence
        // number 000012 is 18, and a cached value of 18 or more passes.
        assertTrue("the send's sequence numbers are kept", TuyaSigMeshCacheManager.getSigMeshInstance().getSigMeshSeqCache("meshP")
                >= Integer.parseInt(hex(time.getSequenceNumber()), 16));

        final List<String> results = new ArrayList<>();
        // The dps {"1":true} for node c001 must come back through the callback as ok and reach the
        // node as vendor opcode 0xCAD007, with parameters 01 followed by 010101.
        plugin.newSigMeshDeviceInstance("meshP").localMulticastDps("c001", "1102", "{\"1\":true}", MeshHome.into(results));
        SigMeshNode.idle();
        assertEquals("[ok]", results.toString());
        AccessMessage message = node.written();
        assertEquals("c001", hex(message.getDst()));
        assertEquals("vendor set unacknowledged (0xCA)", 0xCAD007, message.getOpCode());
        assertEquals("01" + "010101", hex(message.getParameters()));

        // Stopping the client is what clears the lamp's local online flag, which was set by its
        // status answer.
        plugin.getTuyaSigMeshClient().stopClient();
        assertFalse("the phone let go of the mesh", new DeviceBean("lamp").getIsLocalOnline());
    }

    /** M3/M6 error path: the node is found but never accepts the link; the step sequence ends in its error. */
    @Test
    public void m6_nodeThatDoesNotAnswerEndsTheConnectInItsError() throws Exception {
        // Starts the SDK with its cloud and a registered, logged-in account before the connect is
        // driven directly through TuyaSigMeshConnect.
        new UserCloud().register("mesh@example.com", "s3cret");
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter must be enabled, or the scan that finds the node would not run.
        shadowOf(adapter).setEnabled(true);
        SigMeshBean mesh = new SigMeshBean();
        mesh.meshId = "mesh1";
        mesh.setAppkey(SigMeshNode.APP_KEY);
        mesh.setNetWorkkey(SigMeshNode.NET_KEY);
        final String[] error = new String[1];
        // The service data ends with the network id that calculateK3 derives from NET_KEY, the
        // same network key set on mesh1. This is how the scan matches this advertisement to that
        // mesh.
        byte[] advertisement = ByteHelper.hexStringToBytes("020106" + "03032818" + "0c16281800"
                + ByteHelper.bytesToHexString(SecureUtils.calculateK3(ByteHelper.hexStringToBytes(SigMeshNode.NET_KEY))));
        // The gatt of this device is never told it is connected, so the link is never accepted.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice("DC:23:4D:00:00:02"), ScanRecord.parseFromBytes(advertisement), -50, 0));
        TuyaSigMeshConnect.getInstance().startConnect(mesh, 5000, new TuyaSigMeshConnect.ITuyaSigMeshConnectCallback() {
            @Override
            public void onSuccess(TuyaSigMeshBean meshBean) {
                error[0] = "connected";
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                error[0] = errorCode;
            }
        });
        // At most 30 rounds of two seconds, that is 60 simulated seconds, stopping as soon as
        // either callback has written error[0].
        for (int i = 0; i < 30 && error[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // Both callbacks write error[0], so a success would show up here as "connected" and fail
        // the check.
        assertEquals("20019", error[0]);
        assertEquals(MeshClientStatusEnum.CONNECT_FAILURE, TuyaSigMeshConnect.getInstance().getStatus());
    }
}
