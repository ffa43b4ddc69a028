/*
 * Tests the lighting area plugin against a stub lighting cloud that is started per test. Areas are
 * created through createArea and used through area instances from the plugin. Each result comes
 * back in an Answer that the test awaits before reading its result, errorCode, errorMessage or
 * summary. Some tests seed a user's home into the cloud store with UserCloud.putHome and load it,
 * so the phone holds its devices. Device reports are injected by publishing to the stub's MQTT
 * broker.
 */
package com.tuya.smart.lighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.home.sdk.bean.AreaSetting;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.bean.SimpleAreaBean;
import com.tuya.smart.interior.api.ILightingPlugin;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.api.ITuyaLightingDevicePlugin;
import com.tuya.smart.interior.api.ITuyaLightingProjectPlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.interior.event.DevUpdateEventModel;
import com.tuya.smart.lighting.LightingCloud.Answer;
import com.tuya.smart.lighting.sdk.api.IAreaDeviceStatusListener;
import com.tuya.smart.lighting.sdk.api.IAreaStatusChangedListener;
import com.tuya.smart.lighting.sdk.api.ILightingArea;
import com.tuya.smart.lighting.sdk.api.ILightingAreaPlugin;
import com.tuya.smart.lighting.sdk.api.OnAreaChangeObserver;
import com.tuya.smart.lighting.sdk.api.OnAreaSettingChangeObserver;
import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.lighting.sdk.bean.AreaDeviceSummary;
import com.tuya.smart.lighting.sdk.bean.DeviceTaskResultBean;
import com.tuya.smart.lighting.sdk.bean.LightingDeviceListBean;
import com.tuya.smart.lighting.sdk.enums.ControlModeEnum;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.stubs.cloud.CloudServer;
import com.tuya.smart.stubs.cloud.HomeDeviceApis;
import com.tuya.smart.stubs.cloud.LightingApis;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** L2: areas of a lighting project. */
@RunWith(RobolectricTestRunner.class)
public class LightingAreaPluginTest {
    /**
     * The project used by tests that seed no home. Tests that seed one use their own ids, so their
     * homes stay separate.
     */
    private static final long PROJECT = 20;
    private CloudServer cloud;
    private ILightingAreaPlugin areas;

    @Before
    public void setUp() throws Exception {
        cloud = LightingCloud.start();
        // The plugin is resolved after the cloud is up, once per test.
        areas = PluginManager.service(ILightingAreaPlugin.class);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Creates an area under the given project, blocks until the cloud answers and returns the new
     * area's id.
     */
    private long createArea(long project, String name) throws InterruptedException {
        Answer<SimpleAreaBean> created = new Answer<>();
        areas.getAreaManager().createArea(project, 0, name, 1, created);
        return created.await().result.getAreaId();
    }

    /** The project's top areas, loaded from the cloud into the area cache. */
    private List<AreaBean> topAreas(long project) throws InterruptedException {
        Answer<List<AreaBean>> loaded = new Answer<>();
        areas.newAreaInstance(project, 0).querySubAreaBeanList(false, loaded);
        return loaded.await().result;
    }

    private void putDevice(String devId) {
        // The id is pasted into JSON text unescaped, so ids must not contain quotes. The record
        // holds only devId.
        cloud.getStore().put(HomeDeviceApis.DEVICE, devId, JSON.parseObject("{\"devId\":\"" + devId + "\"}"));
    }

    // L2: a created area reaches observers and the area cache; devices moved into it come back in
    // the task result and its summary; a switch command is sent to its area through the cloud,
    // and one sent in the project's own mode while its home is not loaded is answered.
    @Test
    public void l2AreaCreatedDevicesMovedInAndDpsSentRemotely() throws Exception {
        final List<String> created = new ArrayList<>();
        // Records only the names of created areas; removals and info changes are ignored.
        areas.getAreaObserverManager().registerAreaChangeObserver(new OnAreaChangeObserver() {
            @Override
            public void onCreateArea(long gid, long parentId, SimpleAreaBean area) {
                created.add(area.getName());
            }

            @Override
            public void onRemoveArea(long gid, long parentId, long removedAreaId) {
            }

            @Override
            public void onAreaInfoChanged(long gid, long areaId, SimpleAreaBean area) {
            }
        });
        long areaId = createArea(PROJECT, "Hall");
        // By the time the create's answer is awaited, the observer has heard it exactly once.
        assertEquals(Collections.singletonList("Hall"), created);
        // The area cache already holds the new area without a separate load.
        assertEquals("Hall", PluginManager.service(ILightingPlugin.class).getAreaDisposeInstance().getCurrentAreaInfo(areaId).getName());

        putDevice("lamp1");
        putDevice("lamp2");
        ILightingArea area = areas.newAreaInstance(PROJECT, areaId);
        Answer<DeviceTaskResultBean> moved = new Answer<>();
        area.requestPutDeviceInArea(Arrays.asList("lamp1", "lamp2"), moved);
        // Both devices succeed, and the next line checks that success keeps request order, lamp2
        // second.
        assertEquals(2, moved.await().result.getSuccess().size());
        assertEquals("lamp2", moved.result.getSuccess().get(1).getDevId());
        Answer<List<AreaDeviceSummary>> summary = new Answer<>();
        area.queryDeviceSummary(summary);
        // The first category in the summary counts both moved lamps.
        assertEquals(2, summary.await().result.get(0).getCategoryInfos().get(0).getTotalCount());

        // Only Hall exists at the project's top level.
        assertEquals(1, topAreas(PROJECT).size());
        Answer<Object> sent = new Answer<>();
        area.getLightingStandardAreaDpsManagerInstance(ControlModeEnum.REMOTE).requestSwitchStatus(true, sent);
        assertNull(sent.await().errorCode);
        // The stub cloud stores each area's dps in "cl.area", keyed by the area id as a string. A
        // null errorCode above means the command was accepted.
        String dps = cloud.getStore().get("cl.area", String.valueOf(areaId)).getString("dps");
        assertTrue(JSON.parseObject(dps).getBooleanValue("switch_led"));
        Answer<Object> unloaded = new Answer<>();
        // No control mode is passed here, so the project's own mode is used. No home was loaded in
        // this test, and the call only has to come back with some error code.
        areas.newAreaInstance(PROJECT, areaId).getLightingStandardAreaDpsManagerInstance().requestSwitchStatus(true, unloaded);
        assertNotNull(unloaded.await().errorCode);
    }

    // L2: moving devices into an area that the cloud doesn't know ends the move with the error;
    // into a known one, the summary lists the moved devices.
    @Test
    public void l2MoveIntoUnknownAreaFailsToTheTransferListener() throws Exception {
        putDevice("lamp3");
        DeviceRespBean cached = new DeviceRespBean();
        cached.setDevId("lamp3");
        ITuyaDevicePlugin devices = PluginManager.service(ITuyaDevicePlugin.class);
        // Puts lamp3 into the phone's device list so getDeviceBean returns a bean for it.
        devices.getSyteNoDeviceInstance().addDevList(Collections.singletonList(cached));
        DeviceBean lamp = devices.getDataInstance().getDeviceBean("lamp3");
        Answer<Object> failed = new Answer<>();
        // Area 999 was never created, so the cloud does not know it.
        areas.newAreaInstance(PROJECT, 999).putRemoteConnectDevicesInAreaGroup(Collections.singletonList(lamp), failed);
        // A transfer listener hears the message first, then the code.
        assertEquals(CloudServer.NOT_EXISTS, failed.await().errorMessage);
        // A failed move delivers no summary.
        assertNull(failed.summary);

        Answer<Object> moved = new Answer<>();
        areas.newAreaInstance(PROJECT, createArea(PROJECT, "Store")).putRemoteConnectDevicesInAreaGroup(Collections.singletonList(lamp), moved);
        assertEquals("lamp3", moved.await().summary.getUpdateDevicesByCloudResult().getSuccess().get(0).getDevId());
    }

    // L2: in a project of a logged-in user, devices go into an area through the whole transfer
    // chain (a device the cloud doesn't know fails), the area's devices are loaded with their
    // product, and a lamp's switch report reaches the area's status listener by dp code.
    @Test
    public void l2DeviceReportReachesTheAreaStatusListener() throws Exception {
        long project = 22;
        // Seeds a home for a new account. Product p22's schema gives dp id 1 the code switch_led,
        // and the home holds one online lamp of that product.
        UserCloud.putHome(cloud.getStore(), UserCloud.newAccount("area@example.com", "pw").getUid(), project, "{\"product\":{\"p22\":"
                + "{\"id\":\"p22\",\"schemaInfo\":{\"schema\":\"[{\\\"id\\\":\\\"1\\\",\\\"code\\\":\\\"switch_led\\\",\\\"type\\\":\\\"obj\\\","
                + "\\\"mode\\\":\\\"rw\\\"}]\"}}},\"device\":{\"lamp22\":{\"devId\":\"lamp22\",\"productId\":\"p22\",\"isOnline\":true,"
                + "\"dps\":{\"1\":true}}}}");
        Answer<HomeBean> home = new Answer<>();
        // Loading the project detail brings the home and its devices onto the phone; a null
        // errorCode means it loaded.
        PluginManager.service(ITuyaLightingProjectPlugin.class).newProjectInstance(project).getProjectDetail(home);
        assertNull(home.await().errorCode);

        long areaId = createArea(project, "Lab");
        ILightingArea area = areas.newAreaInstance(project, areaId);
        Answer<Object> moved = new Answer<>();
        // "ghost" is unknown to the cloud, so it is listed as failed while lamp22 succeeds.
        area.transferDevices(Arrays.asList("lamp22", "ghost"), moved);
        DeviceTaskResultBean result = moved.await().summary.getUpdateDevicesByCloudResult();
        assertEquals("lamp22", result.getSuccess().get(0).getDevId());
        assertEquals(Collections.singletonList("ghost"), result.getFailed());

        // the area's bean, with the dps of a switch command, in the area cache
        topAreas(project);
        Answer<Object> sent = new Answer<>();
        area.getLightingStandardAreaDpsManagerInstance(ControlModeEnum.REMOTE).requestSwitchStatus(true, sent);
        sent.await();
        // Reloads the areas after the switch command, before the devices in the area are listed.
        topAreas(project);
        Answer<LightingDeviceListBean> listed = new Answer<>();
        area.queryDeviceListInArea("", 1, "", listed);
        assertEquals(1, listed.await().result.getDevices().size());
        // Listing the area's devices also loaded lamp22's product bean.
        assertNotNull(PluginManager.service(ITuyaLightingDevicePlugin.class).getDeviceManager().getProductBean("lamp22"));

        final List<Boolean> switches = new ArrayList<>();
        areas.getAreaObserverManager().registerAreaStatusChangedListener(new IAreaStatusChangedListener() {
            @Override
            public void onDpUpdate(long id, String dps) {
            }

            @Override
            public void onAreaPowerUpdate(long id, String power) {
            }

            @Override
            public void onAreaSwitchUpdate(long id, boolean isOn) {
                // Only switch changes for this area are recorded.
                if (id == areaId) {
                    switches.add(isOn);
                }
            }
        });
        // A plain MQTT client plays the lamp, publishing onto the lamp's inbound topic.
        MqttClient lamp = new MqttClient(HomeDeviceApis.broker().getUrl(), MqttClient.generateClientId(), new MemoryPersistence());
        lamp.connect();
        // Publishes at QoS 0 (at most once, no delivery guarantee), sleeping between tries, until
        // the listener records a switch change.
        UserCloud.await(() -> {
            try {
                lamp.publish("smart/mb/in/lamp22", "{\"protocol\":4,\"data\":{\"devId\":\"lamp22\",\"dps\":{\"1\":false}}}"
                        .getBytes(StandardCharsets.UTF_8), 0, false);
                Thread.sleep(50);
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so MQTT and interrupt errors are
                // rethrown as assertion failures.
                throw new AssertionError(e);
            }
            return !switches.isEmpty();
        });
        lamp.disconnect();
        // The lamp reported dp 1, code switch_led, as false, so the area is heard as switched off.
        assertEquals(Boolean.FALSE, switches.get(0));
    }

    // L2: an update event for a device that the phone doesn't hold leaves the area's device status
    // listener in place: a Wi-Fi lamp's report in the area still reaches it.
    @Test
    public void l2UnknownDeviceEventKeepsTheAreaDeviceStatusListener() throws Exception {
        long project = 24;
        UserCloud.putHome(cloud.getStore(), UserCloud.newAccount("online@example.com", "pw").getUid(), project,
                "{\"product\":{\"p24\":{\"id\":\"p24\",\"capability\":1}},\"device\":{\"lamp24\":{\"devId\":\"lamp24\","
                        + "\"productId\":\"p24\",\"isOnline\":true,\"dps\":{\"1\":true}}}}");
        UserCloud.loadHome(project);
        ILightingArea area = areas.newAreaInstance(project, createArea(project, "Hall"));
        Answer<Object> moved = new Answer<>();
        area.transferDevices(Collections.singletonList("lamp24"), moved);
        assertEquals("lamp24", moved.await().summary.getUpdateDevicesByCloudResult().getSuccess().get(0).getDevId());
        Answer<LightingDeviceListBean> listed = new Answer<>();
        area.queryDeviceListInArea("", 1, "", listed);
        assertEquals(1, listed.await().result.getDevices().size());
        final List<String> heard = new ArrayList<>();
        area.registerDeviceInStatusListener(new IAreaDeviceStatusListener() {
            @Override
            public void onDeviceInAreaStatus(String devId, AreaBean areaBean) {
                heard.add("status");
            }

            @Override
            public void onDeviceNumberChanged(String devId, long areaId) {
            }
        });
        // An update event for an id the phone does not hold; the listener registered just above
        // must survive it.
        TuyaSdk.getEventBus().post(new DevUpdateEventModel("ghost", "ghost"));
        MqttClient lamp = new MqttClient(HomeDeviceApis.broker().getUrl(), MqttClient.generateClientId(), new MemoryPersistence());
        lamp.connect();
        try {
            // At most 40 tries, each publishing, sleeping and then idling the main looper so that
            // posted callbacks reach the listener.
            for (int i = 0; i < 40 && heard.isEmpty(); i++) {
                lamp.publish("smart/mb/in/lamp24", "{\"protocol\":4,\"data\":{\"devId\":\"lamp24\",\"dps\":{\"1\":false}}}"
                        .getBytes(StandardCharsets.UTF_8), 0, false);
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            lamp.disconnect();
        }
        // Maps "nothing heard" to null, so a failure shows null instead of throwing on an empty
        // list.
        assertEquals("status", heard.isEmpty() ? null : heard.get(0));
    }

    // L2: a lamp that sits on a mesh moves through the whole transfer chain from one area of its
    // project to another: the cloud saves it to the new area, which lists it, and the old one not.
    @Test
    public void l2MeshLampMovesBetweenAreas() throws Exception {
        long project = 23;
        UserCloud.putHome(cloud.getStore(), UserCloud.newAccount("mesh@example.com", "pw").getUid(), project,
                "{\"device\":{\"lamp-m1\":{\"devId\":\"lamp-m1\",\"meshId\":\"m1\"}}}");
        UserCloud.loadHome(project);
        long hall = createArea(project, "Hall");
        long lab = createArea(project, "Lab");
        Answer<DeviceTaskResultBean> put = new Answer<>();
        // Puts the lamp into Hall first so the later transfer is a move between two areas.
        areas.newAreaInstance(project, hall).requestPutDeviceInArea(Collections.singletonList("lamp-m1"), put);
        assertEquals(1, put.await().result.getSuccess().size());
        Answer<Object> moved = new Answer<>();
        areas.newAreaInstance(project, lab).transferDevices(Collections.singletonList("lamp-m1"), moved);
        // The first filter group lists the lamp among the devices transferred to the new area.
        assertEquals(Collections.singletonList("lamp-m1"), moved.await().summary.getFilterGroups().get(0).getTransfer2NewAreaDevIds());
        // Reloads the areas before each one's device list is queried.
        topAreas(project);
        for (long areaId : new long[]{hall, lab}) {
            Answer<LightingDeviceListBean> listed = new Answer<>();
            areas.newAreaInstance(project, areaId).queryDeviceListInArea("", 1, "", listed);
            // Lab lists the lamp once and Hall lists nothing.
            assertEquals(areaId == lab ? 1 : 0, listed.await().result.getDevices().size());
        }
    }

    // L2: a settings change tells each setting that changed once; the collected area is listed
    // in the project's collection.
    @Test
    public void l2SettingsTellEachChangedSetting() throws Exception {
        long areaId = createArea(PROJECT, "Desk");
        final List<String> told = new ArrayList<>();
        // Records each setting callback with its new value, in the order the callbacks fire.
        areas.getAreaObserverManager().registerAreaSettingChangeObserver(new OnAreaSettingChangeObserver() {
            @Override
            public void onAreaCollectionStatusChanged(long id, int status) {
                told.add("collection " + status);
            }

            @Override
            public void onAreaCurrentBrightnessChanged(long id, int brightness) {
                told.add("brightness " + brightness);
            }

            @Override
            public void onAreaQuickSwitchStatusChanged(long id, int status) {
                told.add("quick " + status);
            }
        });
        ILightingArea area = areas.newAreaInstance(PROJECT, areaId);
        AreaSetting collect = new AreaSetting();
        collect.setAreaId(areaId);
        // The first change sets only the collection status.
        collect.setCollectionStatus(1);
        Answer<AreaSetting> collected = new Answer<>();
        area.changeAreaSettings(collect, collected);
        collected.await();
        AreaSetting quick = new AreaSetting();
        quick.setAreaId(areaId);
        quick.setQuickSwitchStatus(1);
        // The second change leaves collection status unset, so only quick switch and brightness
        // are reported, in that order, and collection is not reported again.
        quick.setCurrentBrightness(40);
        Answer<AreaSetting> switched = new Answer<>();
        area.changeAreaSettings(quick, switched);
        switched.await();
        assertEquals(Arrays.asList("collection 1", "quick 1", "brightness 40"), told);

        Answer<List<AreaBean>> collection = new Answer<>();
        PluginManager.service(ITuyaLightingProjectPlugin.class).newProjectInstance(PROJECT).getCollectionAreaList(false, collection);
        // The collected area is the first entry in the project's collection list.
        assertEquals(areaId, collection.await().result.get(0).getAreaId());
    }
}
