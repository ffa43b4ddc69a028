/*
 * Runs one configuration at a time. startConfig binds a UDP socket to the port, builds the JSON
 * payload once and starts a daemon thread that sends it, waits up to a second for an answer, and
 * repeats until the socket is closed. The socket and the device address are volatile fields shared
 * by that thread, ackUpdate and stopConfig. The single-thread executor runs closes and ack sends
 * off the caller's thread, in the order they were requested. setPort must give a positive port
 * before startConfig, or nothing is sent.
 */
package com.tuya.sdk.hardware;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.hardware.ITuyaAPConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AP pairing over UDP on the port setting: while configuring, the phone sends
 * {"ssid","passwd","token"} each second to the device, which is the gateway of the device's
 * hotspot (or the last address a device answered from). The device answers with
 * {"type","errc"}, which goes to the config listeners of HardwareManager on the main thread;
 * ackUpdate answers {"ack":type} to that device.
 */
public class ApConfigManager implements ITuyaAPConfig {
    public static final String TAG = "ApConfigManager";
    private static final int INTERVAL_MS = 1000;
    private static final ApConfigManager INSTANCE = new ApConfigManager();

    /**
     * Static and volatile, so a port set from any thread is seen by the next startConfig and by
     * hotspotGateway.
     */
    private static volatile int port;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Null when no configuration is running; it is set only in the synchronized start and stop
     * methods.
     */
    private volatile DatagramSocket socket;
    /**
     * Starts as the hotspot gateway and is replaced by the sender of each answer, so later sends
     * and acks go to the device that replied.
     */
    private volatile SocketAddress deviceAddress;

    public static ApConfigManager getInstance() {
        return INSTANCE;
    }

    public static void setPort(int apConfigPort) {
        port = apConfigPort;
    }

    @Override
    public synchronized void startConfig(Context context, String ssid, String password, String token) {
        final DatagramSocket previousSocket = socket;
        stopConfig();
        if (previousSocket != null) {
            // stopConfig only queues the close on the executor; closing here as well frees the
            // port before the new socket binds to it.
            previousSocket.close();
        }
        if (port <= 0) {
            L.w(TAG, "no AP config port set");
            return;
        }
        final DatagramSocket configSocket;
        try {
            configSocket = new DatagramSocket(port);
            // The one-second timeout paces the loop: each receive that times out leads to the next
            // send.
            configSocket.setSoTimeout(INTERVAL_MS);
        } catch (IOException e) {
            L.e(TAG, "AP config port " + port + " unavailable: " + e.getMessage());
            return;
        }
        socket = configSocket;
        deviceAddress = hotspotGateway(context);
        JSONObject config = new JSONObject(true);
        config.put("ssid", ssid);
        config.put("passwd", password);
        config.put("token", token);
        final byte[] payload = config.toJSONString().getBytes(Charset.forName(CharsetConfig.CHARSET_NAME));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                configure(configSocket, payload);
            }
        }, "ap-config");
        // Marked daemon, so a loop that is still running does not keep the runtime alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void configure(DatagramSocket configSocket, byte[] payload) {
        byte[] buffer = new byte[2048];
        while (!configSocket.isClosed()) {
            SocketAddress address = deviceAddress;
            try {
                // Without a gateway address the loop only listens, and it starts sending once a
                // device has answered.
                if (address != null) {
                    configSocket.send(new DatagramPacket(payload, payload.length, address));
                }
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                // Closing the socket makes this receive throw, which ends the loop below without a
                // log entry.
                configSocket.receive(packet);
                deviceAddress = packet.getSocketAddress();
                // Only the received length is decoded; a datagram longer than the 2048-byte buffer
                // is cut to that size.
                final String answer = new String(packet.getData(), 0, packet.getLength(), Charset.forName(CharsetConfig.CHARSET_NAME));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        HardwareManager.getInstance().onDevConfigResult(answer);
                    }
                });
            } catch (SocketTimeoutException e) {
                // no answer yet: send again
            } catch (IOException e) {
                if (!configSocket.isClosed()) {
                    L.e(TAG, "AP config: " + e.getMessage());
                }
                break;
            }
        }
    }

    private static SocketAddress hotspotGateway(Context context) {
        WifiManager wifiManager = context == null ? null
                : (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager == null ? null : wifiManager.getDhcpInfo();
        // A gateway of 0 means no DHCP gateway is known, so no address is used.
        if (dhcpInfo == null || dhcpInfo.gateway == 0) {
            return null;
        }
        int gateway = dhcpInfo.gateway;
        // The int holds the address lowest byte first: 0x0104A8C0 gives the bytes C0 A8 04 01.
        byte[] address = {(byte) gateway, (byte) (gateway >> 8), (byte) (gateway >> 16), (byte) (gateway >> 24)};
        try {
            return new InetSocketAddress(InetAddress.getByAddress(address), port);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public synchronized void stopConfig() {
        final DatagramSocket configSocket = socket;
        socket = null;
        // The close runs on the executor after any ack already queued, so that ack still goes out.
        if (configSocket != null) {
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    configSocket.close();
                }
            });
        }
    }

    @Override
    public void ackUpdate(String type) {
        final DatagramSocket configSocket = socket;
        final SocketAddress address = deviceAddress;
        // Nothing is sent before a socket is open and an address is known, or after stopConfig.
        if (configSocket == null || address == null) {
            return;
        }
        JSONObject ack = new JSONObject();
        ack.put("ack", type);
        final byte[] payload = ack.toJSONString().getBytes(Charset.forName(CharsetConfig.CHARSET_NAME));
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    configSocket.send(new DatagramPacket(payload, payload.length, address));
                } catch (IOException e) {
                    L.e(TAG, "ack failed: " + e.getMessage());
                }
            }
        });
    }
}
