package com.tuya.smart.android.panel;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.rnplugin.rnpluginapi.RNAPIUtil;
import com.tuya.smart.stubs.cloud.CloudServer;
import com.tuya.smart.stubs.cloud.CloudStore;
import com.tuya.smart.stubs.cloud.HomeDeviceApis;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

/**
 * What the 001 panel tests share: the start against the cloud stand-in, a wait for answers that
 * arrive on the main looper, and a panel package as the cloud would serve it.
 */
public final class PanelTestSupport {
    public static final long HOME_ID = 1L;
    public static final String DEV_ID = "dev1";
    public static final String PRODUCT_ID = "pid1";
    public static final long GROUP_ID = 5L;

    private PanelTestSupport() {
    }

    /**
     * Logs in a new account and loads its home 1 from the cloud stand-in: device dev1 (product
     * pid1, panel "uiA_1.0", online) and group 5 holding it.
     */
    public static void loadHome(CloudServer cloud) throws Exception {
        CloudStore store = cloud.getStore();
        String uid = UserCloud.newAccount("panel@example.com", "pw").getUid();
        store.put(HomeDeviceApis.HOME, String.valueOf(HOME_ID), JSONObject.parseObject("{\"homeId\":1,\"name\":\"Home\",\"admin\":true,\"uid\":\"" + uid + "\"}"));
        store.put(HomeDeviceApis.PRODUCT, PRODUCT_ID, JSONObject.parseObject("{\"id\":\"pid1\",\"i18nTime\":7,"
                + "\"uiInfo\":{\"ui\":\"uiA_1.0\",\"type\":\"RN\",\"phase\":\"release\",\"rnFind\":true,\"uiConfig\":{},\"appRnVersion\":\""
                + RNAPIUtil.getAPPRNVersion() + "\"},\"schemaInfo\":{\"schema\":\"[{\\\"id\\\":1,\\\"code\\\":\\\"switch\\\","
                + "\\\"type\\\":\\\"obj\\\",\\\"mode\\\":\\\"rw\\\",\\\"property\\\":{\\\"type\\\":\\\"bool\\\"}}]\"}}"));
        store.put(HomeDeviceApis.DEVICE, DEV_ID, JSONObject.parseObject("{\"devId\":\"dev1\",\"homeId\":1,\"name\":\"Plug\","
                + "\"productId\":\"pid1\",\"localKey\":\"0123456789abcdef\",\"isOnline\":true,\"dps\":{\"1\":true}}"));
        store.put(HomeDeviceApis.GROUP, String.valueOf(GROUP_ID), JSONObject.parseObject(
                "{\"id\":5,\"homeId\":1,\"name\":\"Plugs\",\"type\":0,\"devIds\":[\"dev1\"]}"));
        final boolean[] loaded = {false};
        TuyaHomeSdk.newHomeInstance(HOME_ID).getHomeDetail(new ITuyaHomeResultCallback() {
            @Override
            public void onSuccess(HomeBean bean) {
                loaded[0] = true;
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                throw new AssertionError(errorCode + " " + errorMsg);
            }
        });
        waitFor(() -> loaded[0]);
    }

    /** What the MQTT broker stand-in passes on to device dev1 (its payloads, as they arrive). */
    public static List<String> deviceInbox() throws Exception {
        final List<String> inbox = new CopyOnWriteArrayList<>();
        MqttClient device = new MqttClient(HomeDeviceApis.broker().getUrl(), "device-" + DEV_ID, new MemoryPersistence());
        device.connect();
        device.subscribe("smart/mb/out/" + DEV_ID, (topic, message) -> inbox.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        return inbox;
    }

    /** Device dev1 reports dps through the MQTT broker stand-in. */
    public static void reportFromDevice(String dps) throws IOException {
        String message = "{\"protocol\":4,\"t\":" + System.currentTimeMillis() / 1000
                + ",\"data\":{\"devId\":\"" + DEV_ID + "\",\"dps\":" + dps + "}}";
        HomeDeviceApis.broker().publish("smart/mb/in/" + DEV_ID, message.getBytes(StandardCharsets.UTF_8));
    }

    /** The ui folder that the panel of dev1 is unpacked to. */
    public static String uiPath() {
        return com.tuya.sdk.panel.common.utils.TYRCTFileUtil.generateRNFileDirName("uiA", "1.0",
                com.tuya.smart.rnplugin.rnpluginapi.RNAPIUtil.getAPPRNVersion());
    }

    /** Puts dev1's panel package and language file where a finished download leaves them. */
    public static void installPanel() throws IOException {
        java.io.File bundle = new java.io.File(com.tuya.sdk.panel.common.utils.TYRCTFileUtil.RNUIMainPath(uiPath()));
        bundle.getParentFile().mkdirs();
        java.nio.file.Files.write(bundle.toPath(), "bundle".getBytes(StandardCharsets.UTF_8));
        java.io.File lang = new java.io.File(com.tuya.sdk.panel.common.utils.TYRCTFileUtil.getI18nFileName(PRODUCT_ID, 7));
        lang.getParentFile().mkdirs();
        java.nio.file.Files.write(lang.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the cloud stand-in and the SDK through the panel SDK's start. */
    public static CloudServer start() throws IOException {
        // The downloader checks free space; the phone has 1 GB free.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getCacheDir(), 262144, 262144, 262144);
        CloudServer cloud = CloudServer.start();
        TuyaPanelSDK.init(RuntimeEnvironment.getApplication(), "key", "secret", cloud);
        return cloud;
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    /** A tar.gz archive holding one file. */
    public static byte[] tarGz(String name, String text) throws IOException {
        byte[] content = text.getBytes(StandardCharsets.UTF_8);
        byte[] header = new byte[512];
        System.arraycopy(name.getBytes(StandardCharsets.UTF_8), 0, header, 0, name.length());
        byte[] size = String.format("%011o", content.length).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(size, 0, header, 124, size.length);
        header[156] = '0';
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(header);
            out.write(content);
            out.write(new byte[(512 - content.length % 512) % 512 + 1024]);
        }
        return bytes.toByteArray();
    }

    public static String md5Base64(byte[] data) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
    }

    /** A download server on loopback that serves the bytes at /file; returns its address. */
    public static String serve(byte[] data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
    }
}
