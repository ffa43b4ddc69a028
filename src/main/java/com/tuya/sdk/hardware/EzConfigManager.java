/*
 * Broadcasts the credentials and token as one JSON datagram each second, from a single daemon
 * thread, until stopConfig or a new startConfig replaces it. The port is static state that is read
 * on every send. The broadcast address is computed once per start. Start and stop are synchronized
 * on the singleton, and the thread watches the volatile broadcaster field, so only the newest
 * thread keeps sending.
 */
package com.tuya.sdk.hardware;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.interior.hardware.ITuyaEZConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;

/**
 * EZ pairing: while configuring, {"ssid","passwd","token"} is broadcast each second on the
 * phone's Wi-Fi network (its broadcast address from DHCP) to the port setting. Without a port or
 * a Wi-Fi network nothing is sent.
 */
public class EzConfigManager implements ITuyaEZConfig {
    public static final String TAG = "EzConfigManager";
    private static final int INTERVAL_MS = 1000;
    private static final EzConfigManager INSTANCE = new EzConfigManager();

    /**
     * Read again on each send, so changing it during a broadcast redirects the later packets.
     */
    private static volatile int port;

    /**
     * The running thread compares itself with this field on each loop; null or a newer thread
     * makes it leave.
     */
    private volatile Thread broadcaster;

    public static EzConfigManager getInstance() {
        return INSTANCE;
    }

    public static void setPort(int ezConfigPort) {
        port = ezConfigPort;
    }

    @Override
    public synchronized void startConfig(String ssid, String password, String token) {
        // Ends any earlier broadcast first, so starts never pile up threads.
        stopConfig();
        final InetAddress broadcast = broadcastAddress();
        if (port <= 0 || broadcast == null) {
            L.w(TAG, "no EZ port or Wi-Fi network: nothing is broadcast");
            return;
        }
        // true keeps insertion order, so the keys go out as ssid, passwd, token.
        JSONObject config = new JSONObject(true);
        config.put("ssid", ssid);
        config.put("passwd", password);
        config.put("token", token);
        final byte[] payload = config.toJSONString().getBytes(Charset.forName(CharsetConfig.CHARSET_NAME));
        broadcaster = new Thread(new Runnable() {
            @Override
            public void run() {
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setBroadcast(true);
                    // Checked before each send, so after stopConfig the loop exits without sending
                    // another packet unless a send was already under way.
                    while (broadcaster == Thread.currentThread()) {
                        socket.send(new DatagramPacket(payload, payload.length, broadcast, port));
                        Thread.sleep(INTERVAL_MS);
                    }
                } catch (IOException | InterruptedException e) {
                    // An interrupt during sleep and a socket error both end the thread, and
                    // try-with-resources closes the socket either way.
                    L.d(TAG, "EZ broadcast ended: " + e.getMessage());
                }
            }
        }, "ez-config");
        broadcaster.setDaemon(true);
        broadcaster.start();
    }

    private static InetAddress broadcastAddress() {
        WifiManager wifiManager = TuyaSmartNetWork.getAppContext() == null ? null
                : (WifiManager) TuyaSmartNetWork.getAppContext().getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager == null ? null : wifiManager.getDhcpInfo();
        // An ipAddress of 0 means no Wi-Fi lease; the null return makes startConfig send nothing.
        if (dhcpInfo == null || dhcpInfo.ipAddress == 0) {
            return null;
        }
        int broadcast = dhcpInfo.ipAddress | ~dhcpInfo.netmask;
        byte[] address = {(byte) broadcast, (byte) (broadcast >> 8), (byte) (broadcast >> 16), (byte) (broadcast >> 24)};
        try {
            return InetAddress.getByAddress(address);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public synchronized void stopConfig() {
        Thread thread = broadcaster;
        // The field is cleared before the interrupt, so the identity check fails even when the
        // interrupt lands outside sleep.
        broadcaster = null;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
