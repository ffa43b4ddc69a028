/*
 * Runs the device, home, group and timer APIs of the SDK against an in-process cloud stub from
 * UserCloud, which setUp seeds with home 7 holding product p1, devices d1 and d2, and group 9. The
 * calls are asynchronous, so tests wait, through await or UserCloud.Outcome, by idling
 * Robolectric's main looper and sleeping until a callback sets a flag. The MQTT tests add a Paho
 * client on the stub broker that acts as the device: it subscribes to the out topic to see the
 * app's commands and publishes reports on the in topic. Results are checked both in the SDK's data
 * instance and directly in the cloud store.
 */
package com.tuya.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.device.bean.cache.DeviceCacheBean;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.home.sdk.api.ITuyaGroupModel;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.interior.api.ITuyaGroupPlugin;
import com.tuya.smart.interior.api.ITuyaHomePlugin;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.GroupDeviceBean;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IGetTimerWithTaskCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.IResultStatusCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.Timer;
import com.tuya.smart.sdk.bean.TimerTask;
import com.tuya.smart.stubs.cloud.CloudServer;
import com.tuya.smart.stubs.cloud.HomeDeviceApis;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The device plugin's home data from the cloud, and dps to and from a device through the
 * MQTT channel (jobs A5 device cache views, P4 data points by MQTT).
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePluginTest {
    /**
     * The home id under which setUp stores the home; loadHome and getHomeBean read it back by this
     * id.
     */
    private static final long HOME = 7;
    private UserCloud env;
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        env = new UserCloud();
        cloud = env.cloud;
        // Registers the owner and seeds the home: product p1 with one rw dp 1 coded switch_led, d1
        // online with dp 1 true, d2 with no dps, and group 9 over both. The tests rely on the
        // session that register leaves, which is why homesAreTheirAccountsOwn can create a home at
        // once and gets an empty list, not a session error, after registering a second account.
        UserCloud.putHome(cloud.getStore(), env.register("dora@example.com", "pw").getUid(), HOME, "{\"product\":{\"p1\":{\"id\":\"p1\","
                + "\"capability\":1,\"schemaInfo\":{\"schema\":\"[{\\\"id\\\":\\\"1\\\",\\\"code\\\":\\\"switch_led\\\",\\\"type\\\":\\\"obj\\\","
                + "\\\"mode\\\":\\\"rw\\\"}]\"}}},\"device\":{\"d1\":{\"devId\":\"d1\",\"name\":\"Lamp\",\"productId\":\"p1\",\"isOnline\":true,"
                + "\"dps\":{\"1\":true},\"communication\":{\"communicationNode\":\"d1\"}},\"d2\":{\"devId\":\"d2\",\"name\":\"Spot\","
                + "\"productId\":\"p1\",\"dps\":{}}},\"group\":{\"9\":{\"id\":9,\"name\":\"Living\",\"devIds\":[\"d1\",\"d2\"]}}}");
    }

    @After
    public void tearDown() {
        // The stub cloud is stopped after each test, and every setUp builds a new one.
        cloud.stop();
    }

    /**
     * Polls for up to 500 rounds of idling plus a 10 ms sleep, about five seconds, so that
     * callbacks posted to the main looper can run; it fails with the given message if the flag
     * never becomes true.
     */
    private static void await(String what, boolean[] done) throws InterruptedException {
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what, done[0]);
    }

    /** Calls back the IResultCallback of a call, and fails the test on an error. */
    private static IResultCallback succeeds(final boolean[] done) {
        return new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                throw new AssertionError(code + " " + error);
            }

            @Override
            public void onSuccess() {
                done[0] = true;
            }
        };
    }

    private static MqttClient deviceClient(String topic, final BlockingQueue<JSONObject> received) throws Exception {
        // Each client gets a generated id and in-memory persistence, so two clients never clash on
        // the broker and nothing is written to disk.
        MqttClient device = new MqttClient(HomeDeviceApis.broker().getUrl(), MqttClient.generateClientId(), new MemoryPersistence());
        device.connect();
        // Each payload is decoded as UTF-8 JSON into the queue, which the test thread then polls
        // with a timeout.
        device.subscribe(topic, (t, message) ->
                received.add(JSON.parseObject(new String(message.getPayload(), StandardCharsets.UTF_8))));
        return device;
    }

    @Test
    public void homeDevicesFromTheCloudAreReadBackThroughTheDataInstance() throws Exception {
        // loadHome fills the data instance from the cloud, so the reads below are direct lookups
        // in the cache.
        UserCloud.loadHome(HOME);

        HomeBean home = TuyaHomeSdk.getDataInstance().getHomeBean(HOME);
        assertEquals("Flat", home.getName());
        assertEquals(2, home.getDeviceList().size());
        DeviceBean lamp = TuyaHomeSdk.getDataInstance().getDeviceBean("d1");
        assertEquals("Lamp", lamp.getName());
        assertEquals(Boolean.TRUE, lamp.getDps().get("1"));
        // The schema map comes from product p1's schema string, so dp 1 carries the code
        // switch_led.
        assertEquals("switch_led", lamp.getSchemaMap().get("1").getCode());
        assertTrue(lamp.isCloudOnline());
        // the cache beans of 008_device read the same data
        assertEquals("p1", new DeviceCacheBean("d1").getProductId());
        // DeviceCacheBean is built from the device id alone and reads the same cached data that
        // loadHome filled.
        assertTrue(new DeviceCacheBean("d1").isWifiDevice());
    }

    @Test
    public void dpsGoToTheBrokerAndReportsComeToTheDeviceListener() throws Exception {
        UserCloud.loadHome(HOME);
        final BlockingQueue<JSONObject> toDevice = new LinkedBlockingQueue<>();
        // The commands the app sends to d1 appear on d1's out topic.
        MqttClient device = deviceClient("smart/mb/out/d1", toDevice);

        ITuyaDevice lamp = TuyaHomeSdk.newDeviceInstance("d1");
        final boolean[] sent = {false};
        lamp.publishDps("{\"1\":false}", succeeds(sent));
        await("dps sent", sent);
        // The command can arrive after onSuccess, so the queue is polled with a timeout instead of
        // being read at once.
        JSONObject command = toDevice.poll(5, TimeUnit.SECONDS);
        assertNotNull("no command at the device", command);
        // Commands from the app carry protocol 5; the report the device publishes below uses
        // protocol 4.
        assertEquals(5, command.getIntValue("protocol"));
        assertEquals(Boolean.FALSE, command.getJSONObject("data").getJSONObject("dps").get("1"));

        final String[] reported = {null};
        // The listener is registered after the publish, so only the report published next can set
        // reported.
        lamp.registerDevListener(new IDevListener() {
            @Override
            public void onDpUpdate(String devId, String dpStr) {
                reported[0] = dpStr;
            }

            @Override
            public void onRemoved(String devId) {
            }

            @Override
            public void onStatusChanged(String devId, boolean online) {
            }

            @Override
            public void onNetworkStatusChanged(String devId, boolean status) {
            }

            @Override
            public void onDevInfoUpdate(String devId) {
            }
        });
        // The report goes on d1's in topic, as if the device sent it, with QoS 0 and not retained.
        device.publish("smart/mb/in/d1", "{\"protocol\":4,\"data\":{\"devId\":\"d1\",\"dps\":{\"1\":false}}}"
                .getBytes(StandardCharsets.UTF_8), 0, false);
        for (int i = 0; i < 500 && reported[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no report at the listener", reported[0]);
        assertEquals(Boolean.FALSE, JSON.parseObject(reported[0]).get("1"));
        // Besides reaching the listener, the report also updated the cached dps of d1.
        assertEquals(Boolean.FALSE, TuyaHomeSdk.getDataInstance().getDeviceBean("d1").getDps().get("1"));
        device.disconnect();
        lamp.onDestroy();
    }

    @Test
    public void groupDpsReachEveryDeviceOfTheGroup() throws Exception {
        UserCloud.loadHome(HOME);
        BlockingQueue<JSONObject> toDevices = new LinkedBlockingQueue<>();
        // The + wildcard subscribes to every device's out topic, so one queue gathers the commands
        // for d1 and d2 in whatever order they arrive.
        MqttClient devices = deviceClient("smart/mb/out/+", toDevices);

        final boolean[] sent = {false};
        TuyaHomeSdk.newGroupInstance(9).publishDps("{\"1\":true}", succeeds(sent));
        await("group dps sent", sent);
        JSONObject first = toDevices.poll(5, TimeUnit.SECONDS);
        JSONObject second = toDevices.poll(5, TimeUnit.SECONDS);
        assertNotNull("a device of the group got nothing", second);
        // The device ids are compared as sets because the two commands can arrive in either order.
        assertEquals(new HashSet<>(Arrays.asList("d1", "d2")), new HashSet<>(Arrays.asList(
                first.getJSONObject("data").getString("devId"), second.getJSONObject("data").getString("devId"))));
        devices.disconnect();
    }

    @Test
    public void renameGoesThroughTheCloudAndIsReadBack() throws Exception {
        UserCloud.loadHome(HOME);
        final boolean[] renamed = {false};
        TuyaHomeSdk.newDeviceInstance("d2").renameDevice("Desk spot", succeeds(renamed));
        await("renamed", renamed);
        assertEquals("Desk spot", TuyaHomeSdk.getDataInstance().getDeviceBean("d2").getName());
        // The new name is checked both in the local cache and in the cloud store's device record.
        assertEquals("Desk spot", cloud.getStore().find(HomeDeviceApis.DEVICE, "d2").getString("name"));
    }

    @Test
    public void anUnknownHomeIsAnError() throws Exception {
        // Outcome serves as the callback; await waits until it holds a result and then returns it.
        UserCloud.Outcome<HomeBean> loaded = new UserCloud.Outcome<>();
        TuyaHomeSdk.newHomeInstance(404).getHomeDetail(loaded);
        assertEquals(CloudServer.NOT_EXISTS, loaded.await().errorCode);
        // A failed load leaves no home 404 in the cache.
        assertNull(TuyaHomeSdk.getDataInstance().getHomeBean(404));
    }

    /** The names of the homes that the home plugin lists, or the error code. */
    private static Object homeNames() {
        UserCloud.Outcome<Object> listed = new UserCloud.Outcome<>();
        PluginManager.service(ITuyaHomePlugin.class).getHomeManagerInstance().queryHomeList(new ITuyaGetHomeListCallback() {
            @Override
            public void onSuccess(List<HomeBean> homes) {
                List<String> names = new java.util.ArrayList<>();
                for (HomeBean home : homes) {
                    names.add(home.getName());
                }
                listed.onSuccess(names);
            }

            @Override
            public void onError(String errorCode, String error) {
                listed.onError(errorCode, error);
            }
        });
        // Returns the list of names on success and the error code string otherwise, so a single
        // assertEquals can check either case.
        return listed.await().success ? listed.result : listed.errorCode;
    }

    // The home plugin: a home created is its account's own; without a session the homes are
    // refused, and another account sees none of them nor their devices.
    @Test
    public void homesAreTheirAccountsOwn() {
        UserCloud.Outcome<HomeBean> created = new UserCloud.Outcome<>();
        // The home is created under the account registered in setUp, so the listing shows the
        // seeded Flat first and then Cabin.
        PluginManager.service(ITuyaHomePlugin.class).getHomeManagerInstance().createHome("Cabin", "Alps", "46.5", "8.0", 1, created);
        assertTrue(created.await().success);
        assertEquals(Arrays.asList("Flat", "Cabin"), homeNames());

        env.logout();
        // After logout the list call fails with the session error code instead of returning an
        // empty list.
        assertEquals("USER_SESSION_INVALID", homeNames());
        env.register("eve@example.com", "pw");
        // The new account sees no homes, because the seeded and created homes belong to the first
        // account.
        assertEquals(Collections.emptyList(), homeNames());
        UserCloud.Outcome<Void> renamed = new UserCloud.Outcome<>();
        TuyaHomeSdk.newDeviceInstance("d2").renameDevice("Mine", renamed);
        // Renaming the other account's device fails as not found, and the cloud store keeps the
        // old name Spot.
        assertEquals(CloudServer.NOT_EXISTS, renamed.await().errorCode);
        assertEquals("Spot", cloud.getStore().find(HomeDeviceApis.DEVICE, "d2").getString("name"));
    }

    // The group plugin: a group created in the cloud with a device of the home takes another, and
    // reads back with both; its device list puts them in the device cache.
    @Test
    public void groupModelCreatesEditsAndReadsGroups() {
        ITuyaGroupModel groups = PluginManager.service(ITuyaGroupPlugin.class).newGroupModelInstance();
        UserCloud.Outcome<GroupBean> created = new UserCloud.Outcome<>();
        groups.createNewGroup(HOME, 0, "p1", 0, "Desk", Collections.singletonList("d1"), created);
        // The group id used by every later call comes from the create result.
        long groupId = created.await().result.getId();
        UserCloud.Outcome<Boolean> edited = new UserCloud.Outcome<>();
        groups.editGroupDevices(groupId, true, Collections.singletonList("d2"), edited);
        assertTrue(edited.await().success);

        UserCloud.Outcome<GroupBean> info = new UserCloud.Outcome<>();
        groups.getGroupInfo(groupId, 0, info);
        assertEquals("Desk", info.await().result.getName());
        // A device count of 2 shows that the edit added d2 next to d1.
        assertEquals(2, info.result.getDeviceNum());
        UserCloud.Outcome<List<GroupDeviceBean>> devices = new UserCloud.Outcome<>();
        groups.getGroupDeviceList(groupId, 0, null, null, devices);
        assertEquals(2, devices.await().result.size());
        // Listing the group's devices put d2 into the device cache with its cloud name Spot; this
        // test never calls loadHome.
        assertEquals("Spot", TuyaHomeSdk.getDataInstance().getDeviceBean("d2").getName());
        UserCloud.Outcome<Boolean> unknown = new UserCloud.Outcome<>();
        groups.editGroupDevices(404, true, Collections.singletonList("d2"), unknown);
        // Editing group 404, which does not exist, ends in NOT_EXISTS.
        assertEquals(CloudServer.NOT_EXISTS, unknown.await().errorCode);
    }

    // P9: a timer added with its task is listed by the cloud, and an edit replaces its action
    @Test
    public void timersWithTaskGoThroughTheCloud() throws Exception {
        final boolean[] added = {false};
        // A timer in category light for d1, with loop string 0111110, whose action sets dp 1 to
        // true at 07:30.
        TuyaHomeSdk.getTimerManagerInstance().addTimerWithTask("light", "d1", "0111110",
                JSON.parseObject("{\"1\":true}"), "07:30", statusSucceeds(added));
        await("timer added", added);

        final TimerTask[] task = {null};
        IGetTimerWithTaskCallback listed = new IGetTimerWithTaskCallback() {
            @Override
            public void onSuccess(TimerTask timerTask) {
                task[0] = timerTask;
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                throw new AssertionError(errorCode + " " + errorMsg);
            }
        };
        TuyaHomeSdk.getTimerManagerInstance().getTimerWithTask("light", "d1", listed);
        // Polls the same way as await, until the listing callback fills task.
        for (int i = 0; i < 500 && task[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // This test adds only one timer, so the first timer of the task is the one just added.
        Timer timer = task[0].getTimerList().get(0);
        assertEquals("07:30", timer.getTime());
        assertEquals(Boolean.TRUE, JSON.parseObject(timer.getValue()).get("1"));

        final boolean[] updated = {false};
        // Replaces the timer's loops and its action with a JSON array of one entry: dp 1 false at
        // 22:00.
        TuyaHomeSdk.getTimerManagerInstance().updateTimerWithTask("light", "d1", timer.getTimerId(), "1000001",
                "[{\"dps\":{\"1\":false},\"time\":\"22:00\"}]", statusSucceeds(updated));
        await("timer updated", updated);
        // The timer is checked directly in the store's linkage.timer record under the timer id,
        // where the value field holds the dps as a JSON string.
        JSONObject kept = cloud.getStore().find("linkage.timer", timer.getTimerId());
        assertEquals("22:00", kept.getString("time"));
        assertEquals(Boolean.FALSE, JSON.parseObject(kept.getString("value")).get("1"));
    }

    /**
     * Does the same job as succeeds, but for the status callback type the timer calls take.
     */
    private static IResultStatusCallback statusSucceeds(final boolean[] done) {
        return new IResultStatusCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                throw new AssertionError(errorCode + " " + errorMsg);
            }
        };
    }

    // P6: a lost network reaches the device listener (the panel's network event)
    @Test
    public void aLostNetworkReachesTheDeviceListener() throws Exception {
        UserCloud.loadHome(HOME);
        final Boolean[] status = {null};
        ITuyaDevice lamp = TuyaHomeSdk.newDeviceInstance("d1");
        lamp.registerDevListener(new IDevListener() {
            @Override
            public void onDpUpdate(String devId, String dpStr) {
            }

            @Override
            public void onRemoved(String devId) {
            }

            @Override
            public void onStatusChanged(String devId, boolean online) {
            }

            @Override
            public void onNetworkStatusChanged(String devId, boolean available) {
                status[0] = available;
            }

            @Override
            public void onDevInfoUpdate(String devId) {
            }
        });
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network set, the connectivity broadcast below reads as a lost network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The broadcast is delivered through the main looper, so the looper is idled before the
        // check.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The listener must have received available set to false.
        assertEquals(Boolean.FALSE, status[0]);
        lamp.onDestroy();
    }
}
