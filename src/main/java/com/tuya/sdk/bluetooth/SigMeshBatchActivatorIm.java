/*
 * Runs batch SIG mesh activation as a chain of steps, driven by the main handler and by incoming
 * mesh messages. Step one sends each node, in turn, its mesh address keyed by MAC, then waits for
 * a matching set-address reply or a timeout before retrying or moving on. Step two sends the
 * network and app keys to all nodes, and step three queries until every addressed node has
 * confirmed or its retries are used up. Step four pings, registers the confirmed nodes with the
 * cloud and reports the rest as failed. The steps share the per-item finished and started flags,
 * currentItem and the two timeout runnables.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.transport.MeshMessage;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.sigmesh.provisioner.fast.FastConfirmProvisionState;
import com.tuya.sdk.sigmesh.provisioner.fast.FastSetAddressModelState;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;
import com.tuya.smart.android.common.utils.HexUtil;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.bluemesh.IAddSubDevCallback;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.SigMeshBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SigMeshBatchActivatorIm extends SigMeshBatchActivator {
    public static final String TAG = "SigMeshBatchActivatorIm";

    /**
     * Node being addressed in step one; null until the first node is picked, and read by the
     * set-address handler and the MAC timeout log.
     */
    public SigRetryCounter currentItem = null;
    /**
     * How long step three waits for a confirmation before the timeout handler retries a node or
     * ends activation.
     */
    public final static int CONFIRM_TIMEOUT_MS = 6000;
    /**
     * How long step one waits for a set-address reply for the current node before retrying it or
     * moving on.
     */
    public final static int MAC_TIMEOUT_MS = 10000;
    /**
     * Nodes of the current run, replaced in onNodesReady; each item's connectCount equals its
     * position here, which step one uses to advance.
     */
    public CopyOnWriteArrayList<SigRetryCounter> items;
    /**
     * Devices already reported as success or failure; once its size reaches the item count, the
     * group pairing is finished.
     */
    public CopyOnWriteArrayList<SigMeshSearchDeviceBean> completedDevices = new CopyOnWriteArrayList<>();
    /**
     * Lets finishActivation run only once per run when confirmation replies and timeouts arrive
     * close together; reset in onNodesReady.
     */
    private final AtomicBoolean activationFinished = new AtomicBoolean(false);

    public SigMeshBatchActivatorIm(SigMeshBean sigMeshBean, List<SigMeshSearchDeviceBean> deviceBeanList) {
        super(sigMeshBean, deviceBeanList);
    }

    /**
     * Accepts a set-address reply only when its mesh address matches the current node, the node is
     * not yet finished and search attempts remain. Any other reply is logged and ignored, which
     * leaves the pending MAC timeout to drive a retry.
     */
    private void handleSetAddressState(FastSetAddressModelState state) {
        SigMeshSearchDeviceBean device = currentItem.device;
        if (device.getMeshAddress() == state.getMeshAddress() && !currentItem.finished && currentItem.canSearch()) {
            L.d(TAG, "----step1----receiveDeviceMacAddress mac = " + device.getMacAdress()
                    + ",mesh = " + ByteUtils.bytesToHex(ByteUtils.shortToBytesBE(state.getMeshAddress())));
            // Cancel the pending timeout first so it cannot also advance the sequence.
            mainHandler.removeCallbacks(macTimeoutRunnable);
            // Marking the node finished before advancing makes setNextDeviceMacAddress move to the
            // next node instead of retrying this one; step three waits only for finished nodes.
            currentItem.finished = true;
            // Product data from the reply is stored on the device bean; registerToCloud later
            // reads the product id, product identifier and version from it.
            device.setProductIdentifier(state.getProductIdentifier());
            device.setVersionIdentifier(state.getVersion());
            device.setProductId(state.getProductKey());
            device.setCompanyIdentifier(0);
            setNextDeviceMacAddress();
        } else {
            L.e(TAG,
                    "----step1---receiveDeviceMacAddress: wrong index mesh address = " + ByteUtils.bytesToHex(ByteUtils.shortToBytesBE(state.getMeshAddress()))
                            + ", goal  Mac = " + device.getMacAdress() + ",mesh address = " + ByteUtils.bytesToHex(ByteUtils.shortToBytesBE(device.getMeshAddress())));

        }
    }

    /**
     * Picks the next step-one action, each scheduled 1000 ms ahead: the first node when none is
     * current, the same node again if it is unfinished and canSearch allows, otherwise the node at
     * connectCount + 1, and after the last node the step-two send.
     */
    private void setNextDeviceMacAddress() {
        if (isStopped()) {
            return;
        }
        if (currentItem == null) {
            currentItem = items.get(0);
        } else if (!currentItem.finished && currentItem.canSearch()) {
            // Retry path, reached from the MAC timeout when no accepted reply arrived; canSearch
            // bounds how often it repeats.
            currentItem.incrementSearch();
            L.w(TAG, "doSetNextDeviceMacAddress: try again tryIndexStep1 = " + (currentItem.searchCount));
        } else if (currentItem.connectCount + 1 < items.size()) {
            currentItem = items.get(currentItem.connectCount + 1);
        } else {
            // Example: with three nodes, after the node with connectCount 2 the check 2 + 1 < 3
            // fails, so this branch starts step two, and the return skips scheduling another
            // address send.
            L.d(TAG, "-------------step1----setDeviceMacAddress----end--------------");
            mainHandler.postDelayed(() -> sendProvisionData(), 1000);
            return;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setDeviceMacAddress(currentItem);
            }
        }, 1000);
    }

    /**
     * Registers one device with the cloud and turns the outcome into a success or error report,
     * which also counts toward finishing the group.
     */
    private void registerDevice(SigMeshSearchDeviceBean device) {
        registerToCloud(device, new IAddSubDevCallback() {
            @Override
            public void onSuccess(DeviceBean devBean) {
                reportDeviceSuccess(device, devBean);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                reportDeviceError(device, errorCode, errorMsg);
            }
        });
    }

    /**
     * Arms the MAC timeout, then sends the node's MAC and mesh address in one command. The reply
     * arrives later as a FastSetAddressModelState through onMeshMessage, not through this send
     * callback, whose results are only logged.
     */
    private void setDeviceMacAddress(SigRetryCounter item) {
        SigMeshSearchDeviceBean device = item.device;
        L.i(TAG, "step1SetDeviceAddress mac = " + device.getMacAdress()
                + ",NodeId" + ByteUtils.bytesToHex(ByteUtils.shortToBytesBE(device.getMeshAddress()))
                + ",defaultNodeId = " + ByteUtils.bytesToHex(ByteUtils.shortToBytesBE(item.errorCount))
                + " index = " + (item.connectCount + 1)
                + ", total = " + items.size());
        if (isStopped()) {
            return;
        }
        // Armed before sending so that a lost reply still advances step one through
        // macTimeoutRunnable.
        mainHandler.postDelayed(macTimeoutRunnable, MAC_TIMEOUT_MS);

        // The colon-separated MAC text loses its colons, so twelve hex digits parse into six
        // bytes.
        byte[] macAddress = HexUtil.hexStringToBytes(device.getMacAdress().replace(":", ""));
        byte[] msb = GroupAddressResolver.addressToBytes(device.getMeshAddress());
        // The two address bytes are sent in the reverse of the order addressToBytes returns them.
        byte[] msg = new byte[2];
        msg[0] = msb[1];
        msg[1] = msb[0];


        FastSearchResponseCommand command = new FastSearchResponseCommand(macAddress, msg);
        command.configure(
                targetMac,
                SigMeshBatchActivator.appKey,
                meshNetwork,
                SigMeshLocalManager.getInstance().getDefaultPayload(),
                GroupAddressResolver.addressToBytes(item.errorCount),
                new MeshCallbacks.SendCallback() {
                    @Override
                    public void onSuccess() {
                        L.i(TAG, "step1fastAddAddressAction onSuccess: deviceBean mac= " + device.getMacAdress());
                    }

                    @Override
                    public void onFailure(String errorCode, String errorMsg) {
                        L.d(TAG, "step1fastAddAddressAction onFailure() code = [" + errorCode + "], error = [" + errorMsg + "]");
                    }
                });
    }

    /**
     * 给设备下发组网鉴权信息（n对n）
     */
    private void sendProvisionData() {
        L.i(TAG, "-------------step2----sendProvisionData---------------");
        if (isStopped()) {
            return;
        }
        // The network key and app key are parsed from the mesh bean's hex strings and sent to the
        // destination 0xFF 0xFF; ProvisionDataCallback starts step three 3000 ms after a
        // successful send.
        BaseSigMeshCommand command = new LightModeSetCommand(
                ByteUtils.hexToBytes(meshBean.getNetWorkkey()),
                ByteUtils.hexToBytes(meshBean.getAppkey()));
        command.configure(
                targetMac,
                SigMeshBatchActivator.appKey,
                meshNetwork,
                SigMeshLocalManager.getInstance().getDefaultPayload(),
                new byte[]{(byte) 0xFF, (byte) 0xFF},
                new ProvisionDataCallback(this));
    }

    /**
     * Arms the confirm timeout before sending the query, so if no confirmation arrives within 6000
     * ms, onProvisionDataConfirmTimeout decides the next move; replies come back as
     * FastConfirmProvisionState through onMeshMessage.
     */
    private void confirmProvisionData(byte[] target) {
        L.i(TAG, "-------------step3----ConfirmProvisionData---------------" + "dst = 0x" + ByteUtils.bytesToHex(target));
        mainHandler.postDelayed(confirmTimeoutRunnable, CONFIRM_TIMEOUT_MS);
        LightModeQueryCommand command = new LightModeQueryCommand();
        command.configure(
                targetMac,
                SigMeshBatchActivator.appKey,
                meshNetwork,
                SigMeshLocalManager.getInstance().getDefaultPayload(),
                target,
                new MeshCallbacks.SendCallback() {
                    @Override
                    public void onSuccess() {
                        L.i(TAG, "step3confirmProvisionAction onSuccess: ");
                    }

                    @Override
                    public void onFailure(String errorCode, String errorMsg) {
                        L.d(TAG, "step3confirmProvisionAction onFailure() called with: code = [" + errorCode + "], error = [" + errorMsg + "]");
                    }
                });
    }

    /**
     * Synchronized, and guarded by activationFinished so that replies arriving after activation
     * ended change nothing. Each reply marks the finished node with the matching source address as
     * started; activation ends once no finished node remains unstarted, otherwise the timeout is
     * re-armed for the rest.
     */
    private synchronized void onProvisionDataConfirm(FastConfirmProvisionState state) {
        if (activationFinished.get()) {
            return;
        }
        // Each reply restarts the waiting window instead of letting the old timer fire.
        mainHandler.removeCallbacks(confirmTimeoutRunnable);
        for (SigRetryCounter item : items) {
            if (item.finished && state.getSrcAddress() == item.device.getMeshAddress()) {
                item.started = true;
            }
        }
        boolean haveMore = false;
        for (SigRetryCounter item : items) {
            if (item.finished && !item.started) {
                haveMore = true;
                break;
            }
        }
        if (haveMore) {
            mainHandler.postDelayed(confirmTimeoutRunnable, CONFIRM_TIMEOUT_MS);
        } else {
            finishActivation();
        }
    }

    @Override
    public void onMeshMessage(MeshMessage state) {
        // Routes incoming mesh replies by type to step one or step three; other message types are
        // ignored.
        if (state instanceof FastSetAddressModelState) {
            handleSetAddressState((FastSetAddressModelState) state);
        } else if (state instanceof FastConfirmProvisionState) {
            onProvisionDataConfirm((FastConfirmProvisionState) state);
        }
    }

    /**
     * On a confirm timeout, picks the first finished but unconfirmed node that canRetry allows,
     * counts the retry and queries that node directly by its mesh address, which re-arms the
     * timeout. When no such node is left, activation ends with whatever was confirmed. Example: if
     * nodes A and B are finished, only A confirmed and B is out of retries, finishActivation runs
     * and B is reported as failed.
     */
    private void onProvisionDataConfirmTimeout() {
        L.e(TAG, "-------------step3----onProvisionDataConfirm----timeout-------------");
        SigRetryCounter toRetry = null;
        for (SigRetryCounter item : items) {
            if (item.finished && !item.started && item.canRetry()) {
                toRetry = item;
                break;
            }
        }
        if (toRetry != null) {
            toRetry.incrementRetry();
            confirmProvisionData(GroupAddressResolver.addressToBytes(toRetry.device.getMeshAddress()));
        } else {
            finishActivation();
        }
    }

    /**
     * Ends step three once per run: compareAndSet lets only the first caller through, and a
     * stopped activator does nothing. Clearing every pending callback on the main handler keeps
     * timeouts and delayed steps from firing afterwards.
     */
    private void finishActivation() {
        if (isStopped() || !activationFinished.compareAndSet(false, true)) {
            return;
        }
        mainHandler.removeCallbacksAndMessages(null);
        updateNetworkParam();
        // Each node gets one outcome: nodes that were both addressed and confirmed go to cloud
        // registration, and all others are reported as failed at once; these reports fill
        // completedDevices toward the item count.
        for (SigRetryCounter item : items) {
            if (item.finished && item.started) {
                registerDevice(item.device);
            } else {
                reportDeviceError(item.device, "error", "not accept device data or provision data");
            }
        }
    }

    /**
     * 更新网络参数
     */
    private void updateNetworkParam() {
        L.i(TAG, "-------------step4----UpdateNetworkParam--------------");
        // A ping to 0xFF 0xFF; success is ignored and failure only logged, and the registration
        // loop in finishActivation runs right after this returns without waiting for the result.
        BaseSigMeshCommand command = new PingCommand();
        command.configure(targetMac, SigMeshBatchActivator.appKey,
                meshNetwork, SigMeshLocalManager.getInstance().getDefaultPayload(),
                new byte[]{(byte) 0xFF, (byte) 0xFF}, new MeshCallbacks.SendCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(String errorCode, String errorMsg) {
                        L.e(TAG, "step4UpdateNetworkParam onFailure() called with: code = [" + errorCode + "], error = [" + errorMsg + "]");
                    }
                });
    }

    /**
     * 注册到云端
     *
     * @param callback 回调
     */
    private void registerToCloud(SigMeshSearchDeviceBean sigSearchBean, IAddSubDevCallback callback) {
        // Mesh address as four lowercase hex digits; for example 0x0A01 gives "0a01", and values
        // above 0xFFFF give more digits.
        String uuid = String.format("%04x", sigSearchBean.getMeshAddress());
        String mac = MeshUtils.normalizeMac(sigSearchBean.getMacAdress());
        String name = "";
        int product_id = sigSearchBean.getProductIdentifier();
        // The product id bytes saved from the set-address reply are read as UTF-8; an empty result
        // fails the device before any cloud call.
        String prod_id = ByteUtils.bytesToUtf8String(sigSearchBean.getProductId());
        if (TextUtils.isEmpty(prod_id)) {
            callback.onError("210026", "product is null");
            return;
        }
        String companyIdentifier = "07d0";
        // Expects the version hex to decode to at least two bytes, each turned into one character;
        // for example hex "3132" gives bytes 0x31 and 0x32 and the string "1.2".
        byte[] versionBytes = ByteUtils.hexToBytes(sigSearchBean.getVersionIdentifier());
        byte table_version = versionBytes[0];
        byte version = versionBytes[1];
        String version_str = ByteUtils.bytesToUtf8String(new byte[]{table_version}) + "." + ByteUtils.bytesToUtf8String(new byte[]{version});
        String vendor_id = "07d0";
        Map<String, Object> extraProperty = new HashMap<>();
        // isFK is true only when the product identifier equals 1.
        extraProperty.put("isFK", product_id == 1);
        extraProperty.put("companyId", companyIdentifier);
        extraProperty.put("vendorId", vendor_id);
        JSONObject keys = new JSONObject(extraProperty);
        // The MAC is passed as both the first and the sixth argument, and the extra properties
        // travel as a JSON string.
        blueMesh.addSubDev(mac, uuid, prod_id, version_str, name, mac, keys.toJSONString(), new IAddSubDevCallback() {
            @Override
            public void onSuccess(DeviceBean devBean) {
                L.d(TAG, "registerToCloud onSuccess devBean:name" + devBean.getName() + "  mac:" + sigSearchBean.getMacAdress());
                // On success the gateway location update is triggered for the new device before
                // the caller is told.
                new SigMeshNodeService().gwLocationUpdate(devBean.getDevId());
                callback.onSuccess(devBean);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                L.e(TAG, "registerToCloud errorCode:" + errorCode + " , error : " + errorMessage);
                // Cloud errors are re-reported under the fixed code 210026, with the cloud's code
                // as the message.
                callback.onError("210026", errorCode);
            }
        });

    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onNodesReady(List<SigRetryCounter> list) {
        // Starts a new run by copying the node list and clearing the current node, the completed
        // reports and the finish guard.
        items = new CopyOnWriteArrayList<>(list);
        currentItem = null;
        completedDevices.clear();
        activationFinished.set(false);
        int index = 0;
        for (SigRetryCounter item : list) {
            // The copied list holds the same counter objects, so these position indexes are also
            // seen through items.
            item.connectCount = index++;
        }
        L.d(TAG, "-------------step1----setDeviceMacAddress----start--------------");
        setNextDeviceMacAddress();
    }

    /**
     * Both report methods add the device to completedDevices and finish the group pairing once the
     * count reaches the number of items.
     */
    private void reportDeviceError(SigMeshSearchDeviceBean item, String errorCode, String error) {
        completedDevices.add(item);
        onDeviceFail(item.getMacAdress(), errorCode, error);
        if (completedDevices.size() >= items.size()) {
            finishGroupPairing();
        }
    }

    private void reportDeviceSuccess(SigMeshSearchDeviceBean item, DeviceBean devBean) {
        completedDevices.add(item);
        onDeviceSuccess(item.getMacAdress(), devBean);
        if (completedDevices.size() >= items.size()) {
            finishGroupPairing();
        }
    }

    /**
     * Static entry point that lets DelayedConfirmRunnable reach the private confirm step.
     */
    public static void runConfirmProvisionData(SigMeshBatchActivatorIm activator, byte[] target) {
        activator.confirmProvisionData(target);
    }

    /**
     * Kept as one field instance so that removeCallbacks cancels exactly this pending timeout.
     */
    public Runnable confirmTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onProvisionDataConfirmTimeout();
        }
    };

    public Runnable macTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires when no accepted set-address reply came within MAC_TIMEOUT_MS;
            // setNextDeviceMacAddress then retries the current node or moves on.
            L.e(TAG, "run: setMacAddressTimeoutRunnable item.index = " + currentItem.connectCount + ",mac = " + currentItem.device.getMacAdress());
            setNextDeviceMacAddress();
        }
    };

}
