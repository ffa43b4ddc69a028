package com.tuya.sdk.hardware;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.hardware.bean.HResponse;
import com.tuya.sdk.hardwareprotocol.bean.HRequest;
import com.tuya.smart.android.hardware.bean.HgwBean;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.api.ITuyaHardwarePlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.TuyaSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A4: local requests built for a LAN device, sent to it and its answer parsed. */
@RunWith(RobolectricTestRunner.class)
public class LanControlTest {
    /**
     * Error codes from RequestCallback.onError, in arrival order; several tests assert the whole
     * list.
     */
    private final List<String> errors = new ArrayList<>();
    /**
     * Requests that LocalCommandBuilder produced successfully. A test reads index 0 right after
     * execute, so that callback must have run synchronously.
     */
    private final List<HRequest> requests = new ArrayList<>();
    private final RequestCallback<HRequest> callback = new RequestCallback<HRequest>() {
        @Override
        public void onSuccess(HRequest request) {
            requests.add(request);
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            errors.add(errorCode);
        }
    };

    @Before
    public void setUp() {
        // The SDK must be initialised before PluginManager.service lookups and command building
        // work under Robolectric.
        TuyaSdk.init(RuntimeEnvironment.getApplication(), "key", "secret", "android", "5.0", null);
    }

    /**
     * Registers a gateway at loopback with the hardware instance so commands and sends can find it
     * by gwId. The encrypt flag decides whether a build needs the device's local key.
     */
    private static HgwBean device(String gwId, boolean encrypt) {
        HgwBean hgwBean = new HgwBean();
        hgwBean.gwId = gwId;
        hgwBean.ip = "127.0.0.1";
        hgwBean.encrypt = encrypt;
        PluginManager.service(ITuyaHardwarePlugin.class).getHardwareInstance().addHgw(hgwBean);
        return hgwBean;
    }

    @Test
    public void a4SignedRequestBuiltAndEmptySignatureGives11005() {
        // The device is encrypted, but no local key is cached for it, so the build fails with
        // 11005 and produces no request.
        device("lan-encrypted", true);
        new LocalCommandBuilder().setDevId("lan-encrypted").setCmd(7).build().execute(callback);
        assertEquals(List.of("11005"), errors);
        assertEquals(0, requests.size());

        // With the device's local key in the device cache, the request is signed with it.
        device("lan-keyed", true);
        // Caches a device record whose localKey is 16 characters, which the signed build then
        // looks up by devId.
        PluginManager.service(ITuyaDevicePlugin.class).getSyteNoDeviceInstance().addDevList(Collections.singletonList(
                JSON.parseObject("{\"devId\":\"lan-keyed\",\"localKey\":\"0123456789abcdef\"}", DeviceRespBean.class)));
        LocalCommandBuilder command = new LocalCommandBuilder().setDevId("lan-keyed").setCmd(7);
        command.build().execute(callback);
        // The body is taken from the first '{'. This works because the 16-character key and the
        // signature that come before it contain no brace.
        String data = new String(requests.get(0).getData(), StandardCharsets.UTF_8);
        String body = data.substring(data.indexOf('{'));
        // The frame is key + signature + body, so its length is 16 + 64 + the body length. The
        // signature is recomputed with the same builder to prove it covers this body.
        assertEquals("0123456789abcdef" + LocalRequestUtils.sign("0123456789abcdef", body, command) + body, data);
        assertEquals(64, LocalRequestUtils.sign("0123456789abcdef", body, command).length());
    }

    @Test
    public void a4RequestSentToTheDeviceAndItsAnswerParsed() throws Exception {
        device("lan-plain", false);
        new LocalCommandBuilder().setDevId("lan-plain").setCmd(7)
                .setData(Collections.singletonMap("1", true)).setSequence(3).build().execute(callback);
        byte[] body = requests.get(0).getData();
        assertEquals("lan-plain:3", JSONObject.parseObject(new String(body, StandardCharsets.UTF_8)).getString("key"));

        // Port 0 takes a free port, and the backlog of 1 is enough for the single connection.
        // Binding to loopback matches the gateway's registered ip.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Points the manager's TCP connects at the ServerSocket, so the send below reaches
            // this test instead of a real device.
            HardwareManager.setPort(server.getLocalPort());
            final List<HResponse> responses = new ArrayList<>();
            final CountDownLatch answered = new CountDownLatch(1);
            DeviceListener listener = new DeviceListener() {
                @Override
                public void onDevResponse(HResponse hResponse) {
                    responses.add(hResponse);
                }

                @Override
                public void onDevUpdate(HgwBean hgwBean, boolean isActive) {
                }
            };
            // Without this listener the device's reply would not be captured; it is removed in the
            // finally block so later tests don't receive into this list.
            HardwareManager.getInstance().addDeviceListener(listener);
            HardwareManager.getInstance().sendCommand("lan-plain", 7, body, new ResultCallback() {
                @Override
                public void onSuccess() {
                    answered.countDown();
                }

                @Override
                public void onError(String code, String error) {
                    errors.add(code);
                    answered.countDown();
                }
            });
            // accept blocks until sendCommand connects, so the send must be issued before this
            // line.
            try (Socket device = server.accept()) {
                DataInputStream in = new DataInputStream(device.getInputStream());
                // The frame is a 4-byte big-endian command (7), a 4-byte length, then exactly that
                // many body bytes. DataInputStream reads them in that order.
                assertEquals(7, in.readInt());
                byte[] received = new byte[in.readInt()];
                in.readFully(received);
                assertEquals(new String(body, StandardCharsets.UTF_8), new String(received, StandardCharsets.UTF_8));
                byte[] reply = "{\"dps\":{\"1\":true}}".getBytes(StandardCharsets.UTF_8);
                DataOutputStream out = new DataOutputStream(device.getOutputStream());
                // The reply uses the same framing with command 8. The manager reports it to the
                // listener as an HResponse with cmd 8.
                out.writeInt(8);
                out.writeInt(reply.length);
                out.write(reply);
                out.flush();
                // Waits up to 5 seconds for the success or error callback. The wait's result is
                // not checked; the errors list asserted next tells which callback ran.
                answered.await(5, TimeUnit.SECONDS);
            } finally {
                HardwareManager.getInstance().removeDeviceListener(listener);
            }
            assertEquals(0, errors.size());
            HResponse response = responses.get(0);
            assertEquals(8, response.cmd);

            final List<LocalResponse> parsed = new ArrayList<>();
            // The raw text is the full reply, and the parsed text is only its "dps" object. The
            // handler receives the LocalResponse built from these values.
            TuyaLocalRespParseBuilder builder = new TuyaLocalRespParseBuilder().setSourceId(response.devId)
                    .setPayload(response.data).setRawText(new String(response.data, StandardCharsets.UTF_8))
                    .setParsedText(JSONObject.parseObject(new String(response.data, StandardCharsets.UTF_8)).getString("dps"))
                    .withHandler(new ResponseCallback() {
                        @Override
                        public void onResponse(LocalResponse localResponse) {
                            parsed.add(localResponse);
                        }
                    });
            // The LocalResponse is constructed from the same builder, so it carries the source id,
            // payload and texts set above.
            builder.build().handleResponse(new LocalResponse(builder));
            assertEquals("{\"1\":true}", parsed.get(0).parsedText);
            assertEquals("{\"dps\":{\"1\":true}}", parsed.get(0).rawText);
        }
    }

    @Test
    public void a4DeviceAnnouncedOnTheLanIsFound() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int port;
        // Opens and immediately closes a socket only to learn a free UDP port on loopback, which
        // the manager then listens on.
        try (DatagramSocket probe = new DatagramSocket(0, loopback)) {
            port = probe.getLocalPort();
        }
        HardwareManager.setPort(port);
        final List<HgwBean> found = new ArrayList<>();
        HgwFindListener listener = new HgwFindListener() {
            @Override
            public void onFind(List<HgwBean> list) {
                found.addAll(list);
            }
        };
        HardwareManager.getInstance().addFindListener(listener);
        // The LAN service as the login starts it.
        PluginManager.service(ITuyaDevicePlugin.class).getSyteNoDeviceInstance().startHardwareService();
        try (DatagramSocket device = new DatagramSocket(0, loopback)) {
            byte[] announcement = "{\"gwId\":\"lan-found\",\"active\":1,\"version\":\"3.3\"}".getBytes(StandardCharsets.UTF_8);
            device.send(new DatagramPacket(announcement, announcement.length, new InetSocketAddress(loopback, port)));
            // Polls up to 100 times at 50 ms, which is at most 5 seconds, and stops as soon as the
            // find listener has reported anything.
            for (int i = 0; i < 100 && found.isEmpty(); i++) {
                Thread.sleep(50);
            }
        } finally {
            HardwareManager.getInstance().removeFindListener(listener);
            // Stopping the service releases the UDP port even when the wait timed out.
            HardwareManager.getInstance().stopService(RuntimeEnvironment.getApplication());
        }
        assertEquals("lan-found", found.get(0).getGwId());
        assertEquals("127.0.0.1", found.get(0).ip);
    }

    @Test
    public void a4UnknownDeviceIsNotSentTo() {
        // No gateway "not-on-lan" was added, so the send fails before any connection. The error is
        // asserted immediately, which means it arrives synchronously.
        HardwareManager.getInstance().sendCommand("not-on-lan", 7, new byte[0], new ResultCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(String code, String error) {
                errors.add(code);
            }
        });
        assertEquals(List.of(HardwareManager.ERR_NOT_FOUND), errors);
    }
}
