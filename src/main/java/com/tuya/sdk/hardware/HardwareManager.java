/*
 * Runs the LAN side of device control as a process-wide singleton. One daemon thread receives UDP
 * announcements on the static port, stores each device by gateway id in a concurrent map, and
 * notifies the string, find and device listeners. A command looks its device up in that map and
 * exchanges one frame over a new TCP connection on a cached thread pool. The listener lists are
 * copy-on-write, so listeners may add or remove themselves while being notified from the discovery
 * or command threads. A non-null discoverySocket marks the service as running, and closing it ends
 * the discovery thread.
 */
package com.tuya.sdk.hardware;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.hardware.bean.HResponse;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.hardware.bean.HgwBean;
import com.tuya.smart.interior.hardware.IDeviceHardwareConfigListener;
import com.tuya.smart.interior.hardware.ITuyaHardware;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The LAN service. Devices announce themselves as HgwBean JSON in UDP datagrams to the port
 * setting (without an ip, the sender's address is taken); commands go over TCP to the announced address on the same port, one frame each way:
 * command number (4 bytes), body length (4 bytes), body. The port has no default: until
 * setPort is called the service neither listens nor sends.
 */
public class HardwareManager implements ITuyaHardware, HardwareService {
    public static final String TAG = "HardwareManager";
    public static final String ERR_NOT_FOUND = "11001";
    public static final String ERR_SEND = "11002";
    private static final int TIMEOUT_MS = 5000;
    private static final HardwareManager INSTANCE = new HardwareManager();

    /**
     * Shared by listening and sending. It is read by each command, while startService binds it
     * only once.
     */
    private static volatile int port;

    /**
     * Keyed by gateway id; a later announcement or addHgw for the same id replaces the stored
     * bean.
     */
    private final Map<String, HgwBean> devices = new ConcurrentHashMap<>();
    private final List<HgwFindListener> findListeners = new CopyOnWriteArrayList<>();
    private final List<DeviceListener> deviceListeners = new CopyOnWriteArrayList<>();
    private final List<StringCallback> stringListeners = new CopyOnWriteArrayList<>();
    private final List<LifecycleCallback> lifecycleListeners = new CopyOnWriteArrayList<>();
    private final List<IDeviceHardwareConfigListener> configListeners = new CopyOnWriteArrayList<>();
    /**
     * A cached pool starts a thread whenever none is idle, so commands run in parallel with no
     * ordering between them, even for the same device.
     */
    private final ExecutorService commandExecutor = Executors.newCachedThreadPool();
    private volatile DatagramSocket discoverySocket;
    private HardwareLogger logger;

    public static HardwareManager getInstance() {
        return INSTANCE;
    }

    /**
     * The LAN port: where announcements are heard and commands are sent.
     */
    public static void setPort(int lanPort) {
        port = lanPort;
    }

    @Override
    public synchronized void startService(Context context) {
        // A call while the service runs does nothing, so lifecycle listeners hear onStarted once
        // per start.
        if (discoverySocket != null) {
            return;
        }
        if (port <= 0) {
            L.w(TAG, "no LAN port set: the LAN service stays off");
            return;
        }
        final DatagramSocket socket;
        try {
            // If binding fails, for example because the port is taken, the field stays null and a
            // later call can retry.
            socket = new DatagramSocket(port);
        } catch (SocketException e) {
            L.e(TAG, "LAN port " + port + " unavailable: " + e.getMessage());
            return;
        }
        discoverySocket = socket;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread gets the local socket rather than the field, so it keeps a valid
                // reference after justStopService clears the field.
                listen(socket);
            }
        }, "lan-discovery");
        thread.setDaemon(true);
        thread.start();
        for (LifecycleCallback callback : lifecycleListeners) {
            callback.onStarted();
        }
    }

    private void listen(DatagramSocket socket) {
        // One buffer serves every datagram, which works because each packet is turned into a
        // String before the next receive. Longer datagrams are cut to 4096 bytes.
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                // receive throws once justStopService closes the socket; this is the normal way
                // out of the loop.
                break;
            }
            String text = new String(packet.getData(), 0, packet.getLength(), Charset.forName(CharsetConfig.CHARSET_NAME));
            // String listeners hear every datagram, including ones that are not valid
            // announcements.
            for (StringCallback callback : stringListeners) {
                callback.onResult(text);
            }
            try {
                HgwBean hgwBean = JSON.parseObject(text, HgwBean.class);
                if (hgwBean != null && hgwBean.getGwId() != null) {
                    // An announcement without an ip takes the sender's address, so sendCommand can
                    // reach the device; an announced ip is kept as given.
                    if (hgwBean.ip == null) {
                        hgwBean.ip = packet.getAddress().getHostAddress();
                    }
                    onAnnounced(hgwBean);
                }
            } catch (Exception e) {
                // A malformed datagram is logged and skipped, and listening goes on.
                log(HardwareLogger.LOG_TYPE_1, "bad announcement: " + e.getMessage());
            }
        }
    }

    private void onAnnounced(HgwBean hgwBean) {
        // put returns the previous bean for the id, so isNew holds only for an unknown id; a
        // repeat announcement updates the bean without a find event.
        boolean isNew = devices.put(hgwBean.getGwId(), hgwBean) == null;
        if (isNew) {
            // Find listeners get a snapshot of all known devices, not only the new one, while
            // device listeners hear every announcement.
            List<HgwBean> found = queryDev();
            for (HgwFindListener listener : findListeners) {
                listener.onFind(found);
            }
        }
        for (DeviceListener listener : deviceListeners) {
            listener.onDevUpdate(hgwBean, true);
        }
    }

    @Override
    public void setLogger(HardwareLogger logger) {
        this.logger = logger;
    }

    private void log(int type, String msg) {
        L.d(TAG, msg);
        if (logger != null) {
            logger.hardwareLog(type, msg, 0, 0);
        }
    }

    @Override
    public void addFindListener(HgwFindListener findListener) {
        findListeners.add(findListener);
    }

    @Override
    public void removeFindListener(HgwFindListener findListener) {
        findListeners.remove(findListener);
    }

    @Override
    public void addDeviceListener(DeviceListener deviceListener) {
        deviceListeners.add(deviceListener);
    }

    @Override
    public void removeDeviceListener(DeviceListener deviceListener) {
        deviceListeners.remove(deviceListener);
    }

    @Override
    public void addStringListener(StringCallback callback) {
        stringListeners.add(callback);
    }

    @Override
    public void removeStringListener(StringCallback callback) {
        stringListeners.remove(callback);
    }

    /**
     * Stops listening and forgets the devices found.
     */
    @Override
    public void stopService(Context context) {
        justStopService(context);
        // This clear is the only difference from justStopService, and device listeners hear no
        // removal for the devices forgotten here.
        devices.clear();
    }

    /**
     * Stops listening; the devices found stay known.
     */
    @Override
    public synchronized void justStopService(Context context) {
        if (discoverySocket == null) {
            return;
        }
        // Closing makes the blocked receive in listen throw, which ends the discovery thread.
        discoverySocket.close();
        discoverySocket = null;
        for (LifecycleCallback callback : lifecycleListeners) {
            callback.onStopped();
        }
    }

    @Override
    public void deleteDev(String devId) {
        // Device listeners hear onDevUpdate with false only when the id was known.
        HgwBean hgwBean = devices.remove(devId);
        if (hgwBean != null) {
            for (DeviceListener listener : deviceListeners) {
                listener.onDevUpdate(hgwBean, false);
            }
        }
    }

    @Override
    public List<HgwBean> queryDev() {
        // A new list, so callers may change it without touching the map.
        return new ArrayList<>(devices.values());
    }

    @Override
    public HgwBean getDevId(String devId) {
        // ConcurrentHashMap rejects null keys, hence the explicit null check.
        return devId == null ? null : devices.get(devId);
    }

    @Override
    public void addHgw(HgwBean hgwBean, String ssid) {
        addHgw(hgwBean);
    }

    @Override
    public void addHgw(HgwBean hgwBean) {
        // Unlike an announcement, this notifies no listener and keeps the bean's ip as given.
        if (hgwBean != null && hgwBean.getGwId() != null) {
            devices.put(hgwBean.getGwId(), hgwBean);
        }
    }

    /**
     * Forgets the devices whose id holds the filter.
     */
    @Override
    public void removeHgwFromMonitorService(String keywordFilter) {
        // Iterates over a copy of the ids and notifies no listener. A null filter removes nothing,
        // and filter "ab" removes ids such as "ab1" and "xab".
        for (String devId : new ArrayList<>(devices.keySet())) {
            if (keywordFilter != null && devId.contains(keywordFilter)) {
                devices.remove(devId);
            }
        }
    }

    @Override
    public void addActionListener(LifecycleCallback lifecycleCallback) {
        lifecycleListeners.add(lifecycleCallback);
    }

    @Override
    public void removeActionListener(LifecycleCallback lifecycleCallback) {
        lifecycleListeners.remove(lifecycleCallback);
    }

    /**
     * Sends one frame to the device over TCP and hands its answer to the device listeners; the
     * callback hears on a worker thread.
     */
    @Override
    public void sendCommand(final String devId, final int cmd, final byte[] data, final ResultCallback callback) {
        final HgwBean hgwBean = getDevId(devId);
        // These failures reach the callback on the caller's thread; every other outcome reaches it
        // on a pool thread.
        if (hgwBean == null || hgwBean.ip == null || port <= 0) {
            if (callback != null) {
                callback.onError(ERR_NOT_FOUND, "device " + devId + " is not on the LAN");
            }
            return;
        }
        commandExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HResponse response;
                try (Socket socket = new Socket()) {
                    // Connecting and each read are bounded at 5 s, so an unreachable or silent
                    // device ends in ERR_SEND instead of holding a pool thread.
                    socket.connect(new InetSocketAddress(hgwBean.ip, port), TIMEOUT_MS);
                    socket.setSoTimeout(TIMEOUT_MS);
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    out.writeInt(cmd);
                    // Integers are written big-endian. For example, cmd 7 with 3 data bytes sends
                    // 00 00 00 07, then 00 00 00 03, then the bytes; null data goes out as length
                    // 0.
                    out.writeInt(data == null ? 0 : data.length);
                    if (data != null) {
                        out.write(data);
                    }
                    out.flush();
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // The answer's command number is taken as sent back and is not compared with
                    // cmd.
                    int answerCmd = in.readInt();
                    byte[] body = readBody(in, in.readInt());
                    response = new HResponse(devId, answerCmd, body);
                } catch (IOException e) {
                    log(HardwareLogger.LOG_TYPE_2, "send to " + devId + " failed: " + e.getMessage());
                    if (callback != null) {
                        callback.onError(ERR_SEND, String.valueOf(e.getMessage()));
                    }
                    return;
                }
                // Device listeners get the response before onSuccess, which itself carries no
                // payload.
                for (DeviceListener listener : deviceListeners) {
                    listener.onDevResponse(response);
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    private static byte[] readBody(DataInputStream in, int length) throws IOException {
        // A negative length from the device ends the exchange as a send error.
        if (length < 0) {
            throw new IOException("bad body length " + length);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // read may return fewer bytes than asked, so the loop runs until exactly length bytes
        // arrive. For example, length 10000 takes at least three reads.
        while (body.size() < length) {
            int n = in.read(chunk, 0, Math.min(chunk.length, length - body.size()));
            if (n < 0) {
                throw new IOException("body ended early");
            }
            body.write(chunk, 0, n);
        }
        return body.toByteArray();
    }

    @Override
    public void registerDevConfigListener(IDeviceHardwareConfigListener listener) {
        configListeners.add(listener);
    }

    @Override
    public void unRegisterDevConfigListener(IDeviceHardwareConfigListener listener) {
        configListeners.remove(listener);
    }

    /**
     * A device's answer during pairing (ApConfigManager), to the config listeners.
     */
    void onDevConfigResult(String result) {
        // Package-private, so only code in this package can push a pairing result to the config
        // listeners.
        for (IDeviceHardwareConfigListener listener : configListeners) {
            listener.onDevConfigResult(result);
        }
    }
}
