package com.tuya.sdk.hardware;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.config.bean.ConfigErrorRespBean;
import com.tuya.smart.home.sdk.api.config.IConfig;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.stubs.cloud.ActivatorApis;
import com.tuya.smart.stubs.cloud.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A3: EZ pairing polls the cloud with the token and reports the device that registered with it. */
@RunWith(RobolectricTestRunner.class)
public class EzPairingTest {

    @Test
    public void a3DeviceReportedByTokenIsFound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudServer cloud = CloudServer.start();
        TuyaSdk.init(app, "key", "secret", "android", "5.0", cloud);
        // The device, once on the network, registered with the token's middle eight characters.
        cloud.getStore().put(ActivatorApis.TOKENS, "12345678", JSON.parseObject(
                "{\"devices\":[{\"id\":\"ez1\",\"gwId\":\"ez1\",\"isOnline\":false}],\"errorDevices\":[]}"));
        PluginManager.service(ITuyaDevicePlugin.class).getSyteNoDeviceInstance().addDevList(
                Collections.singletonList(JSON.parseObject("{\"devId\":\"ez1\"}", DeviceRespBean.class)));

        final List<DeviceBean> found = new ArrayList<>();
        IConfig config = new EzConfigParams(app).setSsid("home").setPassword("pw").setTokenKey("EU12345678abcd")
                .setListener(new EzConfigPresenter.DiscoveryListener() {
                    @Override
                    public void onFind(List<DeviceBean> devices) {
                        found.addAll(devices);
                    }

                    @Override
                    public void onDevOnline(DeviceBean device) {
                    }

                    @Override
                    public void onFindErrorList(List<ConfigErrorRespBean> errors) {
                    }
                }).createConfig();
        try {
            config.start();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            for (int i = 0; i < 100 && found.isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, found.size());
            assertEquals("ez1", found.get(0).getDevId());
        } finally {
            config.stop();
            cloud.stop();
        }
    }
}
