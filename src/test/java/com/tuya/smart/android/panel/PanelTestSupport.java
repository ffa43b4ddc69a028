package com.tuya.smart.android.panel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.ReactContext;
import com.tuya.sdk.panel.base.activity.WifiGroupPanelActivity;
import com.tuya.sdk.panel.common.utils.TYRCTFileUtil;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.android.panel.api.ITuyaPanelLoadCallback;
import com.tuya.smart.rnplugin.rnpluginapi.RNAPIUtil;
import com.tuya.smart.stubs.cloud.CloudServer;
import com.tuya.smart.stubs.cloud.HomeDeviceApis;
import com.tuya.smart.stubs.cloud.PanelApis;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

/**
 * What the 001 panel tests share: the start against the cloud stand-in, a logged-in user's home, a
 * wait for answers that arrive on the main looper, and a panel package as the cloud would serve it.
 */
public final class PanelTestSupport {
    public static final long HOME_ID = 1L;
    public static final String DEV_ID = "dev1";
    public static final String PRODUCT_ID = "pid1";
    public static final long GROUP_ID = 5L;

    private PanelTestSupport() {
    }

    /** The cloud serves dev1's panel package (a tar.gz on loopback) and its language file. */
    public static void servePanel(CloudServer cloud) throws Exception {
        // The package holds one file, named TYRCTFileUtil.BUNDLE, whose script only registers the
        // TYRCTApp component.
        byte[] pack = tarGz(TYRCTFileUtil.BUNDLE, "AppRegistry.registerComponent('TYRCTApp')");
        JSONObject ui = new JSONObject();
        ui.put("content", serve("uiA.tar.gz", pack));
        // Size and digest are both computed from these same bytes, so they stay in step when the
        // package text changes. The digest is MD5 written in Base64, not hex.
        ui.put("fileSize", String.valueOf(pack.length));
        ui.put("fileMd5", md5Base64(pack));
        cloud.getStore().put(PanelApis.UI_PACKAGE, "uiA", ui);
        // The language file is stored under the product id, not under the panel's id.
        cloud.getStore().put(PanelApis.I18N, PRODUCT_ID, JSONObject.parseObject("{\"en\":{\"title\":\"Plug\"}}"));
    }

    /**
     * Opens dev1's panel (or group 5's, for {@link WifiGroupPanelActivity}) as an app does, through
     * the panel SDK, and builds the panel activity that it starts.
     */
    public static <T extends Activity> ActivityController<T> openPanel(CloudServer cloud, Class<T> panel) throws Exception {
        servePanel(cloud);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        if (panel == WifiGroupPanelActivity.class) {
            TuyaPanelSDK.getPanelInstance().gotoPanelViewControllerWithGroup(host, HOME_ID, GROUP_ID, new LoadEvents());
        } else {
            TuyaPanelSDK.getPanelInstance().gotoPanelViewControllerWithDevice(host, HOME_ID, DEV_ID, new LoadEvents());
        }
        // The panel starts asynchronously. Peek leaves the intent in place so that the next line
        // can take it.
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        // Taking the intent removes it, so a later look at started activities sees only newer
        // ones.
        return Robolectric.buildActivity(panel, shadowOf(host).getNextStartedActivity()).setup();
    }

    /** The names of the events that the panel's script was sent, in order. */
    public static List<Object> events(ReactContext context) {
        List<Object> names = new ArrayList<>();
        for (Object[] call : context.getScriptCalls()) {
            // Index 1 of each recorded script call is the event's name.
            names.add(call[1]);
        }
        return names;
    }

    /** What the panel SDK tells the app while it opens a panel. */
    public static class LoadEvents implements ITuyaPanelLoadCallback {
        /**
         * A copy-on-write list, so the test can read it while callbacks add to it from another
         * thread.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onStart(String devId) {
            events.add("start " + devId);
        }

        @Override
        public void onError(String devId, int code, String error) {
            events.add("error " + devId + " " + code);
        }

        @Override
        public void onSuccess(String devId) {
            events.add("success " + devId);
        }

        @Override
        public void onProgress(String devId, int progress) {
        }
    }

    /** What the MQTT broker stand-in passes on to device dev1 (its payloads, as they arrive). */
    public static List<String> deviceInbox() throws Exception {
        final List<String> inbox = new CopyOnWriteArrayList<>();
        MqttClient device = new MqttClient(HomeDeviceApis.broker().getUrl(), "device-" + DEV_ID, new MemoryPersistence());
        device.connect();
        // Only messages published after this subscribe reach the inbox, so call this before the
        // step that sends. The client stays connected afterwards.
        device.subscribe("smart/mb/out/" + DEV_ID, (topic, message) -> inbox.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        return inbox;
    }

    /** Device dev1 reports dps through the MQTT broker stand-in. */
    public static void reportFromDevice(String dps) throws IOException {
        // dps is pasted in as raw JSON and must be object text such as {"1":false}. t is in
        // seconds. The device publishes on in/, the opposite of the out/ topic it receives on.
        String message = "{\"protocol\":4,\"t\":" + System.currentTimeMillis() / 1000
                + ",\"data\":{\"devId\":\"" + DEV_ID + "\",\"dps\":" + dps + "}}";
        HomeDeviceApis.broker().publish("smart/mb/in/" + DEV_ID, message.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts the cloud stand-in and the SDK through the panel SDK's start, registers an account
     * (which logs it in) and loads its home 1: device dev1 (product pid1 with a switch dp 1 and a
     * value dp 3, panel "uiA_1.0", online) and group 5 holding it.
     */
    public static CloudServer start() throws Exception {
        // The downloader checks free space; the phone has 1 GB free.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getCacheDir(), 262144, 262144, 262144);
        CloudServer cloud = CloudServer.start();
        TuyaPanelSDK.init(RuntimeEnvironment.getApplication(), "key", "secret", cloud);
        // Registering the account logs it in, and its uid owns home 1. The schema is a JSON string
        // inside the JSON, hence the doubled escapes. appRnVersion is read from the app at run
        // time rather than written in.
        UserCloud.putHome(cloud.getStore(), UserCloud.newAccount("panel@example.com", "pw").getUid(), HOME_ID, "{\"product\":{\"pid1\":"
                + "{\"id\":\"pid1\",\"i18nTime\":7,\"uiInfo\":{\"ui\":\"uiA_1.0\",\"type\":\"RN\",\"phase\":\"release\",\"rnFind\":true,"
                + "\"uiConfig\":{},\"appRnVersion\":\"" + RNAPIUtil.getAPPRNVersion() + "\"},\"schemaInfo\":{\"schema\":\"[{\\\"id\\\":1,"
                + "\\\"code\\\":\\\"switch\\\",\\\"type\\\":\\\"obj\\\",\\\"mode\\\":\\\"rw\\\",\\\"property\\\":{\\\"type\\\":\\\"bool\\\"}},"
                + "{\\\"id\\\":3,\\\"code\\\":\\\"temp_set\\\",\\\"type\\\":\\\"obj\\\",\\\"mode\\\":\\\"rw\\\",\\\"property\\\":{\\\"type\\\":\\\"value\\\"}}]\"}}},"
                + "\"device\":{\"dev1\":{\"devId\":\"dev1\",\"name\":\"Plug\",\"productId\":\"pid1\",\"localKey\":\"0123456789abcdef\","
                + "\"isOnline\":true,\"dps\":{\"1\":true},\"communication\":{\"communicationNode\":\"dev1\"}}},"
                + "\"group\":{\"5\":{\"id\":5,\"name\":\"Plugs\",\"type\":0,\"devIds\":[\"dev1\"]}}}");
        // Reads home 1 into the SDK. A test that changes the stored device calls this again so the
        // SDK sees the change.
        UserCloud.loadHome(HOME_ID);
        return cloud;
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep, about 10 s plus the looper's own work.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One more idle runs what was posted during the last sleep. The assert fails the test if
        // the condition never held.
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    /** A tar.gz archive holding one file. */
    public static byte[] tarGz(String name, String text) throws IOException {
        byte[] content = text.getBytes(StandardCharsets.UTF_8);
        byte[] header = new byte[512];
        // The copy length is counted in chars, so names must be ASCII. They must also fit the
        // header's 100-byte name field.
        System.arraycopy(name.getBytes(StandardCharsets.UTF_8), 0, header, 0, name.length());
        // The size field sits at offset 124 as 11 octal digits. For example, 42 bytes gives
        // "00000000052".
        byte[] size = String.format("%011o", content.length).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(size, 0, header, 124, size.length);
        // Type flag '0' marks a regular file.
        header[156] = '0';
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(header);
            out.write(content);
            // Pads the content to a whole 512-byte block, then two zero blocks end the archive.
            // For 42 bytes that is 470 + 1024 zero bytes.
            out.write(new byte[(512 - content.length % 512) % 512 + 1024]);
        }
        return bytes.toByteArray();
    }

    public static String md5Base64(byte[] data) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
    }

    /** A download server on loopback that serves the bytes under the file name; returns its address. */
    public static String serve(String name, byte[] data) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/" + name, exchange -> {
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
        // Every request under /name gets the same bytes, with their length sent as the content
        // length.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }
}
