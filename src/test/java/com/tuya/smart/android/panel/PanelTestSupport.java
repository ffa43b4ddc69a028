package com.tuya.smart.android.panel;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tuya.smart.stubs.cloud.CloudServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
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
     * Loads home 1 from the cloud stand-in: device dev1 (product pid1, panel "uiA_1.0", online)
     * and group 5 holding it.
     */
    public static void loadHome(CloudServer cloud) throws Exception {
        // TODO after core merge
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
