/*
 * Tests groups of a SIG mesh through the plugin while SigMeshNode plays the lamp over
 * Robolectric's GATT. A cloud group publishes dps to its local address. A local group's
 * removeAllDevice fails when no node is connected. A local group joins the lamp through a scripted
 * exchange of configuration messages and finds its members with a query sent to the group address.
 * Callbacks append to the shared results list, which JUnit starts afresh for each test method.
 */
package com.tuya.sdk.sigmesh;

import static com.tuya.sdk.sigmesh.SigMeshNode.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.group.TuyaSigMeshLocalGroup;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup;
import com.tuya.smart.android.blemesh.callback.ILocalQueryGroupDevCallback;
import com.tuya.smart.interior.api.ITuyaBlueMeshPlugin;
import com.tuya.smart.stubs.cloud.MeshApis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * M1: a cloud group of the home's SIG mesh sends dps as one mesh message to its local address; a
 * group the home lacks is refused. M4: the mesh's local group subscribes the lamp to its address,
 * making room when the lamp's subscription list is full, and finds its members by asking them.
 */
@RunWith(RobolectricTestRunner.class)
public class SigMeshGroupTest {

    private final List<String> results = new ArrayList<>();

    /**
     * The cloud argument goes unused; the client starts on the first mesh in the plugin's SIG list
     * with a 5000 timeout. The node runs this only after it has put its advertisement into the
     * scanner.
     */
    private SigMeshNode connect(UserCloud cloud) {
        final ITuyaBlueMeshPlugin plugin = PluginManager.service(ITuyaBlueMeshPlugin.class);
        return new SigMeshNode("DC:23:4D:00:00:04",
                () -> plugin.getTuyaSigMeshClient().startClient(plugin.getSigMeshInstance().getSigMeshList().get(0), 5000));
    }

    @Test
    public void m1_pluginGroupSendsDpsToItsLocalAddress() throws Exception {
        SigMeshNode node = connect(MeshHome.load(SigMeshNode.lampHome("meshG")));
        ITuyaBlueMeshPlugin plugin = PluginManager.service(ITuyaBlueMeshPlugin.class);
        // Drops what the phone wrote while connecting, so that written() later sees only the
        // group's message.
        node.messages();
        plugin.newSigMeshGroupInstance(8L).publishDps("{\"1\":false}", MeshHome.into(results));
        plugin.newSigMeshGroupInstance(7L).publishDps("{\"1\":false}", MeshHome.into(results));
        SigMeshNode.idle();
        // Group 8 is not in the loaded home, so it gets an error code; group 7 is the home's, and
        // its local address is c002.
        assertEquals("a group the home lacks, then the home's group", "[11002, ok]", results.toString());
        AccessMessage message = node.written();
        assertEquals("c002", hex(message.getDst()));
        assertEquals(0xCAD007, message.getOpCode());
        assertEquals("01" + "010100", hex(message.getParameters()));
    }

    /** M4: removing all devices of the local group, one of them off line, ends in that device's error. */
    @Test
    public void m4_localGroupRemovingAllDevicesWithOneOfflineFails() throws Exception {
        MeshHome.load(SigMeshNode.lampHome("meshR"));
        ITuyaBlueMeshPlugin plugin = PluginManager.service(ITuyaBlueMeshPlugin.class);
        // No proxy node is connected in this test, so the lamp cannot be reached and the callback
        // gets the device's error instead of ok.
        plugin.newBlueMeshLocalGroupInstance("meshR", "c002", "1104").removeAllDevice(
                Collections.singletonList(plugin.newSigMeshDeviceInstance("meshR").getMeshSubDevBeanByNodeId("0040")), MeshHome.into(results));
        SigMeshNode.idle();
        assertEquals("[13006]", results.toString());
    }

    @Test
    public void m4_localGroupMakesRoomInAFullSubscriptionListAndFindsItsMembers() throws Exception {
        UserCloud cloud = MeshHome.load(SigMeshNode.lampHome("meshG"));
        // Having c001 in the cloud store marks it as in use, so when the lamp's list is full, the
        // group drops c003, which the store lacks, and keeps c001.
        cloud.cloud.getStore().put(MeshApis.LOCAL_GROUP, "c001", JSON.parseObject("{}"));
        SigMeshNode node = connect(cloud);
        node.send(0x40, 0x8204, "01", true);
        // Clears the phone's writes so that the first step's wait sees the group's first request.
        node.messages();
        ITuyaBlueMeshGroup group = PluginManager.service(ITuyaBlueMeshPlugin.class).newBlueMeshLocalGroupInstance("meshG", "c002", "1104");
        assertTrue(group instanceof TuyaSigMeshLocalGroup);

        group.addDevice("lamp", MeshHome.into(results));
        SigMeshNode.idle();
        // The lamp's answers (device key): its list is full (status 5); it holds c001 (in use) and
        // c003 (free), and drops c003 from its vendor and on/off models; then it takes c002.
        String[][] steps = {
                {"801b", "4000" + "02c0" + "d0070400", "801f", "05" + "4000" + "02c0" + "d0070400"},
                {"802b", "4000" + "d0070400", "802c", "00" + "4000" + "d0070400" + "01c0" + "03c0"},
                {"801c", "4000" + "03c0" + "d0070400", "801f", "00" + "4000" + "03c0" + "d0070400"},
                {"801c", "4000" + "03c0" + "0010", "801f", "00" + "4000" + "03c0" + "0010"},
                {"801b", "4000" + "02c0" + "d0070400", "801f", "00" + "4000" + "02c0" + "d0070400"},
                {"801b", "4000" + "02c0" + "0010", "801f", "00" + "4000" + "02c0" + "0010"}};
        // Each step holds the phone's expected opcode and parameters, then the lamp's reply opcode
        // and parameters. The replies go under the device key, because send is passed false. If
        // the exchange ends early, the results so far show in the assertion message.
        for (String[] step : steps) {
            final AccessMessage[] message = new AccessMessage[1];
            // Stops waiting once the phone writes a message or a result arrives; the assignment
            // keeps the last message written so it can be checked.
            UserCloud.await(() -> (message[0] = node.written()) != null || !results.isEmpty());
            assertEquals(results.toString(), step[0], Integer.toHexString(message[0].getOpCode()));
            assertEquals(step[1], hex(message[0].getParameters()));
            node.send(0x40, Integer.parseInt(step[2], 16), step[3], false);
        }
        // The callback reports only after the sixth reply, when c002 has been added to both
        // models.
        assertEquals("[ok]", results.toString());

        final List<String> members = new ArrayList<>();
        group.queryDeviceInGroupByLocal(new ILocalQueryGroupDevCallback() {
            @Override
            public void onSuccess(List<String> devIds) {
                members.addAll(devIds);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                members.add(errorCode);
            }
        });
        SigMeshNode.idle();
        // The query goes to the group's address, so only members answer it.
        AccessMessage query = node.written();
        assertEquals("c002", hex(query.getDst()));
        assertEquals(0xCCD007, query.getOpCode());
        node.send(0x40, 0xCDD007, "00" + "02" + "c002", true);
        // Advances the main looper's clock by six seconds so delayed tasks run; the members are
        // checked only after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("[lamp]", members.toString());
    }
}
