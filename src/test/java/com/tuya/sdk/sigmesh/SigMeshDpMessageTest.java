package com.tuya.sdk.sigmesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tuya.sdk.sigmesh.action.TuyaVendorModelSetAction;
import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.bean.DpCommandBean;
import com.tuya.sdk.sigmesh.bean.NetworkKey;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.sdk.sigmesh.util.ByteHelper;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;
import com.tuya.smart.sdk.TuyaSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * M5: dps become a vendor mesh message (encrypted with the mesh's app key) that is written to the
 * proxy node; a node that is not connected makes the send end in its error.
 */
@RunWith(RobolectricTestRunner.class)
public class SigMeshDpMessageTest {

    private static final String NET_KEY = "7dd7364cd842ad18c17c2b820c84c3d6";
    private static final String APP_KEY = "63964771734fbd76e3b40519d1d94a48";

    @Test
    public void m5_dpsBecomeVendorMessageAndUnconnectedNodeFails() throws Exception {
        TuyaSdk.init(RuntimeEnvironment.getApplication(), "key", "secret", "android", "5.0", null);
        ProvisionedMeshNode node = ProvisionedMeshNode.createDefaultMeshNode("light", "DC:23:4D:00:00:01", "mesh", 0x10, new byte[16], null);
        SigMeshLocalManager.getInstance().initSigMeshFastLocalManager(node, APP_KEY, NET_KEY, new byte[]{0x00, 0x01}, null);
        SigMeshLocalManager.getInstance().setMtuSize(69);

        List<DpCommandBean> dps = new ArrayList<>();
        dps.add(dp("1", "bool", true));
        dps.add(dp("3", "value", 100));
        TuyaVendorModelSetAction action = new TuyaVendorModelSetAction(dps);
        final String[] error = new String[1];
        action.executeSend(node.getNodeMac(), APP_KEY, SigMeshLocalManager.getInstance().getMeshTransport(),
                SigMeshLocalManager.getInstance().getProvisionerAddress(), new byte[]{0x00, 0x10}, new BlueMeshAction.IAction() {
                    @Override
                    public void onSuccess() {
                        error[0] = "none";
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        error[0] = code;
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("11005", error[0]);

        ProvisionedMeshNode receiverNode = ProvisionedMeshNode.createDefaultMeshNode("phone", "", "mesh", 1, new byte[16],
                ByteHelper.hexStringToBytes(APP_KEY));
        MeshTransport receiver = new MeshTransport();
        receiver.setData(new NetworkKey(0, ByteHelper.hexStringToBytes(NET_KEY)), receiverNode, new byte[4], null);
        List<byte[]> pdus = action.getMessage().getNetworkPdu();
        AccessMessage received = null;
        for (byte[] pdu : pdus) {
            received = (AccessMessage) receiver.parsePdu(pdu);
        }
        assertTrue(received != null);
        assertEquals(0xC9D007, received.getOpCode());
        assertArrayEquals(ByteHelper.hexStringToBytes("01" + "010101" + "030200000064"), received.getParameters());
        assertArrayEquals(new byte[]{0x00, 0x10}, received.getDst());
    }

    private static DpCommandBean dp(String id, String type, Object value) {
        DpCommandBean bean = new DpCommandBean();
        bean.setDpId(id);
        bean.setDpType(type);
        bean.setDpValue(value);
        return bean;
    }
}
