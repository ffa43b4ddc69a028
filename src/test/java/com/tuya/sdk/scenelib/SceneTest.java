/*
 * Tests scenes through SceneApi and the related scene helpers against a stub cloud and its MQTT
 * broker. Scenes are created, sorted, enabled and triggered. A trigger is observed at the broker
 * as one published message per device action, and the run's logs are read back from the cloud.
 * Weather cities, conditions and log details come from records put straight into the store. A
 * device scene command is checked for its timeout by advancing the Robolectric main looper.
 */
package com.tuya.sdk.scenelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.bean.scene.ConditionAllBean;
import com.tuya.smart.home.sdk.bean.scene.ConditionRespBean;
import com.tuya.smart.home.sdk.bean.scene.PlaceFacadeBean;
import com.tuya.smart.home.sdk.bean.scene.SceneIdBean;
import com.tuya.smart.home.sdk.bean.scene.SceneLogDetailBean;
import com.tuya.smart.home.sdk.bean.scene.SceneLogResBean;
import com.tuya.smart.stubs.cloud.CloudServer;
import com.tuya.smart.stubs.cloud.CloudStore;
import com.tuya.smart.home.sdk.bean.scene.SceneBean;
import com.tuya.smart.stubs.cloud.HomeDeviceApis;
import com.tuya.smart.stubs.cloud.SceneCloudApis;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * SC1: scenes created, listed and triggered through SceneApi; a scene command to a device.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    private UserCloud env;
    private User me;
    /**
     * Copies of the messages SceneIdModel posts, in arrival order.
     */
    private final List<Message> heard = new ArrayList<>();
    /**
     * Message.obtain copies the message because Android recycles the original after dispatch.
     * List.add returns true, so the message is reported as handled.
     */
    private final Handler.Callback hear = message -> heard.add(Message.obtain(message));

    @Before
    public void setUp() throws Exception {
        env = new UserCloud();
        me = env.register("gus@example.com", "pw");
    }

    @After
    public void tearDown() {
        env.cloud.stop();
    }

    // SC1: a created scene is listed; its run sends each device action to the played device
    // through the broker, and the home's scene logs list the run with the actions as its details, as
    // do the logs of a device that it reached
    @Test
    public void sc1SceneCreatedListedAndTriggered() throws Exception {
        // Home 5 of the registered user holds the two devices that scene r10's actions address.
        UserCloud.putHome(env.cloud.getStore(), me.getUid(), 5, "{\"device\":{\"lamp\":{\"devId\":\"lamp\"},\"heater\":{\"devId\":\"heater\"}}}");
        SceneApi api = new SceneApi();
        SceneBean scene = new SceneBean();
        scene.setName("Good night");
        UserCloud.Outcome<SceneBean> created = new UserCloud.Outcome<>();
        api.createScene(5L, scene, created);
        assertTrue(created.await().success);

        UserCloud.Outcome<ArrayList<SceneBean>> listed = new UserCloud.Outcome<>();
        api.listScenes(5L, listed);
        assertEquals(1, listed.await().result.size());
        assertEquals("Good night", listed.result.get(0).getName());
        assertEquals(created.result.getId(), listed.result.get(0).getId());

        // the SDK's scene bean carries no device actions: a scene with actions is made in the cloud
        env.cloud.getStore().put(SceneCloudApis.SCENES, "r10", JSON.parseObject("{\"id\":\"r10\",\"gid\":5,\"actions\":"
                + "[{\"devId\":\"lamp\",\"dps\":{\"1\":true,\"3\":900}},{\"devId\":\"heater\",\"dps\":{\"2\":24}}]}"));
        BlockingQueue<JSONObject> played = new LinkedBlockingQueue<>();
        // Connects to the stub broker as a device would. The single-level wildcard "+" subscribes
        // to every device's outgoing topic.
        MqttClient devices = new MqttClient(HomeDeviceApis.broker().getUrl(), MqttClient.generateClientId(), new MemoryPersistence());
        devices.connect();
        devices.subscribe("smart/mb/out/+", (topic, message) -> played.add(JSON.parseObject(new String(message.getPayload(), StandardCharsets.UTF_8))));

        UserCloud.Outcome<Boolean> triggered = new UserCloud.Outcome<>();
        api.triggerRule("r10", triggered);
        assertTrue(triggered.await().success);
        // Each poll waits up to 5 seconds. The lamp is expected first because its action comes
        // first in r10.
        JSONObject lamp = played.poll(5, TimeUnit.SECONDS).getJSONObject("data");
        JSONObject heater = played.poll(5, TimeUnit.SECONDS).getJSONObject("data");
        devices.disconnect();
        assertEquals("lamp", lamp.getString("devId"));
        assertEquals(900, lamp.getJSONObject("dps").getIntValue("3"));
        assertEquals("heater", heater.getString("devId"));
        assertEquals(24, heater.getJSONObject("dps").getIntValue("2"));

        // The trigger wrote a log run with ruleId r10. Its eventId is used to look up the details.
        JSONObject run = env.cloud.getStore().list(SceneCloudApis.LOGS).get(0);
        assertEquals("r10", run.getString("ruleId"));
        UserCloud.Outcome<ArrayList<SceneLogDetailBean>> details = new UserCloud.Outcome<>();
        // The window from 0 to now contains the run. Its two details match the two actions.
        api.querySceneLogDetail(5L, run.getString("eventId"), 0, System.currentTimeMillis(), 0, details);
        assertEquals(2, details.await().result.size());

        // the SDK's log page bean carries none of the page: the page is read from the answer
        String[] answer = new String[1];
        // Overrides onSuccess to keep the raw result string before passing the call on, since the
        // page is read from that string.
        UserCloud.Outcome<SceneLogResBean> lampLogs = new UserCloud.Outcome<SceneLogResBean>() {
            @Override
            public void onSuccess(BusinessResponse response, SceneLogResBean result, String apiName) {
                answer[0] = response.getResult();
                super.onSuccess(response, result, apiName);
            }
        };
        // Queries the lamp's logs in home 5 with a limit of 20. The run reached the lamp, so
        // exactly one entry is expected.
        api.querySceneLogsByDevice(5L, "lamp", 0, System.currentTimeMillis(), 20, null, 0, lampLogs);
        assertTrue(lampLogs.await().success);
        JSONObject page = JSON.parseObject(answer[0]);
        assertEquals(1, page.getIntValue("totalCount"));
        assertEquals(run.getString("eventId"), page.getJSONArray("datas").getJSONObject(0).getString("eventId"));
    }

    /**
     * Creates an enabled scene in home 5 and returns the id the cloud assigned; a failed create
     * would fail on the null result.
     */
    private static String create(SceneApi api, String name) {
        SceneBean scene = new SceneBean();
        scene.setName(name);
        scene.setEnabled(true);
        UserCloud.Outcome<SceneBean> created = new UserCloud.Outcome<>();
        api.createScene(5L, scene, created);
        return created.await().result.getId();
    }

    // SC1: rules keep the order that a sort sends and the enable state that a change sends, an
    // unknown rule is refused; SceneIdModel gets a scene group id for a gateway
    @Test
    public void sc1RulesKeepOrderAndEnableStateAndGatewaysGetSceneIds() {
        SceneApi api = new SceneApi();
        String morning = create(api, "Morning");
        String evening = create(api, "Evening");
        UserCloud.Outcome<Boolean> sorted = new UserCloud.Outcome<>();
        // Sends evening before morning, the reverse of creation order, so the listed order can
        // only come from the sort.
        api.sortRules(5L, Arrays.asList(evening, morning), sorted);
        assertTrue(sorted.await().success);
        UserCloud.Outcome<Boolean> changed = new UserCloud.Outcome<>();
        api.changeRuleEnabled(false, evening, changed);
        assertTrue(changed.await().success);
        UserCloud.Outcome<ArrayList<SceneBean>> listed = new UserCloud.Outcome<>();
        api.listScenes(5L, listed);
        assertEquals(Arrays.asList(evening, morning), Arrays.asList(listed.await().result.get(0).getId(), listed.result.get(1).getId()));
        assertFalse(listed.result.get(0).isEnabled());
        UserCloud.Outcome<Boolean> unknown = new UserCloud.Outcome<>();
        // Rule r404 was never created, so the cloud refuses it with NOT_EXISTS.
        api.enableRuleAt("r404", 60, unknown);
        assertEquals(CloudServer.NOT_EXISTS, unknown.await().errorCode);

        env.cloud.getStore().put(HomeDeviceApis.DEVICE, "gw1", JSON.parseObject("{\"devId\":\"gw1\",\"homeId\":5}"));
        // The handler runs on the main looper, so the loaded ids arrive as a message to hear; the
        // wait below polls until it arrives.
        new SceneIdModel(new SafeHandler(Looper.getMainLooper(), hear)).loadSceneIds(Collections.singletonList("gw1"));
        UserCloud.await(() -> !heard.isEmpty());
        assertEquals(SceneIdModel.MSG_SUCCESS, heard.get(0).what);
        // The success message's obj is the list of scene id beans, one for gw1, and gw1 gets scene
        // id 1.
        SceneIdBean id = ((List<SceneIdBean>) heard.get(0).obj).get(0);
        assertEquals("gw1", id.getGwId());
        assertEquals(1, id.getSceneId());
    }

    // SC1: weather cities, conditions and the details of a scene log are what the cloud holds;
    // an unknown city or log is refused
    @Test
    public void sc1WeatherConditionsAndLogsComeFromTheCloud() {
        CloudStore store = env.cloud.getStore();
        // Two cities in different countries, so the country query for CN matches only city 11.
        store.put(SceneCloudApis.CITIES, "11", JSON.parseObject("{\"cityId\":11,\"countryCode\":\"CN\",\"lon\":120.1,\"lat\":30.3}"));
        store.put(SceneCloudApis.CITIES, "12", JSON.parseObject("{\"cityId\":12,\"countryCode\":\"FR\",\"lon\":2.3,\"lat\":48.8}"));
        store.put(SceneCloudApis.ENV_CONDITIONS, "temp", JSON.parseObject("{\"entityId\":\"temp\"}"));
        store.put(SceneCloudApis.CONDITIONS, "5", JSON.parseObject("{\"envConds\":[]}"));
        // Log e1 has time 100, inside the 0 to 1000 window of the log queries below, and one
        // detail.
        store.put(SceneCloudApis.LOGS, "e1", JSON.parseObject("{\"eventId\":\"e1\",\"gid\":5,\"time\":100,\"details\":[{\"id\":\"a1\"}]}"));
        SceneApi api = new SceneApi();

        UserCloud.Outcome<ArrayList<PlaceFacadeBean>> cities = new UserCloud.Outcome<>();
        api.queryCityListByCountry("CN", cities);
        assertEquals(1, cities.await().result.size());
        UserCloud.Outcome<PlaceFacadeBean> near = new UserCloud.Outcome<>();
        // The position is close to city 12's coordinates; only success is asserted.
        api.queryCityByPosition("2.2", "48.9", near);
        assertTrue(near.await().success);
        UserCloud.Outcome<PlaceFacadeBean> city = new UserCloud.Outcome<>();
        // City id 404 is not stored, so the call is refused with NOT_EXISTS.
        api.queryCityById(404, city);
        assertEquals(CloudServer.NOT_EXISTS, city.await().errorCode);
        UserCloud.Outcome<ArrayList<ConditionRespBean>> env = new UserCloud.Outcome<>();
        api.queryEnvConditions(false, env);
        assertEquals(1, env.await().result.size());
        UserCloud.Outcome<ConditionAllBean> all = new UserCloud.Outcome<>();
        api.queryAllConditions(5L, false, all);
        assertTrue(all.await().success);

        UserCloud.Outcome<SceneLogResBean> logs = new UserCloud.Outcome<>();
        api.querySceneLogs(5L, 0, 1000, 20, null, 0, logs);
        assertTrue(logs.await().success);
        UserCloud.Outcome<ArrayList<SceneLogDetailBean>> details = new UserCloud.Outcome<>();
        api.querySceneLogDetail(5L, "e1", 0, 1000, 0, details);
        assertEquals(1, details.await().result.size());
        UserCloud.Outcome<ArrayList<SceneLogDetailBean>> unknown = new UserCloud.Outcome<>();
        // e404 has no stored log, so the detail query is refused with NOT_EXISTS, unlike e1.
        api.querySceneLogDetail(5L, "e404", 0, 1000, 0, unknown);
        assertEquals(CloudServer.NOT_EXISTS, unknown.await().errorCode);
    }

    // SC1: a scene command that the device never echoes ends in the sender's timeout error
    @Test
    public void sc1SceneCommandWithoutEchoTimesOut() {
        // Product p1's schema defines dp 1. Device d1 is online, uses that product and has dps 1
        // true, so the command to set dp 1 false is accepted and then waits for an echo.
        UserCloud.putHome(env.cloud.getStore(), me.getUid(), 7, "{\"product\":{\"p1\":{\"id\":\"p1\",\"capability\":1,\"schemaInfo\":"
                + "{\"schema\":\"[{\\\"id\\\":\\\"1\\\",\\\"code\\\":\\\"switch_led\\\",\\\"type\\\":\\\"obj\\\",\\\"mode\\\":\\\"rw\\\"}]\"}}},"
                + "\"device\":{\"d1\":{\"devId\":\"d1\",\"name\":\"Lamp\",\"productId\":\"p1\",\"isOnline\":true,"
                + "\"dps\":{\"1\":true},\"communication\":{\"communicationNode\":\"d1\"}}}}");
        // Loads home 7 so the sender can find d1 and its product.
        UserCloud.loadHome(7);

        UserCloud.Outcome<Void> sent = new UserCloud.Outcome<>();
        new DeviceSceneSender().sendScene("d1", Collections.<String, Object>singletonMap("1", false), sent);
        // After 4900 ms the send is still pending. After a further 200 ms, 5100 ms in total, it
        // has failed with 103201, so the timeout lies above 4900 and at most 5100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(!sent.done);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("103201", sent.errorCode);
    }
}
