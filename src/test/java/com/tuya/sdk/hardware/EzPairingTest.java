/*
 * Checks EZ pairing against a stub cloud. The test stores a home and a pairing token in the stub
 * cloud, then starts the config. A device registers with that token, and the config's polling is
 * expected to report it first through onFind and then through onDevOnline. The listener only
 * collects into the two lists that the assertions read. The config and the cloud are stopped in a
 * finally block, so a failed assertion still ends the polling.
 */
package com.tuya.sdk.hardware;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.android.config.bean.ConfigErrorRespBean;
import com.tuya.smart.home.sdk.api.config.IConfig;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.stubs.cloud.ActivatorApis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A3: EZ pairing polls the cloud with the token and reports the device that registered with it. */
@RunWith(RobolectricTestRunner.class)
public class EzPairingTest {

    @Test
    public void a3NewDeviceReportedByTokenIsFoundAndOnline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserCloud env = new UserCloud();
        // Home id 7 belongs to the newly registered user, and the token stored below names this
        // home.
        UserCloud.putHome(env.cloud.getStore(), env.register("ez@example.com", "pw").getUid(), 7, "{}");
        // The cloud made the token for the home.
        env.cloud.getStore().put(ActivatorApis.TOKENS, "12345678", JSON.parseObject("{\"homeId\":7}"));

        // The lists are final so the anonymous listener can add to them; they are the only link
        // between the callbacks and the assertions.
        final List<DeviceBean> found = new ArrayList<>();
        final List<DeviceBean> online = new ArrayList<>();
        IConfig config = new EzConfigParams(app).setSsid("home").setPassword("pw").setTokenKey("EU12345678abcd")
                .setListener(new EzConfigPresenter.DiscoveryListener() {
                    @Override
                    public void onFind(List<DeviceBean> devices) {
                        found.addAll(devices);
                    }

                    @Override
                    public void onDevOnline(DeviceBean device) {
                        online.add(device);
                    }

                    @Override
                    public void onFindErrorList(List<ConfigErrorRespBean> errors) {
                    }
                }).createConfig();
        try {
            config.start();
            // The device, new to the phone, heard the broadcast and registered with the token's
            // middle eight characters.
            String devId = env.deviceCall("activator.device.active", "{\"token\":\"12345678\",\"uuid\":\"uuid-ez1\"}").getString("devId");
            // Robolectric holds main-looper work until the looper is advanced. Idling two seconds
            // lets the config's scheduled polls run after the device registered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Blocks until the online callback has fired; the find callback is asserted as well,
            // so both must have arrived by then.
            UserCloud.await(() -> !online.isEmpty());
            assertEquals(1, found.size());
            assertEquals(devId, found.get(0).getDevId());
            assertEquals("uuid-ez1", online.get(0).getUuid());
        } finally {
            config.stop();
            env.cloud.stop();
        }
    }
}
