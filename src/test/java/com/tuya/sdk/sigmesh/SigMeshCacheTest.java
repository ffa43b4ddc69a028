package com.tuya.sdk.sigmesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.tuya.sdk.core.AbstractComponentService;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.sigmesh.cache.TuyaSigMeshCacheManager;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.android.mqtt.ITuyaMqttChannel;
import com.tuya.smart.android.mqtt.ITuyaMqttRetainChannelListener;
import com.tuya.smart.interior.api.ITuyaBlueMeshPlugin;
import com.tuya.smart.interior.api.ITuyaMqttPlugin;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.SigMeshBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * M6: a SIG mesh added to the cache subscribes its MQTT topic, and the plugin's mesh manager then
 * lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class SigMeshCacheTest {

    static final List<String> TOPICS = new ArrayList<>();

    /** An MQTT plugin that remembers the topics subscribed. */
    public static class RecordingMqttPlugin extends AbstractComponentService implements ITuyaMqttPlugin, ITuyaMqttChannel {
        @Override
        public void init(Application application) {
        }

        @Override
        public void dependencies() {
        }

        @Override
        public ITuyaMqttChannel getMqttServerInstance() {
            return this;
        }

        @Override
        public void subscribe(String topic, IResultCallback callback) {
            TOPICS.add(topic);
        }

        @Override
        public void registerMqttRetainChannelListener(ITuyaMqttRetainChannelListener listener) {
        }

        @Override
        public void unRegisterMqttRetainChannelListener(ITuyaMqttRetainChannelListener listener) {
        }

        @Override
        public void sendDeviceMqttMessage(String devId, Map<String, Object> data, int protocol, IResultCallback callback) {
        }
    }

    @Test
    public void m6_addingAMeshToTheCacheSubscribesItsTopic() throws Exception {
        new UserCloud().register("cache@example.com", "s3cret");
        PluginManager.registerAll(RuntimeEnvironment.getApplication(), RecordingMqttPlugin.class.getName());
        SigMeshBean mesh = new SigMeshBean();
        mesh.meshId = "mesh7";
        mesh.setNetWorkkey("7dd7364cd842ad18c17c2b820c84c3d6");

        TuyaSigMeshCacheManager.getSigMeshInstance().addSigMesh(mesh);

        assertEquals("smart/mb/in/mesh7", TOPICS.get(TOPICS.size() - 1));
        ITuyaBlueMeshPlugin plugin = PluginManager.service(ITuyaBlueMeshPlugin.class);
        assertSame(mesh, plugin.getSigMeshInstance().getSigMeshList().get(0));
    }
}
