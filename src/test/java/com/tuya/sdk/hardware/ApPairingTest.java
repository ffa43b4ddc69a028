/*
 * Tests AP pairing sessions built with ApConfigBuilder, with results collected through one
 * listener into bound and errors. In the first test a UDP socket on loopback plays the device on a
 * free port handed to ApConfigManager. It sends an error answer and checks three things: the errc
 * arrives once as the error code, the phone acks the answer while sending the builder's bssid as
 * ssid, and the time-out no longer reports. The second test has a local cloud register a new
 * device with the session's token and checks that the device is bound with its id and uuid. The
 * third lets the time-out expire with no device answering.
 */
package com.tuya.sdk.hardware;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.home.sdk.api.config.IApConnectListener;
import com.tuya.smart.home.sdk.api.config.IConfig;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.stubs.cloud.ActivatorApis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A2: AP pairing from ApConfigBuilder, with a device on loopback in place of the hotspot. */
@RunWith(RobolectricTestRunner.class)
public class ApPairingTest {
    /**
     * JUnit creates a fresh test instance per method, so both lists start empty in each test.
     */
    private final List<DeviceBean> bound = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final IApConnectListener listener = new IApConnectListener() {
        @Override
        public void onActiveSuccess(DeviceBean deviceBean) {
            bound.add(deviceBean);
        }

        @Override
        public void onActiveError(String code, String error) {
            errors.add(code);
        }
    };

    /** A2: the builder's bssid is the network name sent; the device's error ends the session once. */
    @Test
    public void a2DeviceAnswerIsAckedAndItsErrorCodePassedOnOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TuyaSdk.init(app, "key", "secret", "android", "5.0", null);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int port;
        // Binding port 0 makes the system pick a free port; the probe socket is closed so the
        // session can use that port.
        try (DatagramSocket probe = new DatagramSocket(0, loopback)) {
            port = probe.getLocalPort();
        }
        // The port is handed to ApConfigManager before the config is built and started.
        ApConfigManager.setPort(port);
        IConfig config = new ApConfigBuilder().setContext(app).setBssid("Office-Net")
                .setPassword("pw").setToken("EU12345678abcd").setTimeout(5000).setListener(listener).build();
        config.start();

        try (DatagramSocket device = new DatagramSocket(0, loopback)) {
            device.setSoTimeout(5000);
            // An answer of type "config" with errc 3; the listener is expected to receive the code
            // as the string "3".
            byte[] answer = "{\"type\":\"config\",\"errc\":3}".getBytes(StandardCharsets.UTF_8);
            device.send(new DatagramPacket(answer, answer.length, new InetSocketAddress(loopback, port)));
            // Each round sleeps 50 ms and idles the main looper so posted callbacks run, for up to
            // 100 rounds.
            for (int i = 0; i < 100 && errors.isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(List.of("3"), errors);

            // Beside the network (by its name) that the phone keeps sending, the answer is acked.
            JSONObject ack = null;
            String ssid = null;
            byte[] buffer = new byte[1024];
            // Datagrams are read until one carries an "ack" key; every other datagram is taken as
            // the phone's config message, and its ssid is kept. The 5000 ms socket timeout makes a
            // missing ack fail rather than hang.
            while (ack == null) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                device.receive(packet);
                JSONObject message = JSONObject.parseObject(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
                if (message.containsKey("ack")) {
                    ack = message;
                } else {
                    ssid = message.getString("ssid");
                }
            }
            assertEquals("config", ack.getString("ack"));
            assertEquals("Office-Net", ssid);
            // The time-out no longer reports.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertEquals(List.of("3"), errors);
        } finally {
            config.stop();
        }
    }

    @Test
    public void a2NewGatewayRegisteredWithTheTokenIsBound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserCloud env = new UserCloud();
        // The registered user owns home 7, and token 87654321 points to it; the builder's token
        // contains those digits.
        UserCloud.putHome(env.cloud.getStore(), env.register("ap@example.com", "pw").getUid(), 7, "{}");
        // The cloud made the token for the home.
        env.cloud.getStore().put(ActivatorApis.TOKENS, "87654321", JSON.parseObject("{\"homeId\":7}"));
        IConfig config = new ApConfigBuilder().setContext(app).setBssid("home").setPassword("pw")
                .setToken("EU87654321abcd").setTimeout(60000).setListener(listener).build();
        try {
            config.start();
            // The device, new to the phone, joined the network and registered with the token.
            String devId = env.deviceCall("activator.device.active", "{\"token\":\"87654321\",\"uuid\":\"uuid-ap1\"}").getString("devId");
            // Idling the main looper lets scheduled work in the session run before the wait for a
            // bound device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            UserCloud.await(() -> !bound.isEmpty());
            assertEquals(devId, bound.get(0).getDevId());
            assertEquals("uuid-ap1", bound.get(0).getUuid());
            // Once bound, the time-out no longer runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            assertEquals(List.of(), errors);
        } finally {
            config.stop();
            env.cloud.stop();
        }
    }

    /**
     * With a 5000 ms time-out: after 4 s errors is still empty; 2 s more reaches 6 s, and the
     * time-out reports 207007 exactly once.
     */
    @Test
    public void a2SilentDeviceEndsWithTheTimeOut() {
        Application app = RuntimeEnvironment.getApplication();
        TuyaSdk.init(app, "key", "secret", "android", "5.0", null);
        IConfig config = new ApConfigBuilder().setContext(app).setBssid("home").setPassword("pw")
                .setToken("EU12345678abcd").setTimeout(5000).setListener(listener).build();
        config.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(List.of(), errors);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("207007"), errors);
        config.stop();
    }
}
