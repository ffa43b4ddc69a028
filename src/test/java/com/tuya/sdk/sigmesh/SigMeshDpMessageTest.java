package com.tuya.sdk.sigmesh;

import static com.tuya.sdk.sigmesh.SigMeshNode.hex;
import static org.junit.Assert.assertEquals;

import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.smart.interior.api.ITuyaBlueMeshPlugin;
import com.tuya.smart.sdk.bean.DeviceBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * M5: dps for the home's lamp become mesh messages, encrypted with the mesh's app key: a switch's
 * gang goes to its element's address as Generic OnOff, another dp as a vendor message; the lamp's
 * vendor dp report (0xCD) becomes its dps.
 */
@RunWith(RobolectricTestRunner.class)
public class SigMeshDpMessageTest {

    @Test
    public void m5_dpsBecomeMessagesToTheElementsAndTheLampsReportBecomesDps() throws Exception {
        MeshHome.load(SigMeshNode.lampHome("meshD"));
        final ITuyaBlueMeshPlugin plugin = PluginManager.service(ITuyaBlueMeshPlugin.class);
        SigMeshNode node = new SigMeshNode("DC:23:4D:00:00:03",
                () -> plugin.getTuyaSigMeshClient().startClient(plugin.getSigMeshInstance().getSigMeshList().get(0), 5000));
        // Messages heard while connecting are read off here, so the list read after the multicast
        // starts with the dps' messages.
        node.messages();

        final List<String> events = new ArrayList<>();
        plugin.newSigMeshDeviceInstance("meshD").localSigMeshMulticastDps("0040", "lamp", "1102", "{\"2\":true,\"3\":100}",
                MeshHome.into(events));
        SigMeshNode.idle();
        List<AccessMessage> messages = node.messages();
        assertEquals("Generic OnOff Set Unacknowledged of switch_2 to the second element", 0x8203, messages.get(0).getOpCode());
        // switch_2 goes to the second element, base 0x0040 plus 1.
        assertEquals("0041", hex(messages.get(0).getDst()));
        assertEquals(0xCAD007, messages.get(1).getOpCode());
        assertEquals("0040", hex(messages.get(1).getDst()));
        // After command type 01 come dp 3, type 02, and a 4-byte value of 0x00000064, which is
        // 100.
        assertEquals("01" + "030200000064", hex(messages.get(1).getParameters()));

        MeshHome.hearDps("meshD", events);
        // The lamp reports dp 3 (value) = 700: command type 01, 6 bytes of dps.
        node.send(0x40, 0xCDD007, "01" + "06" + "0302000002bc", true);
        // "ok" is the multicast's callback, added before the dp listener was registered. The
        // report follows it, with 0x000002bc = 700.
        assertEquals("[ok, 0040 {\"3\":700} true]", events.toString());
        assertEquals(700, new DeviceBean("lamp").getDps().get("3"));

        // At the smallest ATT MTU (23) the lamp's 30-byte report comes in two proxy segments.
        SigMeshLocalManager.getInstance().setMtuSize(23);
        // Reporting 100 after 700 shows that the reassembled report was applied, not the earlier
        // value.
        node.send(0x40, 0xCDD007, "01" + "06" + "030200000064", true);
        assertEquals(100, new DeviceBean("lamp").getDps().get("3"));
    }
}
