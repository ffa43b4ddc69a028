/*
 * Keeps one Connection per device address. Each Connection is its own GATT callback, and it drives
 * the connect steps: open, wait for the link, discover services, answer. It retries from a timeout
 * or a failure as the options allow. Reads, writes, notify changes, RSSI and MTU requests become
 * Operations in that connection's queue. Only one is issued at a time, and each one ends through
 * the matching GATT callback, its own timeout, or a failure of the whole queue. All this state is
 * touched only on the main-thread handler, and callbacks from the GATT stack are moved onto it
 * first.
 */
package com.tuya.sdk.blelib;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.tuya.sdk.blelib.connect.listener.BleConnectStatusListener;
import com.tuya.sdk.blelib.connect.listener.BluetoothStateListener;
import com.tuya.sdk.blelib.connect.options.BleConnectOptions;
import com.tuya.sdk.blelib.connect.response.BleConnectResponse;
import com.tuya.sdk.blelib.connect.response.BleMtuResponse;
import com.tuya.sdk.blelib.connect.response.BleNotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleReadResponse;
import com.tuya.sdk.blelib.connect.response.BleReadRssiResponse;
import com.tuya.sdk.blelib.connect.response.BleUnnotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.blelib.model.BleGattProfile;
import com.tuya.sdk.blelib.utils.BluetoothLog;
import com.tuya.sdk.blelib.utils.BluetoothUtils;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * BLE client over Android's GATT classes: one connection per address, its GATT operations run one at
 * a time. Replies give code 0 on success, REQUEST_FAILED or REQUEST_TIMEOUT otherwise; callbacks run
 * on the main thread. getConnectStatus gives BluetoothProfile's states (2 = connected), status
 * listeners get STATUS_CONNECTED or STATUS_DISCONNECTED.
 */
public class BluetoothClient {
    public static final int REQUEST_SUCCESS = 0;
    public static final int REQUEST_FAILED = -1;
    public static final int REQUEST_TIMEOUT = -7;
    public static final int STATUS_CONNECTED = 0x10;
    public static final int STATUS_DISCONNECTED = 0x20;
    /**
     * Time a started GATT operation may wait for its callback. After that it ends with
     * REQUEST_TIMEOUT and the queue moves on.
     */
    private static final long OPERATION_TIMEOUT = 10000;
    /**
     * The standard Client Characteristic Configuration descriptor. Writing it asks the device to
     * start or stop sending notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    /**
     * The operation queue, current and the connect steps are only touched on this main-thread
     * handler, which is why they need no lock.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Entries are created only by connect and removed only by disconnect. Read, write, notify,
     * RSSI and MTU calls on an address that never connected therefore fail at once.
     */
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    /**
     * Kept apart from connections, so listeners survive disconnect and apply to any later connect
     * to the same address.
     */
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new ConcurrentHashMap<>();
    private final List<BluetoothStateListener> stateListeners = new CopyOnWriteArrayList<>();
    /**
     * Created once, on the first registration when a context exists, and shared by all state
     * listeners.
     */
    private BroadcastReceiver stateReceiver;

    public BluetoothClient(Context context) {
        // Only the application context is kept. A null context is accepted, but then connect
        // always fails and no state receiver is registered.
        this.context = context == null ? null : context.getApplicationContext();
    }

    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        Connection c = connection(mac);
        if (c == null) {
            // Fails when there is no device for the address, no context, or Bluetooth is off. The
            // failure is posted so it arrives on the main thread like a real result.
            handler.post(() -> response.onResponse(REQUEST_FAILED, null));
            return;
        }
        // Missing options fall back to a default-built set, because the retry and timeout logic
        // reads them on every step.
        c.connect(options == null ? new BleConnectOptions.Builder().build() : options, response);
    }

    /**
     * Discovers the services of a connected device again.
     */
    public void discoveryServices(String mac, BleConnectResponse response) {
        Connection c = connections.get(mac);
        // Only an established link can rediscover; a connect still under way or a dropped link
        // fails.
        if (c == null || !c.connected) {
            handler.post(() -> response.onResponse(REQUEST_FAILED, null));
            return;
        }
        // onServicesDiscovered answers only while connectResponse is set, so it is set here. A
        // success also sends STATUS_CONNECTED to the listeners again.
        c.connectResponse = response;
        c.discoverRetries = 0;
        c.discover();
    }

    public void disconnect(String mac) {
        // Removed from the map first, so later calls on this address fail at once. close(true)
        // also drops the notify responses.
        Connection c = connections.remove(mac);
        if (c != null) {
            c.close(true);
        }
    }

    /**
     * Drops the link but keeps the connection, so status listeners and notify responses stay.
     */
    public void onlyDisconnect(String mac) {
        Connection c = connections.get(mac);
        if (c != null) {
            c.close(false);
        }
    }

    public int getConnectStatus(String mac) {
        Connection c = mac == null ? null : connections.get(mac);
        if (c == null) {
            return BluetoothProfile.STATE_DISCONNECTED;
        }
        // A gatt without a finished link means an attempt is under way. The result is 2 when
        // connected, 1 while connecting, and 0 otherwise.
        return c.connected ? BluetoothProfile.STATE_CONNECTED
                : c.gatt != null ? BluetoothProfile.STATE_CONNECTING : BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * Clears the GATT cache of the device (hidden BluetoothGatt.refresh, where the platform has it).
     */
    public boolean refreshCache(String mac) {
        Connection c = connections.get(mac);
        if (c == null || c.gatt == null) {
            return false;
        }
        try {
            // refresh is looked up by reflection. A missing method or any exception it throws
            // gives false.
            return (Boolean) BluetoothGatt.class.getMethod("refresh").invoke(c.gatt);
        } catch (Exception e) {
            return false;
        }
    }

    public void requestConnectionPriority(int priority, String mac) {
        Connection c = connections.get(mac);
        if (c != null && c.gatt != null) {
            // Ignored when there is no open gatt.
            c.gatt.requestConnectionPriority(priority);
        }
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            statusListeners.put(mac, list);
        }
        // The same listener registered twice is kept once, so it is not called twice per change.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void registerBluetoothStateListener(BluetoothStateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
        // The receiver is registered once; later listeners only join the list it walks.
        if (stateReceiver == null && context != null) {
            stateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // Only the final ON and OFF states reach listeners. The turning-on and
                    // turning-off states, and intents without a state (read as ERROR), are
                    // ignored.
                    if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                        for (BluetoothStateListener l : stateListeners) {
                            l.onBluetoothStateChanged(state == BluetoothAdapter.STATE_ON);
                        }
                    }
                }
            };
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        stateListeners.remove(listener);
    }

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        // enable is true, and the response is stored only after the descriptor write succeeds;
        // notifications then reach it through changed.
        setNotify(mac, service, character, response, true, response::onResponse);
    }

    public void notifyMesh(String mac, UUID service, UUID character, BleNotifyResponse response) {
        notify(mac, service, character, response);
    }

    public void unnotify(String mac, UUID service, UUID character, BleUnnotifyResponse response) {
        // No response is passed. Done removes the stored one whatever the result, so notifications
        // stop reaching it even if the device refused.
        setNotify(mac, service, character, null, false, response::onResponse);
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        write(mac, service, character, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, response);
    }

    public void writeNoRsp(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        write(mac, service, character, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, response);
    }

    /**
     * Blocking write: waits up to timeout ms for the reply and returns its code. Not for the main thread.
     */
    public int write(String mac, UUID service, UUID character, byte[] value, long timeout) {
        // The lambda's reply counts down the latch. If none comes within timeout, the preset
        // REQUEST_TIMEOUT is returned.
        return await(timeout, r -> write(mac, service, character, value, r));
    }

    public int writeNoRsp(String mac, UUID service, UUID character, byte[] value, int timeout) {
        return await(timeout, r -> writeNoRsp(mac, service, character, value, r));
    }

    public void read(String mac, UUID service, UUID character, BleReadResponse response) {
        Connection c = connections.get(mac);
        if (c == null) {
            handler.post(() -> response.onResponse(REQUEST_FAILED, null));
            return;
        }
        c.enqueue(new Operation() {
            @Override
            boolean start(BluetoothGatt gatt) {
                BluetoothGattCharacteristic ch = c.characteristic(service, character);
                // A characteristic that is missing, or a read the stack refuses, makes start
                // return false, and next then answers REQUEST_FAILED.
                return ch != null && gatt.readCharacteristic(ch);
            }

            @Override
            void done(int code, Object data) {
                // data is the value from onCharacteristicRead; it is null after a timeout or a
                // failure to start.
                response.onResponse(code, (byte[]) data);
            }
        });
    }

    public void readRssi(String mac, BleReadRssiResponse response) {
        Connection c = connections.get(mac);
        if (c == null) {
            handler.post(() -> response.onResponse(REQUEST_FAILED, (Integer) 0));
            return;
        }
        c.enqueue(new Operation() {
            @Override
            boolean start(BluetoothGatt gatt) {
                // The RSSI arrives in onReadRemoteRssi and is passed to done as a boxed Integer.
                return gatt.readRemoteRssi();
            }

            @Override
            void done(int code, Object data) {
                // A failed read has no value: it answers 0, as the listeners read an int.
                response.onResponse(code, data == null ? (Integer) 0 : (Integer) data);
            }
        });
    }

    public void configMtu(String mac, int mtu, BleMtuResponse response) {
        Connection c = connections.get(mac);
        if (c == null) {
            handler.post(() -> response.onResponse(REQUEST_FAILED, null));
            return;
        }
        c.enqueue(new Operation() {
            @Override
            boolean start(BluetoothGatt gatt) {
                return gatt.requestMtu(mtu);
            }

            @Override
            void done(int code, Object data) {
                // The value is the negotiated MTU from onMtuChanged, or null when the request
                // failed to start or timed out.
                response.onResponse(code, (Integer) data);
            }
        });
    }

    public void startScan(List<ScanFilter> filters, ScanSettings settings, PendingIntent intent) {
        BluetoothAdapter adapter = BluetoothUtils.getBluetoothAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        // Does nothing when there is no adapter or no LE scanner, for example while Bluetooth is
        // off.
        if (scanner != null) {
            scanner.startScan(filters, settings, intent);
        }
    }

    public void stopScan(PendingIntent intent) {
        BluetoothAdapter adapter = BluetoothUtils.getBluetoothAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(intent);
        }
    }

    private interface Call {
        void run(BleWriteResponse response);
    }

    private int await(long timeout, Call call) {
        CountDownLatch latch = new CountDownLatch(1);
        // Preset, so a timeout or an interrupt returns REQUEST_TIMEOUT; only a reply overwrites
        // it.
        int[] code = {REQUEST_TIMEOUT};
        call.run(c -> {
            code[0] = c;
            latch.countDown();
        });
        try {
            latch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it. The method then
            // returns whatever code is set.
            Thread.currentThread().interrupt();
        }
        return code[0];
    }

    private void write(String mac, UUID service, UUID character, byte[] value, int type, BleWriteResponse response) {
        Connection c = connections.get(mac);
        if (c == null) {
            handler.post(() -> response.onResponse(REQUEST_FAILED));
            return;
        }
        c.enqueue(new Operation() {
            @Override
            @SuppressWarnings("deprecation")
            boolean start(BluetoothGatt gatt) {
                BluetoothGattCharacteristic ch = c.characteristic(service, character);
                if (ch == null) {
                    return false;
                }
                // Type and value are set on the shared characteristic object right before the
                // write. The queue keeps any other operation from changing them while this write
                // is in flight.
                ch.setWriteType(type);
                ch.setValue(value);
                return gatt.writeCharacteristic(ch);
            }

            @Override
            void done(int code, Object data) {
                response.onResponse(code);
            }
        });
    }

    private void setNotify(String mac, UUID service, UUID character, BleNotifyResponse response, boolean enable,
                           BleWriteResponse reply) {
        Connection c = connections.get(mac);
        if (c == null) {
            handler.post(() -> reply.onResponse(REQUEST_FAILED));
            return;
        }
        // Must match the key that changed builds from the characteristic's service and UUID, or
        // notifications are not delivered.
        String key = service + "/" + character;
        c.enqueue(new Operation() {
            @Override
            @SuppressWarnings("deprecation")
            boolean start(BluetoothGatt gatt) {
                BluetoothGattCharacteristic ch = c.characteristic(service, character);
                // Notifications are first enabled locally; the descriptor write that follows asks
                // the device to send them.
                if (ch == null || !gatt.setCharacteristicNotification(ch, enable)) {
                    return false;
                }
                BluetoothGattDescriptor descriptor = ch.getDescriptor(CLIENT_CONFIG);
                if (descriptor == null) {
                    // With no descriptor, the success is posted rather than finished here. next
                    // sets the operation timeout only after start returns true, and the posted
                    // finish then cancels it.
                    handler.post(() -> c.finish(this, REQUEST_SUCCESS, null));
                    return true;
                }
                descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
            }

            @Override
            void done(int code, Object data) {
                // A failed enable leaves any earlier response in place. A disable removes the
                // response even when the descriptor write failed.
                if (code == REQUEST_SUCCESS && enable) {
                    c.notifyResponses.put(key, response);
                } else if (!enable) {
                    c.notifyResponses.remove(key);
                }
                reply.onResponse(code);
            }
        });
    }

    private Connection connection(String mac) {
        Connection c = connections.get(mac);
        if (c != null) {
            return c;
        }
        BluetoothDevice device = BluetoothUtils.getRemoteDevice(mac);
        // No Connection is made without a device, a context and Bluetooth turned on, so a failed
        // connect leaves nothing in the map.
        if (device == null || context == null || !BluetoothUtils.isBluetoothEnabled()) {
            return null;
        }
        c = new Connection(mac, device);
        connections.put(mac, c);
        return c;
    }

    private void dispatchStatus(String mac, int status) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list != null) {
            for (BleConnectStatusListener l : list) {
                l.onConnectStatusChanged(mac, status);
            }
        }
    }

    /**
     * start returns false when the request could not be issued. done gets the result code and the
     * callback's value, or null.
     */
    private abstract static class Operation {
        abstract boolean start(BluetoothGatt gatt);

        abstract void done(int code, Object data);
    }

    /**
     * One device: its GATT link, the pending connect reply and the queue of GATT operations.
     */
    private class Connection extends BluetoothGattCallback {
        final String mac;
        final BluetoothDevice device;
        final Map<String, BleNotifyResponse> notifyResponses = new ConcurrentHashMap<>();
        final ArrayDeque<Operation> queue = new ArrayDeque<>();
        BluetoothGatt gatt;
        volatile boolean connected;
        BleGattProfile profile;
        BleConnectOptions options;
        BleConnectResponse connectResponse;
        /**
         * Counts how many times the gatt was reopened during the current connect; discoverRetries
         * does the same for service discovery.
         */
        int connectRetries;
        int discoverRetries;
        /**
         * The operation whose GATT callback is awaited, or null when the queue is idle.
         */
        Operation current;
        /**
         * Shared by the connect and discovery steps. When it fires, it goes the same way as a
         * failure callback.
         */
        final Runnable connectTimeout = () -> onConnectFailed();
        final Runnable operationTimeout = () -> {
            if (current != null) {
                finish(current, REQUEST_TIMEOUT, null);
            }
        };

        Connection(String mac, BluetoothDevice device) {
            this.mac = mac;
            this.device = device;
        }

        void connect(BleConnectOptions options, BleConnectResponse response) {
            // An established link with discovered services answers at once with the cached profile
            // and does not reconnect.
            if (connected && profile != null) {
                handler.post(() -> response.onResponse(REQUEST_SUCCESS, profile));
                return;
            }
            this.options = options;
            this.connectResponse = response;
            connectRetries = 0;
            discoverRetries = 0;
            openGatt();
        }

        void openGatt() {
            handler.removeCallbacks(connectTimeout);
            // The timeout is looked up by attempt number, 1 for the first open, so the options can
            // give retries different limits.
            handler.postDelayed(connectTimeout, options.getConnectTimeout(connectRetries + 1));
            if (gatt != null) {
                // Closing the old gatt means its late callbacks fail the g != gatt check and are
                // ignored.
                gatt.close();
            }
            gatt = device.connectGatt(context, options.isAutoConnect(), this, BluetoothDevice.TRANSPORT_LE);
        }

        void discover() {
            handler.removeCallbacks(connectTimeout);
            // Defaults to 5000 ms when no options were ever set.
            handler.postDelayed(connectTimeout, options == null ? 5000 : options.getServiceDiscoverTimeout());
            if (gatt == null || !gatt.discoverServices()) {
                // Posted rather than called, so a retry runs after the caller returns instead of
                // recursing inside onConnectFailed.
                handler.post(this::onConnectFailed);
            }
        }

        void onConnectFailed() {
            handler.removeCallbacks(connectTimeout);
            // A connected link that failed discovery retries discovery up to
            // getServiceDiscoverRetry times. A link that is not connected reopens the gatt up to
            // getConnectRetry times. With 2 connect retries, a silent device gets 3 opens before
            // REQUEST_FAILED.
            if (connected && discoverRetries < (options == null ? 0 : options.getServiceDiscoverRetry())) {
                discoverRetries++;
                discover();
            } else if (!connected && options != null && connectRetries < options.getConnectRetry()) {
                connectRetries++;
                openGatt();
            } else {
                BleConnectResponse r = connectResponse;
                connectResponse = null;
                // connected is cleared before close, so close sends no STATUS_DISCONNECTED on this
                // path. close(false) keeps the notify responses for a later connect.
                connected = false;
                close(false);
                if (r != null) {
                    BluetoothLog.e("connect " + mac + " failed");
                    r.onResponse(REQUEST_FAILED, null);
                }
            }
        }

        void close(boolean forget) {
            // Both timeouts are removed so neither can fire on a closed connection.
            handler.removeCallbacks(connectTimeout);
            handler.removeCallbacks(operationTimeout);
            boolean was = connected;
            connected = false;
            connectResponse = null;
            // Every queued and in-flight operation answers REQUEST_FAILED before the link goes.
            failQueue();
            // Let go of the gatt first: its disconnect may call back at once (so on Robolectric's
            // shadow), and that callback then finds no link of its own to close.
            BluetoothGatt g = gatt;
            gatt = null;
            if (g != null) {
                g.disconnect();
                g.close();
            }
            // Only a full disconnect forgets notify responses; onlyDisconnect and failed connects
            // keep them.
            if (forget) {
                notifyResponses.clear();
            }
            // Listeners hear of the disconnect only if the link was up when close began.
            if (was) {
                dispatchStatus(mac, STATUS_DISCONNECTED);
            }
        }

        BluetoothGattCharacteristic characteristic(UUID service, UUID character) {
            // Null before services are discovered or after close, which makes the operations that
            // need a characteristic fail.
            BluetoothGattService s = gatt == null ? null : gatt.getService(service);
            return s == null ? null : s.getCharacteristic(character);
        }

        void enqueue(Operation op) {
            handler.post(() -> {
                // Added on the main thread, so the deque is only ever touched there.
                queue.add(op);
                next();
            });
        }

        void next() {
            // Only one operation is in flight at a time; the rest wait until finish or a failure
            // calls next again.
            if (current != null || queue.isEmpty()) {
                return;
            }
            current = queue.poll();
            // An operation that cannot start fails at once and the next one is tried. A broken
            // link therefore drains the whole queue with REQUEST_FAILED.
            if (gatt == null || !connected || !current.start(gatt)) {
                Operation failed = current;
                current = null;
                failed.done(REQUEST_FAILED, null);
                next();
            } else {
                // Set only for a started operation; finish removes it.
                handler.postDelayed(operationTimeout, OPERATION_TIMEOUT);
            }
        }

        void finish(Operation op, int code, Object data) {
            // Drops a finish for an operation that is no longer current, for example the posted
            // success of a notify without a descriptor after a timeout already ended it.
            if (op != current) {
                return;
            }
            handler.removeCallbacks(operationTimeout);
            // current is cleared before done runs, so an operation enqueued from inside done can
            // start when next runs.
            current = null;
            op.done(code, data);
            next();
        }

        void failQueue() {
            Operation op = current;
            // current is cleared first, so a finish still posted for that operation is dropped.
            current = null;
            if (op != null) {
                op.done(REQUEST_FAILED, null);
            }
            while (!queue.isEmpty()) {
                queue.poll().done(REQUEST_FAILED, null);
            }
        }

        private void onGatt(Runnable r) {
            // GATT callbacks usually arrive on a binder thread. They are moved to the main thread,
            // and run inline when already there.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                r.run();
            } else {
                handler.post(r);
            }
        }

        private int code(int status) {
            // Any status other than GATT_SUCCESS becomes REQUEST_FAILED; the raw status is not
            // passed on.
            return status == BluetoothGatt.GATT_SUCCESS ? REQUEST_SUCCESS : REQUEST_FAILED;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            onGatt(() -> {
                // Callbacks from a gatt that was replaced or closed are ignored.
                if (g != gatt) {
                    return;
                }
                // A successful link goes straight on to service discovery. The connect answers
                // only after onServicesDiscovered.
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    connected = true;
                    discover();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    // connectResponse is cleared once a connect has answered, so was is true only
                    // when an established link drops. Only then is STATUS_DISCONNECTED sent.
                    boolean was = connected && connectResponse == null;
                    connected = false;
                    failQueue();
                    // During a pending connect or rediscovery, the drop goes to the retry logic
                    // instead.
                    if (connectResponse != null) {
                        onConnectFailed();
                    } else {
                        gatt.close();
                        gatt = null;
                        if (was) {
                            dispatchStatus(mac, STATUS_DISCONNECTED);
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            onGatt(() -> {
                // Discovery results count only while a connect or discoveryServices call waits for
                // them.
                if (g != gatt || connectResponse == null) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    onConnectFailed();
                    return;
                }
                handler.removeCallbacks(connectTimeout);
                // Cached so a later connect on a live link can answer at once.
                profile = new BleGattProfile(g.getServices());
                BleConnectResponse r = connectResponse;
                connectResponse = null;
                // Listeners hear STATUS_CONNECTED before the connect response is called.
                dispatchStatus(mac, STATUS_CONNECTED);
                r.onResponse(REQUEST_SUCCESS, profile);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            finishCurrent(status, null);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            // The older callback has no value argument, so the value is read from the
            // characteristic.
            byte[] value = ch.getValue();
            finishCurrent(status, value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
            finishCurrent(status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            finishCurrent(status, null);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            // The RSSI reaches the read's done as data; a failed status still carries it but maps
            // to REQUEST_FAILED.
            finishCurrent(status, rssi);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            finishCurrent(status, mtu);
        }

        /** Ends the operation in flight with the callback's status and value. */
        private void finishCurrent(int status, Object data) {
            onGatt(() -> {
                // The queue keeps one operation in flight, so the callback is taken to belong to
                // current and is not matched by characteristic.
                if (current != null) {
                    finish(current, code(status), data);
                }
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            changed(ch, ch.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            changed(ch, value);
        }

        private void changed(BluetoothGattCharacteristic ch, byte[] value) {
            // The key is built the same way as in setNotify. A characteristic without a service
            // gives a key that is never stored, so its notification is dropped.
            UUID service = ch.getService() == null ? null : ch.getService().getUuid();
            BleNotifyResponse r = notifyResponses.get(service + "/" + ch.getUuid());
            if (r != null) {
                // Copied before onGatt may post it, so later changes to the array cannot alter
                // what the response receives.
                byte[] copy = value == null ? null : value.clone();
                onGatt(() -> r.onNotify(mac, service, ch.getUuid(), copy));
            }
        }
    }
}
