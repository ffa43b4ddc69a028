/*
 * Provisions a queue of mesh devices one at a time, driving each through a fixed chain of step
 * objects. The constructor builds one step object per stage, each wired to a callback from a
 * shared SigMeshProvisioningImpl reporter, and registers their listeners with that reporter. Each
 * lifecycle callback on this class hands the current device to the next stage's object, so control
 * moves back and forth between this class and the reporter. A main-looper Handler enforces an
 * overall deadline and a 30-second per-device deadline, and stopActivator ends both along with all
 * further work.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.sdk.sigmesh.bean.ControlMessage;
import com.tuya.sdk.sigmesh.bean.NetworkKey;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.bean.ProvisioningCapabilities;
import com.tuya.sdk.sigmesh.bean.ScanRecord;
import com.tuya.sdk.sigmesh.bean.UnprovisionedBaseMeshNode;
import com.tuya.sdk.sigmesh.bean.UnprovisionedBeacon;
import com.tuya.sdk.sigmesh.bean.UnprovisionedMeshNode;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

public class SigMeshProvisioningActivator implements ActivatorListener, SigMeshCallback {

    public static final String TAG = "TuyaSigMeshProvisioningActivator";

    /**
     * Bound to the main looper in the constructor, so both timeout messages are handled on the UI
     * thread.
     */
    public Handler timeoutHandler;

    public static final int MSG_CONFIG_TIMEOUT = 0x88;
    /**
     * The two message codes must differ, because each is cancelled on its own by removeMessages.
     */
    public static final int MSG_SINGLE_TIMEOUT = 0x98;
    public static final int SINGLE_TIMEOUT_MS = 30_000;

    /**
     * Overall deadline in seconds; scheduleConfigTimeout converts it to milliseconds.
     */
    public int configTimeoutSeconds;

    public String[] appKeyArray;

    public SearchCallback activatorCallback;

    public List<SearchDeviceBean> pendingDevices;

    public String meshNetworkName;

    /**
     * Device now being provisioned; every stage callback below works on this one bean until
     * configNextDevice replaces it.
     */
    public SigMeshSearchDeviceBean currentDevice;

    public long startTime;

    /**
     * Set each time a device is taken from the queue and exposed through getTimestamp, unlike
     * startTime, which covers the whole run.
     */
    public long deviceStartTime;

    /**
     * Once true, configNextDevice returns at once, so no further device is started after a stop.
     */
    public boolean stopped;
    public SigMeshProvisioningImpl eventReporter;
    public ByteArrayCallback provisioningListener;
    public SearchConfig activatorConfig;

    public SigMeshProvisioningActivator(SearchConfig config) {
        // timeoutCallback is a field initializer, so it has already run and is non-null when the
        // constructor body uses it here.
        timeoutHandler = new Handler(Looper.getMainLooper(), timeoutCallback);
        this.activatorConfig = config;
        this.pendingDevices = config.getDevices();
        this.meshNetworkName = config.getName();
        this.appKeyArray = config.getTypes();
        this.activatorCallback = config.getCallback();
        // Must come after activatorCallback is assigned, since the reporter is built with it, and
        // before the step objects, which all take the reporter's callbacks.
        createEventReporter();
        configTimeoutSeconds = config.getTimeout();
        nodeInfoHandler = new SigMeshConnector(eventReporter.getSendDataCallback());
        appKeyHandler = new ProvisioningCapabilitiesState(eventReporter.getInviteCallback());
        netKeyHandler = new NetKeyState(eventReporter.getPublicKeyCallback());
        provisionHandler = new ProvisionConfirmHandler(eventReporter.getConfirmCallback());
        modelBindHandler = new ModelBindState(eventReporter.getRandomConfirmCallback());
        publishHandler = new ProvisioningSendDataState(eventReporter.getFirstStepCallback());
        subscribeHandler = new ConfigCompositionState(eventReporter.getCompositionCallback(), eventReporter.getControlHandler());
        heartbeatHandler = new HeartbeatState(eventReporter.getAppKeyCallback(), eventReporter.getControlHandler());
        relayHandler = new RelayState(eventReporter.getBindModelCallback(), eventReporter.getControlHandler());
        proxyHandler = new ModelPublicationManager(eventReporter.getPublicationCallback(), eventReporter.getControlHandler());
        ttlHandler = new ConfigNetworkTransmitter(eventReporter.getNetworkTransmitCallback(), eventReporter.getControlHandler());

        // Every step object except nodeInfoHandler gets its listener registered with the reporter;
        // provisionHandler's goes through addPacketListener rather than addMessageListener.
        eventReporter.addMessageListener(appKeyHandler.getResponseHandler());
        eventReporter.addMessageListener(netKeyHandler.getMessageListener());
        eventReporter.addPacketListener(provisionHandler.getBytesListener());
        eventReporter.addMessageListener(modelBindHandler.getMessageListener());
        eventReporter.addMessageListener(publishHandler.getResponseHandler());
        eventReporter.addMessageListener(subscribeHandler.getMessageListener());
        eventReporter.addMessageListener(heartbeatHandler.getMessageListener());
        eventReporter.addMessageListener(relayHandler.getMessageListener());
        eventReporter.addMessageListener(proxyHandler.getMessageListener());
        eventReporter.addMessageListener(ttlHandler.getMessageListener());
    }

    /**
     * Cancelled and rescheduled only through the schedule methods and stopActivator.
     */
    public Handler.Callback timeoutCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONFIG_TIMEOUT:
                    MeshLogger.logError(TAG, "sigmesh config time out");
                    if (activatorCallback != null) {
                        // An overall timeout reports one device-detail error with a null device,
                        // then finishes and stops everything, even if devices are still queued.
                        activatorCallback.onDeviceDetail(null, "20021", "time out");
                        activatorCallback.onFinish();
                    }
                    stopActivator();
                    break;
                case MSG_SINGLE_TIMEOUT:
                    MeshLogger.logError(TAG, "sigmesh single config time out");
                    // A per-device timeout only reports failure for currentDevice and does not
                    // stop the activator.
                    eventReporter.dealFail(currentDevice, "20021", "single config timeout", true);
                    break;
            }
            // Returning false lets Handler.handleMessage also run, which does nothing here because
            // the Handler is not subclassed.
            return false;
        }
    };

    public void createEventReporter() {
        eventReporter = new SigMeshProvisioningImpl(this, activatorCallback);
    }

    public MeshCustomCodeRegistrar customCodeRegistrar;

    @Override
    public void onScanResult(MeshCustomCodeRegistrar registrar) {
        this.customCodeRegistrar = registrar;
        // The overall deadline is armed once per scan result, before the first device starts; a
        // later call restarts it from zero.
        scheduleConfigTimeout();
        startTime = System.currentTimeMillis();
        configNextDevice();
    }

    // Takes the next pending device and starts provisioning it; finishes once none are left.
    @Override
    public void configNextDevice() {
        if (stopped) {
            return;
        }
        if (this.pendingDevices.isEmpty()) {
            MeshLogger.logError(TAG, String.format("sigmesh config time %d ms", System.currentTimeMillis() - startTime));
            if (activatorCallback != null) {
                activatorCallback.onFinish();
            }
            stopActivator();
            return;
        }
        // Armed before the node is built, so even the early failure at init time is covered by a
        // fresh 30-second timer that replaces the previous device's timer.
        scheduleSingleTimeout();
        // Removing the head before work starts means each queued device is tried at most once. The
        // queue empties after as many calls as there were devices.
        SearchDeviceBean searchDeviceBean = pendingDevices.remove(0);
        // Queue entries must be SigMeshSearchDeviceBean instances, or this cast throws.
        currentDevice = (SigMeshSearchDeviceBean) searchDeviceBean;
        deviceStartTime = System.currentTimeMillis();
        UnprovisionedMeshNode unprovisionedMeshNode = buildUnprovisionedNode();
        if (unprovisionedMeshNode == null) {
            eventReporter.dealFail(currentDevice, "210011", "init UnprovisionedMeshNode fail");
        } else {
            currentDevice.setUnprovisionedMeshNode(unprovisionedMeshNode);
            activatorCallback.onDeviceFound(searchDeviceBean, "210025");
            eventReporter.addConfigBean(searchDeviceBean);
            onDeviceFound(searchDeviceBean);
        }
    }

    /**
     * Returns null when no UUID can be found, which configNextDevice reports as an init failure.
     */
    private UnprovisionedMeshNode buildUnprovisionedNode() {
        UUID parsedUuid = null;
        // A beacon's UUID is used first; the scan record is only consulted when no beacon is set.
        if (currentDevice.getMeshBeacon() != null) {
            parsedUuid = ((UnprovisionedBeacon) currentDevice.getMeshBeacon()).getUuid();
        } else {
            // Raw scan bytes are parsed only once; the parsed bean is cached on the device, so
            // later calls reuse it.
            if (currentDevice.getScanRecord() != null && currentDevice.getScanRecordBean() == null) {
                ScanRecord scanRecord = ScanRecord.parseFromBytes(currentDevice.getScanRecord());
                currentDevice.setScanRecordBean(scanRecord);
            }
            if (currentDevice.getScanRecordBean() == null) {
                return null;
            }
            // A null result, meaning no service data under the provisioning UUID, leaves
            // parsedUuid null and the method returns null.
            byte[] uuidBytes = SigMeshParser.findServiceData(currentDevice.getScanRecordBean(), SigMeshUuids.MESH_PROVISIONING_UUID);
            if (uuidBytes != null) {
                parsedUuid = SigMeshParser.parseUuid(uuidBytes);
            }
        }
        if (parsedUuid == null) {
            return null;
        }
        return SigMeshParser.createUnprovisionedNode(parsedUuid, currentDevice.getMeshName(), meshNetworkName);
    }

    @Override
    public void onCredentials(String errorCode, String errorMsg) {
        eventReporter.dealFail(currentDevice, errorCode, errorMsg);
    }

    @Override
    public void onControlMessage(ControlMessage controlMessage) {
        // Both send callbacks are empty, so the result of sending a control message is not acted
        // on here.
        ProxyCommandAction callback = new ProxyCommandAction(currentDevice.getMacAdress(), new MeshCallbacks.SendCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(String errorCode, String msg) {

            }
        }, eventReporter.getControlHandler());
        callback.setMessage(controlMessage);
        callback.sendMessage();
    }

    @Override
    public long getTimestamp() {
        return deviceStartTime;
    }

    @Override
    public SigMeshSearchDeviceBean getSearchDeviceBean() {
        return currentDevice;
    }

    @Override
    public ByteArrayCallback getMeshDevice() {
        return provisioningListener;
    }

    @Override
    public void onDeviceFound(SearchDeviceBean searchDeviceBean) {
        // Discovery and connection for the new device start here; the later stages are reached
        // through the reporter's callbacks.
        nodeInfoHandler.discoverServices(eventReporter.getSendDataCallback());
        nodeInfoHandler.setDeviceAndConnect(searchDeviceBean);
    }

    @Override
    public void onSearchStart() {
        appKeyHandler.inviteDevice(currentDevice);
    }

    @Override
    public void onCapabilities(ProvisioningCapabilities provisioningCapabilities) {
        netKeyHandler.handleCapabilities(currentDevice, provisioningCapabilities);
    }

    @Override
    public void onProvisionStart() {
        provisionHandler.sendConfirm(currentDevice);
    }

    @Override
    public void onProvisionSuccess() {
        modelBindHandler.bindModel(currentDevice);
    }

    @Override
    public void onProvisionFailed() {
        customCodeRegistrar.registCustomCodeForFetchNodeId(currentDevice, new ProgressErrorCallback() {
            @Override
            public void onProgress(int address) {
                if (activatorCallback != null) {
                    activatorCallback.onDeviceFound(currentDevice, "20014");
                }
                // The integer address is kept on the bean, and its byte form is set as the node's
                // unicast address before the provisioning data is sent.
                byte[] resolveUnicast = GroupAddressResolver.resolveUnicast(address);

                currentDevice.setMeshAddress(address);
                // The node is set by configNextDevice, but this is checked again because sending
                // provisioning data needs it.
                if (currentDevice.getUnprovisionedMeshNode() != null) {
                    ((UnprovisionedBaseMeshNode) currentDevice.getUnprovisionedMeshNode()).setUnicastAddress(resolveUnicast);
                    publishHandler.sendProvisioningData(currentDevice);
                } else {
                    eventReporter.dealFail(currentDevice, "210011", "unprovisionedMeshNode is null when get nodeId");
                }

            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                eventReporter.dealFail(currentDevice, errorCode, errorMsg);
            }
        });
    }

    @Override
    public void onBindStart() {
        nodeInfoHandler.retryConnect();
    }

    @Override
    public void onBindSuccess() {
        subscribeHandler.startCompositionQuery(currentDevice);
    }

    @Override
    public void onBindFailed() {
        ProvisionedMeshNode provisionedMeshNode = currentDevice.getProvisionedMeshNode();
        // Without a provisioned node there is no network key to use, so nothing is sent and the
        // heartbeat step is not started.
        if (provisionedMeshNode == null) {
            return;
        }
        NetworkKey networkKey = new NetworkKey(0, provisionedMeshNode.getNetworkKey());
        int MESH_ADDRESS_DEFAULT = 0;
        // putInt(0) on a four-byte buffer gives the big-endian bytes {0, 0, 0, 0} as the unicast
        // address argument.
        byte[] unicastAddress = ByteBuffer.allocate(4).putInt(MESH_ADDRESS_DEFAULT).array();
        eventReporter.getControlHandler().sendBindCommand(networkKey, provisionedMeshNode, unicastAddress, null);
        // The heartbeat step starts right after the bind command is sent, without waiting for its
        // outcome.
        heartbeatHandler.startHeartbeat(currentDevice, appKeyArray);
    }

    @Override
    public void onResetStart() {
        relayHandler.startRelay(currentDevice);
    }

    @Override
    public void onResetFailed() {
        ttlHandler.sendNetworkTransmit(currentDevice);
    }

    @Override
    public void onResetSuccess() {
        proxyHandler.startPublication(currentDevice);
    }

    @Override
    public void stopActivator() {
        stopped = true;
        // Nulling the callback makes the null-checked reports here silent after a stop.
        activatorCallback = null;
        eventReporter.onDestroy();
        // Both pending timeouts are removed, so neither can fire after the activator has stopped.
        timeoutHandler.removeMessages(MSG_CONFIG_TIMEOUT);
        timeoutHandler.removeMessages(MSG_SINGLE_TIMEOUT);
    }

    @Override
    public synchronized void onBindStatus(ByteArrayCallback byteArrayCallback) {
        this.provisioningListener = byteArrayCallback;
    }

    @Override
    public synchronized void onCompleted() {
        provisioningListener = null;
    }

    @Override
    public void onConnected() {
        nodeInfoHandler.stopLogin();
    }

    @Override
    public void onDisconnected() {
        nodeInfoHandler.refreshCache();
    }

    public SigMeshConnector nodeInfoHandler;
    public ProvisioningCapabilitiesState appKeyHandler;
    public NetKeyState netKeyHandler;
    public ProvisionConfirmHandler provisionHandler;
    public ModelBindState modelBindHandler;
    public ProvisioningSendDataState publishHandler;
    public ConfigCompositionState subscribeHandler;
    public HeartbeatState heartbeatHandler;
    public RelayState relayHandler;
    public ModelPublicationManager proxyHandler;
    public ConfigNetworkTransmitter ttlHandler;

    @Override
    public SigMeshConnector getCurrentState() {
        return nodeInfoHandler;
    }

    public void scheduleConfigTimeout() {
        timeoutHandler.removeMessages(MSG_CONFIG_TIMEOUT);
        // Example: with a timeout of 120 seconds, the message fires after 120 * 1000 = 120000 ms
        // unless it is removed first.
        timeoutHandler.sendEmptyMessageDelayed(MSG_CONFIG_TIMEOUT, configTimeoutSeconds * 1000);
    }

    public void scheduleSingleTimeout() {
        timeoutHandler.removeMessages(MSG_SINGLE_TIMEOUT);
        timeoutHandler.sendEmptyMessageDelayed(MSG_SINGLE_TIMEOUT, SINGLE_TIMEOUT_MS);
    }

    @Override
    public void onDeviceFoundWithCallback(SearchDeviceBean bean, AuthKeyUUIDParser.AuthKeyInfo info) {
        if (!TextUtils.equals(bean.getMacAdress(), currentDevice.getMacAdress())) {
            MeshLogger.logError(TAG, "doCustomCodeForFinale mac not equals currentConfigBean " + bean.getMacAdress() + "  " + currentDevice.getMacAdress());
            // On a mismatch the failure is reported against the incoming bean, not currentDevice,
            // and the registrar is not called.
            eventReporter.dealFail(bean, "20020", "config mac not equal current mac ");
            return;
        }
        // Success and failure are reported through the reporter for the incoming bean.
        customCodeRegistrar.registCustomCodeForFinale(bean, info, "", new FinaleCallback() {
            @Override
            public void onComplete() {
                eventReporter.onDealSuccess(bean);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                eventReporter.dealFail(bean, errorCode, errorMsg);
            }
        });
    }
}
