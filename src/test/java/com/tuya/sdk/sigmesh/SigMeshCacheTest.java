/*
 * Loads a home holding the lamp's SIG mesh and a second mesh, then checks, in this order, four
 * things. The plugin lists only the SIG mesh and gives each mesh its own kind of local group. The
 * SDK's MQTT client listens on the mesh's topic at the stub broker. The cloud hands out node ids.
 * A sub-device added at the first id lands both in the plugin's device cache and in the cloud
 * store under the home.
 */
package com.tuya.sdk.sigmesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.bluemesh.interior.TuyaCloudBlueMeshDevice;
import com.tuya.sdk.bluemesh.mesh.business.MeshBusiness;
import com.tuya.sdk.bluetooth.BlueMeshLocalGroup;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.sigmesh.group.TuyaSigMeshLocalGroup;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.interior.api.ITuyaBlueMeshPlugin;
import com.tuya.smart.interior.api.ITuyaMqttPlugin;
import com.tuya.smart.sdk.api.bluemesh.IAddSubDevCallback;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.stubs.cloud.HomeDeviceApis;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * M6: the meshes of the home loaded from the cloud are the mesh plugin's, and the SIG mesh's
 * reports reach the SDK's MQTT channel. M1: the plugin's local group of each mesh is of the mesh's
 * kind; a SIG node registered with the cloud joins the home at a node id of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class SigMeshCacheTest {

    @Test
    public void m6_m1_theHomesMeshesAreThePluginsAndARegisteredNodeJoinsTheHome() throws Exception {
        JSONObject items = JSON.parseObject(SigMeshNode.lampHome("meshC"));
        items.getJSONObject("mesh").put("m2", JSON.parseObject("{\"meshId\":\"m2\",\"name\":\"out_of_mesh\",\"password\":\"123\"}"));
        UserCloud cloud = MeshHome.load(items.toJSONString());
        ITuyaBlueMeshPlugin plugin = PluginManager.service(ITuyaBlueMeshPlugin.class);
        assertEquals("meshC", plugin.getSigMeshInstance().getSigMeshList().get(0).getMeshId());
        assertEquals(1, plugin.getSigMeshInstance().getSigMeshList().size());
        assertTrue(plugin.newBlueMeshLocalGroupInstance("meshC", "c002", "1102") instanceof TuyaSigMeshLocalGroup);
        assertTrue(plugin.newBlueMeshLocalGroupInstance("m2", "8001", "0211") instanceof BlueMeshLocalGroup);

        final List<String> heard = new ArrayList<>();
        // Records the dataId of each message the SDK's MQTT server passes to its retain-channel
        // listeners; the loop below waits for "meshC" to show up here.
        PluginManager.service(ITuyaMqttPlugin.class).getMqttServerInstance().registerMqttRetainChannelListener(
                bean -> heard.add(bean.getDataId()));
        // Plays the cloud side against the stub broker that the SDK's own MQTT client is connected
        // to.
        MqttClient cloudSide = new MqttClient(HomeDeviceApis.broker().getUrl(), MqttClient.generateClientId(), new MemoryPersistence());
        cloudSide.connect();
        // The SDK subscribes to the mesh topic on its own schedule, and a QoS 0, non-retained
        // publish sent before that is lost, so the message is resent up to 50 times. Each round
        // drains the main looper and sleeps 20 ms, giving roughly a second at least.
        for (int i = 0; i < 50 && !heard.contains("meshC"); i++) {
            cloudSide.publish("smart/mb/in/meshC", "{\"protocol\":4,\"data\":{}}".getBytes(StandardCharsets.UTF_8), 0, false);
            SigMeshNode.idle();
            Thread.sleep(20);
        }
        cloudSide.disconnect();
        assertTrue("the mesh's topic is subscribed", heard.contains("meshC"));

        final List<Integer> nodeIds = new ArrayList<>();
        // Asks the cloud for two node ids in meshC; a failure throws from the callback, so nodeIds
        // stays empty.
        new MeshBusiness().getSigMeshNodeId("meshC", 2, new Business.ResultListener<ArrayList<Integer>>() {
            @Override
            public void onFailure(BusinessResponse response, ArrayList<Integer> result, String apiName) {
                throw new AssertionError(response.getErrorCode());
            }

            @Override
            public void onSuccess(BusinessResponse response, ArrayList<Integer> result, String apiName) {
                nodeIds.addAll(result);
            }
        });
        // Waits for the listener, which fills the list on another turn of the loop.
        UserCloud.await(() -> !nodeIds.isEmpty());
        assertEquals("a node's address and its elements' (low 3 bits) apart from the next", "[8, 16]", nodeIds.toString());

        final DeviceBean[] added = new DeviceBean[1];
        // Registers the node at 0008, the first id handed out above, with the node's device key,
        // so the next lines can look it up by that id.
        new TuyaCloudBlueMeshDevice("meshC").addSubDev("dc234d000009", "0008", "sig", "1.0", SigMeshNode.DEV_KEY, "dc234d000009", "{}",
                new IAddSubDevCallback() {
                    @Override
                    public void onSuccess(DeviceBean deviceBean) {
                        added[0] = deviceBean;
                    }

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        throw new AssertionError(errorCode);
                    }
                });
        UserCloud.await(() -> added[0] != null);
        // The plugin's local cache must answer by node id with the very device the cloud returned,
        // showing that addSubDev updates the cache as well as the cloud.
        assertEquals(added[0].getDevId(), plugin.newSigMeshDeviceInstance("meshC").getMeshSubDevBeanByNodeId("0008").getDevId());
        assertNotNull("the cloud keeps it in the home", cloud.cloud.getStore().find(HomeDeviceApis.DEVICE, added[0].getDevId()));
        assertEquals(MeshHome.HOME, cloud.cloud.getStore().find(HomeDeviceApis.DEVICE, added[0].getDevId()).getLongValue("homeId"));
    }
}
