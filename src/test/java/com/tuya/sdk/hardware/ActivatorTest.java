/*
 * Exercises the activator plugin's activators against local simulations. The BLE activator gets
 * argument checks, and a multi-mode session talks frame by frame to a simulated GATT device. The
 * multi-mode activator also gets argument checks, the token status checker runs against a local
 * cloud, and Wi-Fi enable is driven by MQTT reports to a local broker. Every activator reports
 * through the shared Heard listener into codes, so each test asserts on an ordered list of device
 * ids and error codes. The SDK is initialized before each test; tests that need a cloud build a
 * UserCloud and stop it in finally.
 */
package com.tuya.sdk.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.packet.PackReceiver;
import com.tuya.sdk.ble.core.packet.TuyaDataPacket;
import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.sdk.bluetooth.ByteCodec;
import com.tuya.sdk.bluetooth.ByteUtil;
import com.tuya.sdk.bluetooth.GattDevice;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.home.sdk.api.IActivator;
import com.tuya.smart.interior.api.ITuyaDeviceActivatorPlugin;
import com.tuya.smart.interior.config.ICheckDevActiveStatusByTokenListener;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IBleActivatorListener;
import com.tuya.smart.sdk.api.IMultiModeActivator;
import com.tuya.smart.sdk.api.IMultiModeActivatorListener;
import com.tuya.smart.sdk.bean.BleActivatorBean;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.MultiModeActivatorBean;
import com.tuya.smart.stubs.cloud.ActivatorApis;
import com.tuya.smart.stubs.cloud.BleCloudApis;
import com.tuya.smart.stubs.cloud.HomeDeviceApis;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A1: the activator plugin's BLE and multi-mode activators, Wi-Fi enable and its token status check. */
@RunWith(RobolectricTestRunner.class)
public class ActivatorTest {
    /**
     * The cloud stores this key for uuid-a1mm, and both frame keys in the multi-mode test are
     * derived from it.
     */
    private static final String AUTH_KEY = "00112233445566778899aabbccddeeff";
    /** What the activators tell their caller: the activated device's id or the error code. */
    private final List<Object> codes = new ArrayList<>();
    /**
     * One object serves both listener interfaces, so results from any activator land in codes in
     * arrival order.
     */
    private final Heard listener = new Heard();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TuyaSdk.init(app, "key", "secret", "android", "5.0", null);
    }

    /**
     * Looks the activator up from the plugin on each call rather than keeping one.
     */
    private IActivator activator() {
        return PluginManager.service(ITuyaDeviceActivatorPlugin.class).getActivator();
    }

    private class Heard implements IBleActivatorListener, IMultiModeActivatorListener {
        @Override
        public void onSuccess(DeviceBean deviceBean) {
            codes.add(deviceBean.getDevId());
        }

        @Override
        public void onFailure(int code, String msg, Object handle) {
            codes.add(code);
        }
    }

    /**
     * The same bean is reused with one more field set before each call, so the codes show the
     * checks in turn: nothing set gives 207002, homeId set gives 207003, and uuid set as well
     * gives 207004.
     */
    @Test
    public void a1BleActivationChecksHomeUuidAndTimeoutInOrder() {
        BleActivatorBean bean = new BleActivatorBean();
        activator().newBleActivator().startActivator(bean, listener);
        bean.homeId = 1;
        activator().newBleActivator().startActivator(bean, listener);
        bean.uuid = "uuid1";
        activator().newBleActivator().startActivator(bean, listener);
        assertEquals(List.of(207002, 207003, 207004), codes);
    }

    /**
     * A1: a multi-mode session (type 304) pre-connects to the device through the BLE plugin (the
     * device's link opened and its device info asked for, under the auth key that the cloud holds;
     * the device, new to the phone, paired by its uuid), sends it the Wi-Fi credentials and polls
     * the cloud; a second start meanwhile is refused with 207006; after a stop a new start
     * pre-connects again.
     */
    @Test
    public void a1MultiModeSessionStartedStoppedAndStartedAgain() throws Exception {
        UserCloud env = new UserCloud();
        env.cloud.getStore().put(BleCloudApis.KEYS, "uuid-a1mm", JSON.parseObject("{\"encryptedAuthKey\":\"" + AUTH_KEY + "\"}"));
        GattDevice device = new GattDevice("AA:BB:CC:DD:EE:A1");
        // the device's keys: 1 the cloud's auth key, 2 made of it and the srand of the device info (zeros)
        byte[] key1 = ByteCodec.hexToBytes(AUTH_KEY);
        // key2 runs the auth key's text bytes through getSecurityKey, appends six zero bytes and
        // runs the result through getSecurityKey again; frames the device sends under flag 2 are
        // encrypted with it.
        byte[] key2 = TuyaDataPacket.getSecurityKey(ByteUtil.concat(TuyaDataPacket.getSecurityKey(AUTH_KEY.getBytes()), new byte[6]));
        // The receiver chooses the key by each frame's flag: 1 selects key1, any other flag key2.
        // This matches the notify calls below, which send the device info under key1 and later
        // answers under key2.
        PackReceiver receiver = new PackReceiver(flag -> flag == 1 ? key1 : key2);
        IMultiModeActivator multi = activator().newMultiModeActivator();
        MultiModeActivatorBean bean = new MultiModeActivatorBean();
        bean.deviceType = 304;
        bean.homeId = 1;
        bean.token = "EU12345678abcd";
        bean.uuid = "uuid-a1mm";
        bean.address = "AA:BB:CC:DD:EE:A1";
        bean.ssid = "home";
        bean.timeout = 100000;
        bean.phase1Timeout = 50000;
        try {
            multi.startActivator(bean, listener);
            // Accepting lets the activator open the link, and the first frame it writes must carry
            // code 0.
            device.accept();
            assertEquals(0, device.nextFrame(receiver).code);
            // All bytes other than byte 2 stay zero, which is where the zero srand used for key2
            // comes from.
            byte[] info = new byte[46]; // device info: protocol 2.0, unbound
            info[2] = 2;
            device.notify(key1, 1, 0, info);
            Ret pair = device.nextFrame(receiver);
            // The pairing frame starts with the uuid's nine characters.
            assertEquals("uuid-a1mm", new String(pair.data, 0, 9));
            // The device's answer to the pairing frame, sent under key2, is what lets the
            // activator send the Wi-Fi credentials as JSON containing the ssid.
            device.notify(key2, 2, 1, new byte[]{0});
            assertTrue(new String(device.nextFrame(receiver).data).contains("\"ssid\":\"home\""));
            // After the answer with code 0x21 the activator starts polling the cloud; the wait
            // reads pollTask, which needs the cast to the service class.
            device.notify(key2, 2, 0x21, new byte[]{0});
            GattDevice.await(() -> ((MultiModeActivatorService) multi).pollTask != null);

            // A second start on the same activator while its session runs adds only 207006 to
            // codes.
            multi.startActivator(bean, listener);
            assertEquals(List.of(207006), codes);

            multi.stopActivator(bean.uuid);
            // After the stop, the new start reaches the device again: the accept and the code 0
            // frame repeat, and 207006 still appears once, so this start was not refused.
            multi.startActivator(bean, listener);
            device.accept();
            assertEquals(0, device.nextFrame(receiver).code);
            assertEquals(1, Collections.frequency(codes, 207006));
        } finally {
            // Stopping here ends the session and the local cloud even when an assertion above
            // failed.
            multi.stopActivator(bean.uuid);
            env.cloud.stop();
        }
    }

    /**
     * Type 999 is refused with 207005 first; with type 304 and a home but no token, the refusal is
     * 207003.
     */
    @Test
    public void a1MultiModeRejectsUnsupportedTypeAndMissingToken() {
        IMultiModeActivator multi = activator().newMultiModeActivator();
        MultiModeActivatorBean bean = new MultiModeActivatorBean();
        bean.deviceType = 999;
        multi.startActivator(bean, listener);
        bean.deviceType = 304;
        bean.homeId = 1;
        multi.startActivator(bean, listener);
        assertEquals(List.of(207005, 207003), codes);
    }

    @Test
    public void a1TokenStatusCheckFindsTheNewDeviceOrTheExpiredToken() throws Exception {
        UserCloud env = new UserCloud();
        // The registered user owns home 7, the home that the token row below points to.
        UserCloud.putHome(env.cloud.getStore(), env.register("tk@example.com", "pw").getUid(), 7, "{}");
        // The cloud made the token for the home, and a device new to the phone registered with it.
        env.cloud.getStore().put(ActivatorApis.TOKENS, "11111111", JSON.parseObject("{\"homeId\":7}"));
        // The device call registers a device with token 11111111 and returns the devId that the
        // first checker must report.
        String devId = env.deviceCall("activator.device.active", "{\"token\":\"11111111\"}").getString("devId");
        // Token 22222222 is marked expired, so its checker is expected to report 207008.
        env.cloud.getStore().put(ActivatorApis.TOKENS, "22222222", JSON.parseObject("{\"expired\":true}"));
        final List<String> results = new ArrayList<>();
        ICheckDevActiveStatusByTokenListener listener = new ICheckDevActiveStatusByTokenListener() {
            @Override
            public void onDevActive(DeviceBean deviceBean) {
                results.add(deviceBean.getDevId());
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                results.add(errorCode);
            }
        };
        ITuyaDeviceActivatorPlugin plugin = PluginManager.service(ITuyaDeviceActivatorPlugin.class);
        try {
            // The caller keeps neither checker.
            plugin.newCheckDevAcitveStatusByToken(app, "EU11111111abcd", listener).start();
            plugin.newCheckDevAcitveStatusByToken(app, "EU22222222abcd", listener).start();
            // Running the garbage collector between main looper idles shows that both results
            // arrive although nothing holds the checkers. The loop stops once two results are in
            // or after 100 rounds of 50 ms.
            for (int i = 0; i < 100 && results.size() < 2; i++) {
                System.gc();
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The two checkers may finish in either order, so membership is asserted rather than
            // position.
            assertEquals(2, results.size());
            assertTrue(results.contains(devId));
            assertTrue(results.contains("207008"));
        } finally {
            env.cloud.stop();
        }
    }

    @Test
    public void a1WifiEnableSucceedsOnTheStateThatTheCloudHolds() throws Exception {
        UserCloud env = new UserCloud().home("we@example.com", 7,
                "{\"device\":{\"we1\":{\"devId\":\"we1\",\"uuid\":\"uuid-we1\",\"wifiEnableState\":1}}}");
        MultiModeActivatorBean bean = new MultiModeActivatorBean();
        bean.devId = "we1";
        bean.ssid = "home";
        bean.pwd = "pw";
        bean.timeout = 60000;
        IMultiModeActivator multi = activator().newMultiModeActivator();
        multi.startWifiEnable(bean, listener);
        // A plain MQTT client on the local broker plays the device, publishing reports on the
        // device's inbound topic.
        MqttClient device = new MqttClient(HomeDeviceApis.broker().getUrl(), MqttClient.generateClientId(), new MemoryPersistence());
        device.connect();
        try {
            // A report while the device is still joining (state 1) leaves the session waiting.
            for (int i = 0; i < 10; i++) {
                // Ten reports 50 ms apart, with the main looper idled after each one, give the
                // session time to react if it were going to.
                device.publish("smart/mb/in/we1", "{\"protocol\":1,\"data\":{\"devId\":\"we1\"}}".getBytes(StandardCharsets.UTF_8), 0, false);
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(List.of(), codes);
            // The device joined the network: the cloud holds its new state, and the device says so.
            env.cloud.getStore().find(HomeDeviceApis.DEVICE, "we1").put("wifiEnableState", 2);
            // Reports repeat until a result arrives, for up to 100 rounds, since only a report
            // made after the cloud's state changed to 2 should end the session.
            for (int i = 0; i < 100 && codes.isEmpty(); i++) {
                device.publish("smart/mb/in/we1", "{\"protocol\":1,\"data\":{\"devId\":\"we1\"}}".getBytes(StandardCharsets.UTF_8), 0, false);
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(List.of("we1"), codes);
        } finally {
            device.disconnect();
            // The session is stopped by the uuid from the cloud record, not by devId.
            multi.stopActivator("uuid-we1");
            env.cloud.stop();
        }
    }
}
