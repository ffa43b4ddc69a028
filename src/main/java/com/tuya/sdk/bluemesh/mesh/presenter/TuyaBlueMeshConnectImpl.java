/*
 * Handles one connection attempt at a time and tracks it in mStatus: SEARCHING while scanning,
 * CONNECTING once a node is found, then CONNECT_SUCCESS or CONNECT_FAILURE, and IDLE after a stop.
 * Each startConnect first tears down any earlier attempt, and each stage starts the next one from
 * its own callback: scan hit, connect, login, notifications enabled, ready. fail clears the
 * caller's callback before calling it, so later failures of the same attempt go unreported. On
 * success the connected mesh is written to the shared mesh cache, and stopConnect removes it
 * again.
 */
package com.tuya.sdk.bluemesh.mesh.presenter;

import android.text.TextUtils;

import com.tuya.sdk.blelib.BluetoothClient;
import com.tuya.sdk.blelib.connect.options.BleConnectOptions;
import com.tuya.sdk.blelib.connect.response.BleConnectResponse;
import com.tuya.sdk.blelib.model.BleGattProfile;
import com.tuya.sdk.blescan.FilterTypeEnum;
import com.tuya.sdk.blescan.LeScanResponse;
import com.tuya.sdk.blescan.ScanFilter;
import com.tuya.sdk.blescan.ScanLeBean;
import com.tuya.sdk.blescan.ScanRequest;
import com.tuya.sdk.blescan.TuyaBleScanner;
import com.tuya.sdk.bluemesh.interior.MeshEventSender;
import com.tuya.sdk.bluemesh.interior.TuyaCloudBlueMeshDevice;
import com.tuya.sdk.bluemesh.mesh.TuyaBlueMeshCache;
import com.tuya.sdk.bluemesh.mesh.TuyaBlueMeshConnect;
import com.tuya.sdk.bluemesh.mesh.TuyaBlueMeshLocalMonitorManager;
import com.tuya.sdk.bluemesh.mesh.parse.RawParser;
import com.tuya.sdk.bluetooth.BleLogin;
import com.tuya.sdk.bluetooth.BluetoothClientHolder;
import com.tuya.sdk.bluetooth.NotificationSession;
import com.tuya.sdk.tuyamesh.TuyaBlueMeshBean;
import com.tuya.sdk.tuyamesh.utils.MeshUtil;
import com.tuya.smart.android.blemesh.bean.MeshClientStatusEnum;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.bean.BlueMeshBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Connects the phone to a classic (Tuya) mesh through one of its nodes: scans for a node that
 * advertises the mesh's name, connects, logs in with the mesh name and password (the session key)
 * and turns on the node's notifications. Each notification from the mesh is posted on the event
 * bus as a raw report of the mesh, which the mesh's local monitor parses into dps.
 */
public class TuyaBlueMeshConnectImpl {

    /**
     * 20 s, used as the scan duration when the caller gives no time.
     */
    private static final long DEFAULT_TIMEOUT = 20000;

    private MeshClientStatusEnum mStatus = MeshClientStatusEnum.IDLE;
    private BlueMeshBean mMeshBean;
    private TuyaBlueMeshConnect.ITuyaBlueMeshConnectCallback mCallback;
    private ScanRequest mScanRequest;
    /**
     * The MAC of the chosen node; it is set when connecting starts and cleared by stopConnect
     * after it disconnects.
     */
    private String mMac;
    private BleLogin mLogin;
    private NotificationSession mNotification;
    /**
     * Non-null only after ready; stopConnect uses it to decide whether cache entries must be
     * removed.
     */
    private TuyaBlueMeshBean mConnected;
    /**
     * The connected node's id, found by matching its MAC among the mesh's cloud sub-devices; it
     * stays null when none matches.
     */
    private String mNodeId;

    public void startConnect(BlueMeshBean blueMeshBean, TuyaBlueMeshConnect.ITuyaBlueMeshConnectCallback callback) {
        startConnect(blueMeshBean, DEFAULT_TIMEOUT, callback);
    }

    public void startConnect(final BlueMeshBean blueMeshBean, long overTime, TuyaBlueMeshConnect.ITuyaBlueMeshConnectCallback callback) {
        // stopConnect clears mCallback and mConnected, so it has to run before the new values are
        // stored; run afterwards, it would wipe the new callback.
        stopConnect();
        mMeshBean = blueMeshBean;
        mCallback = callback;
        mStatus = MeshClientStatusEnum.SEARCHING;
        // overTime bounds the scan; if the scan ends while still SEARCHING, no node of the mesh
        // was found.
        mScanRequest = new ScanRequest.Builder()
                .setType(FilterTypeEnum.ADD)
                .setDuration(overTime)
                .setTag("TuyaBlueMeshConnectImpl")
                .setScanFilter(new ScanFilter() {
                    @Override
                    public boolean filter(ScanLeBean bean) {
                        // A node matches only when its advertised name equals the mesh name; a
                        // missing or empty name never matches, even if the mesh name is empty.
                        return !TextUtils.isEmpty(bean.name) && TextUtils.equals(bean.name, blueMeshBean.getName());
                    }

                    @Override
                    public boolean filterOnly(ScanLeBean bean) {
                        return false;
                    }
                })
                .setResponse(new LeScanResponse() {
                    @Override
                    public void onScanStart() {
                    }

                    @Override
                    public void onScanCancel() {
                        // Because of the status check, a scan that ends after a node was found, or
                        // after stopConnect set IDLE, reports nothing.
                        if (mStatus == MeshClientStatusEnum.SEARCHING) {
                            fail("13005", "bluetooth scan not available");
                        }
                    }

                    @Override
                    public void onScanStop() {
                        if (mStatus == MeshClientStatusEnum.SEARCHING) {
                            fail("13005", "no node of the mesh found");
                        }
                    }

                    @Override
                    public void onDeviceFounded(ScanLeBean bean) {
                        // Only the first hit is used: the status change turns later hits into
                        // no-ops, and the scan is stopped before connecting.
                        if (mStatus == MeshClientStatusEnum.SEARCHING) {
                            mStatus = MeshClientStatusEnum.CONNECTING;
                            stopSearch();
                            connect(bean.address);
                        }
                    }
                })
                .build();
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).addScanRequest(mScanRequest);
    }

    private static BluetoothClient client() {
        return BluetoothClientHolder.getInstance().getBluetoothClient();
    }

    private void connect(String mac) {
        mMac = mac;
        // Same limits as the sub-device activator: 3 connect retries at 4000 ms, then 2 discovery
        // retries at 5000 ms.
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)
                .setConnectTimeout(4000)
                .setServiceDiscoverRetry(2)
                .setServiceDiscoverTimeout(5000)
                .build();
        client().connect(mac, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                // If the attempt was stopped, the callback is null, so this answer neither logs in
                // nor reports a failure, because fail returns on a null callback.
                if (code != 0) {
                    fail("20019", "connect fail " + code);
                } else if (mCallback != null) {
                    login();
                }
            }
        });
    }

    /** The mesh name and password, each padded with zeros to 16 bytes, make the login key. */
    private static byte[] pad16(String value) {
        // Pads by hand and copies at most 16 bytes: a 5-byte name fills out[0..4] and leaves 11
        // zeros, while null leaves all 16 zero.
        byte[] out = new byte[16];
        if (value != null) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(bytes, 0, out, 0, Math.min(16, bytes.length));
        }
        return out;
    }

    private void login() {
        mLogin = new BleLogin(pad16(mMeshBean.getName()), pad16(mMeshBean.getPassword()), new BleLogin.LoginCallback() {
            @Override
            public void onSuccess(byte[] sessionKey) {
                enableNotification(sessionKey);
            }

            @Override
            public void onFailure(String code, String msg) {
                fail(code, msg);
            }
        });
        mLogin.login(mMac);
    }

    private void enableNotification(final byte[] sessionKey) {
        // The session key from login goes to the notification session and is also kept for ready,
        // which stores it on the connected bean.
        mNotification = new NotificationSession(mMac, sessionKey, new NotificationSession.NotifyCallback() {
            @Override
            public void onEnabled() {
                ready(sessionKey);
            }

            @Override
            public void onData(byte[] value) {
                onNotify(value);
            }

            @Override
            public void onFailure(String code, String msg) {
                fail(code, msg);
            }

            @Override
            public void onSuccess() {
            }
        });
        mNotification.enableNotify();
    }

    /**
     * Does nothing if the attempt was stopped while notifications were being enabled.
     */
    private void ready(byte[] sessionKey) {
        if (mCallback == null) {
            return;
        }
        String meshId = mMeshBean.getMeshId();
        mConnected = new TuyaBlueMeshBean();
        mConnected.meshId = meshId;
        mConnected.name = mMeshBean.getName();
        mConnected.password = mMeshBean.getPassword();
        mConnected.setMacAdress(mMac);
        mConnected.setSessionKey(sessionKey);
        // Compares each cloud sub-device's MAC, after MeshUtil.initMac, with the connected MAC,
        // ignoring case; if several match, the last one wins.
        for (DeviceBean bean : new TuyaCloudBlueMeshDevice(meshId).getMeshSubDevList()) {
            if (bean.getMac() != null && MeshUtil.initMac(bean.getMac()).equalsIgnoreCase(mMac)) {
                mNodeId = bean.getNodeId();
            }
        }
        // The cache entry is written and the mesh's local monitor fetched before the status and
        // callback, so a caller reacting to onSuccess finds both in place.
        TuyaBlueMeshCache.getInstance().putTuyaBlueMesh(meshId, mConnected);
        TuyaBlueMeshLocalMonitorManager.getInstance(meshId);
        mStatus = MeshClientStatusEnum.CONNECT_SUCCESS;
        mCallback.onSuccess(mConnected);
    }

    /**
     * A decrypted notification: source address (bytes 3-4, low byte first), opcode (7), vendor id
     * (8-9) and ten parameter bytes (10-19), handed on in that order as the mesh's raw report. The
     * node that sent it is locally online.
     */
    void onNotify(byte[] data) {
        // Also ignored before any mesh has been set by startConnect.
        if (data == null || data.length < 20 || mMeshBean == null) {
            return;
        }
        // For example, data[3] = 0x05 and data[4] = 0x00 give raw[0..1] = 05 00, which is source
        // address 5.
        byte[] raw = new byte[15];
        raw[0] = data[3];
        raw[1] = data[4];
        raw[2] = data[7];
        raw[3] = data[8];
        raw[4] = data[9];
        System.arraycopy(data, 10, raw, 5, 10);
        String meshId = mMeshBean.getMeshId();
        // A node not yet marked as locally online is marked and announced once, with no offline
        // list.
        String nodeId = RawParser.getRawNodeId(raw);
        if (!TuyaBlueMeshCache.getInstance().isLocalOnline(meshId, nodeId)) {
            TuyaBlueMeshCache.getInstance().setDevLocalOnline(meshId, nodeId);
            MeshEventSender.sendMeshLocalOnlineStatus(meshId, Collections.singletonList(nodeId), null);
        }
        // Every valid notification is forwarded, whether or not its node was new.
        MeshEventSender.meshRawReport(meshId, raw);
    }

    private void fail(String code, String msg) {
        if (mCallback == null) {
            return;
        }
        // Stops the scan, then clears the callback before calling it, so a second failure of the
        // same attempt reaches no one.
        stopSearch();
        mStatus = MeshClientStatusEnum.CONNECT_FAILURE;
        TuyaBlueMeshConnect.ITuyaBlueMeshConnectCallback callback = mCallback;
        mCallback = null;
        callback.onError(code, msg);
    }

    public void stopConnect() {
        // The caller is let go first: the link's own close is no failure to report.
        mCallback = null;
        mStatus = MeshClientStatusEnum.IDLE;
        stopSearch();
        if (mLogin != null) {
            mLogin.clearCallback();
            mLogin = null;
        }
        if (mNotification != null) {
            mNotification.clearCallback();
            mNotification = null;
        }
        if (mMac != null) {
            client().disconnect(mMac);
            mMac = null;
        }
        // Only a mesh that reached ready has cache entries, so only then are the mesh and its
        // cached devices removed.
        if (mMeshBean != null && mConnected != null) {
            TuyaBlueMeshCache.getInstance().removeTuyaBlueMesh(mMeshBean.getMeshId());
            TuyaBlueMeshCache.getInstance().clearMeshDev(mMeshBean.getMeshId());
        }
        mConnected = null;
        mNodeId = null;
    }

    public void startSearch() {
        // Restarts the whole attempt with the stored mesh and callback unless already connected;
        // it does nothing before the first startConnect.
        if (mMeshBean != null && mStatus != MeshClientStatusEnum.CONNECT_SUCCESS) {
            startConnect(mMeshBean, mCallback);
        }
    }

    public void stopSearch() {
        if (mScanRequest != null) {
            TuyaBleScanner.newInstance(TuyaSdk.getApplication()).removeScanRequest(mScanRequest);
            mScanRequest = null;
        }
    }

    public MeshClientStatusEnum getStatus() {
        return mStatus;
    }

    public String getConnectMeshNodeId() {
        // Null while not connected; after ready it can still be null if no sub-device matched the
        // MAC.
        return mConnected == null ? null : mNodeId;
    }

    public String getConnectMeshMacAddress() {
        // Set as soon as connecting starts, so it is non-null before success too.
        return mMac;
    }
}
