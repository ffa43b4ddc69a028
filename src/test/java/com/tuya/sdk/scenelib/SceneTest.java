package com.tuya.sdk.scenelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.bean.scene.SceneBean;
import com.tuya.smart.stubs.cloud.SceneCloudApis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * SC1: scenes created, listed and triggered through SceneApi.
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
}
