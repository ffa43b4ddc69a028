/*
 * Detects when mesh sub-devices stop answering locally, using per-node timers on one background
 * handler thread. A timer first fires a "warn" message, which sends a GenericOnOff get to that
 * node and schedules an "offline" message 2000 ms later. If setSubDeviceStatus is called for the
 * node first, the pending message is removed. Otherwise the offline message marks the node offline
 * in TuyaBlueMeshCache, logs it and broadcasts the change. Every message for a node uses the same
 * code, so scheduling a new timer replaces the old one.
 */
package com.tuya.sdk.sigmesh.manager;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.sdk.bluemesh.interior.MeshEventSender;
import com.tuya.sdk.bluemesh.interior.TuyaCloudBlueMeshDevice;
import com.tuya.sdk.bluemesh.mesh.TuyaBlueMeshCache;
import com.tuya.sdk.bluemesh.mesh.utils.MeshLogServiceUtil;
import com.tuya.sdk.bluetooth.SigMeshDevice;
import com.tuya.sdk.sigmesh.action.GenericOnOffGetAction;
import com.tuya.sdk.sigmesh.action.ProxyCommandAction;
import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.sdk.bluemesh.mesh.utils.ByteUtils;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * describe:在线状态探测
 */
public class TuyaSigMeshLocalOnlineManager {

    private static final String TAG = "TuyaSigMeshLocalOnlineManager";
    /**
     * Created eagerly, so the handler thread starts as soon as the class is initialized.
     */
    private static final TuyaSigMeshLocalOnlineManager ourInstance = new TuyaSigMeshLocalOnlineManager();
    /**
     * Milliseconds before a scheduled warn fires when no other delay is given.
     */
    private static final int mWarnTimeOut = 2000;
    /**
     * Milliseconds a node has to answer after its warn before it is marked offline.
     */
    private static final int mOfflineTimeOut = 2000;
    private HandlerThread sigMeshHandlerThread;
    /**
     * One SigMeshDevice per mesh id, created on first use and reused by the status queries.
     */
    private Map<String, SigMeshDevice> sigDeviceMap = new HashMap<>();
    /**
     * Offset added to a node's id to form its message code.
     */
    private static final int baseWhat = 0xffff;

    private TuyaSigMeshLocalOnlineManager() {
        sigMeshHandlerThread = new HandlerThread("sigmesh-handler-thread");
        sigMeshHandlerThread.start();
        mHandler = new Handler(sigMeshHandlerThread.getLooper()) {
            @Override
            public synchronized void handleMessage(Message msg) {
                String meshId = msg.getData().getString("meshId");
                String nodeId = msg.getData().getString("nodeId");
                String type = msg.getData().getString("type");
                // Warn step: query the node, then replace whatever is pending for it with the
                // offline check.
                if (TextUtils.equals(type,"warn")) {
                    L.e(TAG, "status warn " + getSubDeviceWhat(nodeId));
                    getDevStatus(meshId, nodeId);
                    mHandler.removeMessages(getSubDeviceWhat(nodeId));
                    mHandler.sendMessageDelayed(createOfflineMessage(meshId, nodeId), mOfflineTimeOut);
                } else if (TextUtils.equals(type, "offline")) {
                    L.e(TAG, "device timeout nodeId:" + nodeId + "  what:" + getSubDeviceWhat(nodeId));
                    List<String> offline = new ArrayList<>();
                    offline.add(nodeId);
                    MeshLogServiceUtil.onlineEvent(offline, meshId, false);
                    setSubDeviceStatus(meshId, nodeId, false);
                    MeshEventSender.sendMeshLocalOnlineStatus(meshId, null, offline);
                    // Clears any other message still queued under this node's code.
                    mHandler.removeMessages(msg.what);
                }
            }
        };
    }

    private Handler mHandler;

    public static TuyaSigMeshLocalOnlineManager getInstance() {
        return ourInstance;
    }

    /**
     * 主动获取所有状态,无上报情况
     * */
    public void getOnlineDevStatus(String meshId) {
        L.e(TAG, "getOnlineDevStatus");
        SigMeshDevice sigMeshDevice;
        // Lazily creates and caches the SigMeshDevice for this mesh.
        if (!sigDeviceMap.containsKey(meshId)) {
            sigMeshDevice = new SigMeshDevice(meshId);
            sigDeviceMap.put(meshId, sigMeshDevice);
        } else {
            sigMeshDevice = sigDeviceMap.get(meshId);
        }
        List<DeviceBean> subList = sigMeshDevice.getMeshSubDevList();
        List<DeviceBean> subOnlineList = new ArrayList<>();
        if (subList == null) {
            return;
        }

        for (int i = 0; i < subList.size(); i++) {
            DeviceBean dev = subList.get(i);
            // Only nodes that are not Bluetooth devices, are already locally online and have a
            // node id get a timer.
            if (dev!=null && !dev.isBluetooth() && dev.getIsLocalOnline() && !TextUtils.isEmpty(dev.getNodeId())) {
                subOnlineList.add(dev);
                // Delays are staggered by list index, not by match count. Index 0 fires at once
                // and index 3 after 15000 ms, even if earlier entries were skipped.
                setDevOfflineTimer(meshId, dev.getNodeId(), (long) i * 5 * 1000);
            }
        }

    }

    /**
     * Both branches cancel the node's pending warn or offline message. With true, this is what
     * keeps a node that answered from being dropped.
     */
    public void setSubDeviceStatus(String mMeshId, String address, boolean isOnline) {
        L.d(TAG, "setSubDeviceStatus() called with: meshId = [" + mMeshId + "], nodeId = [" + address + "], isOnline = [" + isOnline + "]");
        if (isOnline) {
            TuyaBlueMeshCache.getInstance().setDevLocalOnline(mMeshId, address);
            L.e(TAG, "remove what " + getSubDeviceWhat(address));
            mHandler.removeMessages(getSubDeviceWhat(address));
        } else {
            TuyaBlueMeshCache.getInstance().setDevLocalOffline(mMeshId, address);
            mHandler.removeMessages(getSubDeviceWhat(address));
        }

    }

    private void setDevOfflineTimer(String meshId, String nodeId, long time) {
        // Drops any earlier timer for this node, so only the newest schedule counts.
        mHandler.removeMessages(getSubDeviceWhat(nodeId));
        mHandler.sendMessageDelayed(createWarnMessage(meshId, nodeId), time);
    }

    public void setDevOfflineTimer(String meshId, String nodeId) {
        setDevOfflineTimer(meshId, nodeId, mWarnTimeOut);
    }

    public void getDevStatus(String meshId, String nodeId) {
        SigMeshDevice sigMeshDevice;
        if (!sigDeviceMap.containsKey(meshId)) {
            sigMeshDevice = new SigMeshDevice(meshId);
            sigDeviceMap.put(meshId, sigMeshDevice);
        } else {
            sigMeshDevice = sigDeviceMap.get(meshId);
        }
        // When the mesh is not cached, no query is sent, but any offline timer already queued
        // still runs.
        TuyaSigMeshBean tuyaSigMeshBean = TuyaBlueMeshCache.getInstance().getTuyaSigMesh(meshId);
        if (tuyaSigMeshBean == null) {
            L.e(TAG, "getDevStatus error mesh is null, meshId " + meshId);
            return;
        }
        List<ProxyCommandAction> listCommand = new ArrayList<>();
        listCommand.add(new GenericOnOffGetAction());
        // The callback only logs. A successful send does not mark the node online.
        sigMeshDevice.sendCommandList(listCommand, tuyaSigMeshBean, tuyaSigMeshBean.getAppkey(), nodeId, false, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                L.d(TAG, "getDevStatus onError " + code + "  " + error);
            }

            @Override
            public void onSuccess() {
                L.d(TAG, "getDevStatus  onSuccess");
            }
        });
    }


    public void syncDeviceStatus(String meshId) {
        TuyaSigMeshBean tuyaSigMeshBean = TuyaBlueMeshCache.getInstance().getTuyaSigMesh(meshId);
        if (tuyaSigMeshBean == null || tuyaSigMeshBean.getProvisionedMeshNode() == null) {
            return;
        }
        getAllDevStatus(meshId);
    }


    /**
     * 每个设备都限时，如果一个没有返回在线,则直接下线吧
     * */
    public void getAllDevStatus(String meshId) {
        List<DeviceBean> devBeanList = new TuyaCloudBlueMeshDevice(meshId).getMeshSubDevList();
        // Each device adds 300 ms, clamped between 2000 and 10000 ms. For example, 3 devices give
        // 900 ms, raised to 2000, and 50 devices give 15000 ms, capped at 10000.
        long baseDelay = devBeanList.size() * 300;
        baseDelay=Math.max(baseDelay,mWarnTimeOut);
        baseDelay=Math.min(baseDelay,mWarnTimeOut*5);
        for (int i = 0; i < devBeanList.size(); i++) {
            DeviceBean devBean=devBeanList.get(i);
            if (!TextUtils.isEmpty(devBean.getNodeId())) {
                // Each device adds a further 80 ms, so the warns do not all fire together.
                setDevOfflineTimer(meshId, devBean.getNodeId(),baseDelay+ i*80);
            }
        }
        // Sends one query to address FFFF, the Bluetooth mesh all-nodes address, after the timers
        // are armed.
        getDevStatus(meshId, "FFFF");
    }

    private Message createWarnMessage(String meshId, String nodeId) {
        Message msg = Message.obtain();
        msg.getData().putString("meshId", meshId);
        msg.getData().putString("nodeId", nodeId);
        msg.getData().putString("type", "warn");
        // Warn and offline messages share this code, so a single removeMessages call cancels
        // either one.
        msg.what = getSubDeviceWhat(nodeId);
        return msg;
    }

    private Message createOfflineMessage(String meshId, String nodeId) {
        Message msg = Message.obtain();
        msg.getData().putString("meshId", meshId);
        msg.getData().putString("nodeId", nodeId);
        msg.getData().putString("type", "offline");
        msg.what = getSubDeviceWhat(nodeId);
        L.e(TAG, "createOfflineMessage  nodeId:" + nodeId + "  " + msg.what);
        return msg;
    }

    private int getSubDeviceWhat(String nodeId) {
        // Adds the value that ByteUtils.hexToInt returns for the node id to baseWhat.
        return baseWhat + ByteUtils.hexToInt(nodeId);
    }

}
