package com.tuya.sdk.scenelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.bean.scene.SceneBean;
import com.tuya.smart.stubs.cloud.HomeDeviceApis;
import com.tuya.smart.stubs.cloud.SceneCloudApis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/**
 * SC1: scenes created, listed and triggered through SceneApi; a scene command to a device.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    private UserCloud env;

    @Before
    public void setUp() throws Exception {
        env = new UserCloud();
        env.register("gus@example.com", "pw");
    }

    @After
    public void tearDown() {
        env.cloud.stop();
    }

    /** A listener that hands its outcome to an Outcome. */
    private static <T> Business.ResultListener<T> to(final UserCloud.Outcome<T> outcome) {
        return new Business.ResultListener<T>() {
            @Override
            public void onSuccess(BusinessResponse response, T result, String api) {
                outcome.onSuccess(result);
            }

            @Override
            public void onFailure(BusinessResponse response, T result, String api) {
                outcome.onError(response.getErrorCode(), response.getErrorMsg());
            }
        };
    }

    @Test
    public void sc1SceneCreatedListedAndTriggered() {
        SceneApi api = new SceneApi();
        SceneBean scene = new SceneBean();
        scene.setName("Good night");
        UserCloud.Outcome<SceneBean> created = new UserCloud.Outcome<>();
        api.createScene(5L, scene, to(created));
        assertTrue(created.await().success);

        UserCloud.Outcome<ArrayList<SceneBean>> listed = new UserCloud.Outcome<>();
        api.listScenes(5L, to(listed));
        assertEquals(1, listed.await().result.size());
        assertEquals("Good night", listed.result.get(0).getName());
        assertEquals(created.result.getId(), listed.result.get(0).getId());

        UserCloud.Outcome<Boolean> triggered = new UserCloud.Outcome<>();
        api.triggerRule(created.result.getId(), to(triggered));
        assertTrue(triggered.await().success);
        assertEquals(created.result.getId(), env.cloud.getStore().list(SceneCloudApis.RUNS).get(0).getString("ruleId"));
    }

    // SC1: a scene command that the device never echoes ends in the sender's timeout error
    @Test
    public void sc1SceneCommandWithoutEchoTimesOut() {
        env.cloud.getStore().put(HomeDeviceApis.HOME, "7", JSON.parseObject("{\"homeId\":7,\"name\":\"Flat\",\"admin\":true}"));
        env.cloud.getStore().put(HomeDeviceApis.PRODUCT, "p1", JSON.parseObject(
                "{\"id\":\"p1\",\"capability\":1,\"schemaInfo\":{\"schema\":"
                        + "\"[{\\\"id\\\":\\\"1\\\",\\\"code\\\":\\\"switch_led\\\",\\\"type\\\":\\\"obj\\\",\\\"mode\\\":\\\"rw\\\"}]\"}}"));
        env.cloud.getStore().put(HomeDeviceApis.DEVICE, "d1", JSON.parseObject(
                "{\"devId\":\"d1\",\"homeId\":7,\"name\":\"Lamp\",\"productId\":\"p1\",\"isOnline\":true,"
                        + "\"dps\":{\"1\":true},\"communication\":{\"communicationNode\":\"d1\"}}"));
        final boolean[] loaded = {false};
        TuyaHomeSdk.newHomeInstance(7).getHomeDetail(new ITuyaHomeResultCallback() {
            @Override
            public void onSuccess(HomeBean bean) {
                loaded[0] = true;
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
            }
        });
        UserCloud.await(() -> loaded[0]);

        UserCloud.Outcome<Void> sent = new UserCloud.Outcome<>();
        new DeviceSceneSender().sendScene("d1", Collections.<String, Object>singletonMap("1", false), sent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(!sent.done);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("103201", sent.errorCode);
    }
}
