/*
 * Keeps one GATT link per device mac and takes each through a fixed sequence: connect, then
 * notifications on the read channels in list order, then the MTU, and only then a WriteWorker that
 * takes requests. Each Link is both the connect action's listener and the worker's write callback,
 * so connect results, disconnects and write outcomes all come back through it. A link counts as
 * ready only while it has a worker, and sendRequest and getConnectStatus treat a link without one
 * as not connected.
 */
package com.tuya.sdk.bluetooth;

import android.content.Context;
import android.text.TextUtils;

import com.tuya.sdk.ble.service.exception.BleConnectionException;
import com.tuya.sdk.ble.service.request.XRequest;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.smart.android.common.utils.L;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The GATT transport the protocol delegates run on, one link per device mac: connect
 * (BleConnectAction), notifications on each read channel (BleNotifyAction), the MTU (BleMtuAction),
 * then requests written in order by a WriteWorker.
 */
public class AppCore {
    public static final String TAG = "tyble_AppCore";
    /**
     * Reported as the MTU when the device has no package size, in which case no MTU exchange is
     * made; 23 is the BLE default ATT MTU.
     */
    public static final int DEFAULT_MTU = 23;

    public final Context context;
    /**
     * Keyed by device mac; connect keeps at most one link per mac by closing the one it replaces.
     */
    public final Map<String, Link> links = new ConcurrentHashMap<>();

    public AppCore(Context context) {
        this.context = context;
    }

    public void connect(ChannelUuidPair config, DeviceOperations listener) {
        // The old link is closed before the new one starts, so its late callbacks cannot reach the
        // delegate.
        Link old = links.remove(config.getMac());
        if (old != null) {
            old.close();
        }
        Link link = new Link(config, listener);
        links.put(config.getMac(), link);
        link.connectAction.init(config, link);
        link.connectAction.start();
    }

    public void disconnectBleDevice(String mac) {
        Link link = links.remove(mac);
        if (link != null) {
            link.close();
        }
    }

    /**
     * 2 once the link is up, its notifications on and its MTU agreed; 0 otherwise.
     */
    public int getConnectStatus(String mac) {
        Link link = links.get(mac);
        // worker is set only in onReady and cleared on disconnect or close, so a null worker means
        // the setup sequence has not finished or the link went down.
        if (link == null || link.worker == null) {
            return 0;
        }
        return link.connectAction.getConnectStatus2(mac);
    }

    public void sendRequest(XRequest request) {
        // The request's tag is used as the device mac.
        Link link = links.get(request.getTag());
        if (link == null || link.worker == null) {
            request.notifyFailure(new BleConnectionException("connect break."));
            return;
        }
        link.worker.addRequest(request);
    }

    public static class Link implements ConnectActionListener, WriteCallback {
        public final ChannelUuidPair config;
        /** Cleared when the link is closed: a closed link tells nothing more. */
        public DeviceOperations listener;
        public final BleConnectAction connectAction = new BleConnectAction();
        public WriteWorker worker;

        public Link(ChannelUuidPair config, DeviceOperations listener) {
            this.config = config;
            this.listener = listener;
        }

        @Override
        public void onConnectFailed(String mac, int code, String msg) {
            L.e(TAG, "connect " + mac + " failed: " + code + " " + msg);
            if (listener != null) {
                listener.onConnectError(code, msg);
            }
            // The delegate usually disconnects on the error, which closes the link first.
            if (listener != null) {
                listener.onStatusChanged(mac, "CONNECT_BREAK");
            }
        }

        @Override
        public void onConnectSuccess(String mac) {
            startNotify(0);
        }

        @Override
        public void onDisconnected(String mac) {
            // The link stays in the map after a disconnect, but without a worker, so later
            // requests fail with connect break until connect is called again.
            stopWorker();
            if (listener != null) {
                listener.onStatusChanged(mac, "DISCONNECT");
            }
        }

        /**
         * Turns notifications on for each read channel the device has, one after the other, then
         * agrees the MTU.
         */
        public void startNotify(final int index) {
            if (index >= config.getReadChannels().size()) {
                negotiateMtu();
                return;
            }
            ChannelUuidPair.ChannelUuidPairEntry entry = config.getReadChannels().get(index);
            HashMap<String, String> services = connectAction.getCharacteristicServices();
            // A channel whose characteristic is not found under its own service in the discovered
            // services is skipped rather than failing the connect; a null services map skips every
            // channel.
            if (services == null || !TextUtils.equals(services.get(entry.characteristicUuid.toString()), entry.serviceUuid.toString())) {
                startNotify(index + 1);
                return;
            }
            new BleNotifyAction(config.getMac(), config.dataListener, entry, new ResultCallback<Boolean>() {
                @Override
                public void onError(int code, String msg) {
                    // One failed notification ends the whole sequence: the connect is stopped and
                    // the failure reported.
                    fail(code, msg);
                }

                @Override
                public void onSuccess(Boolean data) {
                    startNotify(index + 1);
                }
            }).start();
        }

        private void negotiateMtu() {
            if (config.packageSize <= 0) {
                onReady(DEFAULT_MTU);
                return;
            }
            // The 3 added bytes leave room for the ATT write header, so a package size of 20 asks
            // for an MTU of 23; the agreed MTU comes back in onSuccess.
            new BleMtuAction(config.getMac(), config.packageSize + 3, new ResultCallback<Integer>() {
                @Override
                public void onError(int code, String msg) {
                    fail(code, msg);
                }

                @Override
                public void onSuccess(Integer mtu) {
                    onReady(mtu);
                }
            }).start();
        }

        private void onReady(int mtu) {
            // The worker is made last, so no request is written before notifications are on and
            // the MTU is agreed.
            worker = new WriteWorker(this);
            worker.start();
            if (listener != null) {
                listener.onConnectSuccess(config.getMac(), mtu);
                listener.onStatusChanged(config.getMac(), "CONNECTED");
            }
        }

        private void fail(int code, String msg) {
            connectAction.stop();
            onConnectFailed(config.getMac(), code, msg);
        }

        public void close() {
            // The listener is cleared first so that nothing stopping the worker or the connect
            // action triggers reaches the delegate; the connect action's own listener is cleared
            // too, detaching it from this link.
            listener = null;
            stopWorker();
            connectAction.listener = null;
            connectAction.stop();
        }

        private void stopWorker() {
            if (worker != null) {
                worker.quit();
                worker = null;
            }
        }

        @Override
        public void onBeforeWrite() {
        }

        @Override
        public boolean writeWithoutResponse(UUID serviceUuid, UUID characterUuid, byte[] value) {
            return write(serviceUuid, characterUuid, value, false);
        }

        @Override
        public boolean writeWithResponse(UUID serviceUuid, UUID characterUuid, byte[] value) {
            return write(serviceUuid, characterUuid, value, true);
        }

        /**
         * Starts the write; its outcome wakes the worker, which waits for it.
         */
        private boolean write(UUID serviceUuid, UUID characterUuid, byte[] value, boolean withResponse) {
            // The worker is captured now, so the write's outcome wakes the worker that issued it
            // even if the link's worker is cleared meanwhile.
            final WriteWorker current = worker;
            if (current == null) {
                return false;
            }
            BleWriteResponse response = new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                    // A code of 0 counts as success; any other code as a failed write.
                    current.interruptWrite(code == 0);
                }
            };
            if (withResponse) {
                BluetoothClientHolder.getInstance().getBluetoothClient().write(config.getMac(), serviceUuid, characterUuid, value, response);
            } else {
                BluetoothClientHolder.getInstance().getBluetoothClient().writeNoRsp(config.getMac(), serviceUuid, characterUuid, value, response);
            }
            // true only means the write was started; its result arrives later through
            // interruptWrite.
            return true;
        }
    }
}
