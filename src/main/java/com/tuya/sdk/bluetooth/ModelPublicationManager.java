/*
 * Configures model publication on a provisioned mesh node and reports one success or failure to a
 * MeshPublishListener. startPublication stores the device, arms a main-thread retry timer and
 * sends one Config Model Publication Set per entry of modelIds, chaining to the next entry after
 * each send completes. Status replies reach messageListener, which must be registered with the
 * mesh layer by the caller through getMessageListener; confirmed ids collect in publishedModels
 * until they match modelIds. The timer resends the whole list until retryCount runs out.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Looper;

import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.bean.Message;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.provisioner.ConfigModelPublicationStatus;
import com.tuya.sdk.sigmesh.util.AddressUtils;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ModelPublicationManager {

    public static final String TAG = "ConfigModelPublicationState";
    public static final int MSG_RETRY = 0x51;
    public SigMeshSearchDeviceBean device;
    public MeshMessageContext networkInfo;

    public List<Integer> publishedModels;

    /**
     * Ids to publish; the constructor puts 0x1000 in it, the only model the code treats specially.
     */
    public List<Integer> modelIds;
    public MeshPublishListener callback;
    public static final long RETRY_INTERVAL_MS = 3000L;
    public Handler handler;
    /**
     * Remaining resends; startPublication overwrites this with 3 before each run.
     */
    public int retryCount = 2;

    public ModelPublicationManager(MeshPublishListener callback, MeshMessageContext networkInfo) {
        this.callback = callback;
        this.networkInfo = networkInfo;
        // Timer messages are handled on the main thread, so retry logic and the send callbacks may
        // run on different threads.
        this.handler = new Handler(Looper.getMainLooper(), handlerCallback);
        publishedModels = new ArrayList<>();
        modelIds = new ArrayList<>();
        modelIds.add(0x1000);
    }

    /**
     * Sends one model per call and recurses from the send callback, so models go out strictly one
     * after another; the shared iterator carries the position between calls.
     */
    private void sendPublications(Iterator<Integer> iterator) {
        if (!iterator.hasNext()) return;
        int modelId = iterator.next();
        ProvisionedMeshNode provisionedMeshNode = device.getProvisionedMeshNode();
        if (provisionedMeshNode == null) {
            if (callback != null) {
                callback.onFailure(device, "210022", "provisionedMeshNode is null");
            }
            return;
        }
        byte[] unicastAddress = provisionedMeshNode
                .getUnicastAddress();
        byte[] publishAddress = AddressUtils.getUnicastAddressBytes(0xD000);
        int aid = 0;
        int defaultTtl = 3;
        int periodSteps = 3;
        // Only model 0x1000 gets a longer publish period; every other id keeps 3 steps.
        if (0x1000 == modelId) {
            periodSteps = 24;
        }
        int periodResolution = 3;
        int count = 5;
        int interval = 4;
        ConfigModelPublication configModelPublication = new ConfigModelPublication(unicastAddress, publishAddress, aid,
                false, defaultTtl, periodSteps,
                periodResolution, count, interval,
                modelId);
        configModelPublication.buildFrom(((SearchDeviceBean) device).getMacAdress(),
                networkInfo, SigMeshLocalManager.getInstance().getDefaultPayload(),
                provisionedMeshNode.getUnicastAddress(),
                provisionedMeshNode.getDeviceKey(), new MeshCallbacks.SendCallback() {
                    @Override
                    public void onSuccess() {
                        // A finished send is not a confirmed publication; confirmation arrives
                        // separately through messageListener.
                        sendPublications(iterator);
                    }

                    @Override
                    public void onFailure(String s, String errorMsg) {
                        MeshLogger.logDebug(TAG, "sendModelPublication fail modelId:" + modelId);
                        // A failed send ends the whole run: the pending retry is cancelled so no
                        // timeout is reported after this failure.
                        handler.removeMessages(MSG_RETRY);
                        if (callback != null) {
                            callback.onFailure(device, "210022", "sendModelPublication fail " + errorMsg);
                        }
                    }
                });
    }


    public MessageCallback messageListener = new MessageCallback() {

        @Override
        public void onMessage(Message message) {
            if (!(message instanceof AccessMessage)) return;
            AccessMessage accessMessgae = (AccessMessage) message;
            int type = accessMessgae.getAccessPdu()[0] & 0xFF;
            // Keeps only PDUs whose first byte has its top two bits equal to binary 10, the
            // two-octet opcode form in Bluetooth Mesh.
            if (((type & 0xF0) >> 6) != 2) return;
            // Config Model Publication Status opcode
            if (message.getOpCode() != 0x8019)
                return;
            ConfigModelPublicationStatus response = new ConfigModelPublicationStatus(accessMessgae);
            if (response.isSuccessful()) {
                MeshLogger.logDebug(TAG, "sendModelPublication success  modelId:" + response
                        .getModelIdentifier());
                publishedModels.add(response.getModelIdentifier());
                // A failed status is only logged, so the retry timer stays armed and may resend.
                completeIfAllPublished();
            } else {
                MeshLogger.logError(TAG, "publication model fail " + response
                        .getModelIdentifier());
            }
        }
    };


    public Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            if (msg.what == MSG_RETRY) {
                MeshLogger.logError(TAG, " " + retryCount);
                if (retryCount > 0) {
                    retryCount--;
                    handler.sendEmptyMessageDelayed(MSG_RETRY, RETRY_INTERVAL_MS);
                    // Each retry restarts from the first model. With retryCount 3, resends happen
                    // at 3, 6 and 9 seconds and the timeout is reported at 12 seconds.
                    sendPublications(modelIds.iterator());
                } else if (callback != null) {
                    callback.onFailure(device, "210022", "sendModelPublication timeout ");
                }
            }
            return false;
        }
    };

    private void completeIfAllPublished() {
        // Arrays.equals needs the same ids in the same order, so a duplicate status for one model
        // leaves the lists unequal.
        if (Arrays.equals(publishedModels.toArray(), modelIds.toArray())) {
            handler.removeMessages(MSG_RETRY);
            if (callback != null) {
                callback.onSuccess(device);
                // The list is cleared only when a listener exists.
                publishedModels.clear();
            }
        }
    }

    public void startPublication(SigMeshSearchDeviceBean device) {
        this.device = device;
        this.publishedModels.clear();
        retryCount = 3;
        handler.sendEmptyMessageDelayed(MSG_RETRY, RETRY_INTERVAL_MS);
        sendPublications(modelIds.iterator());
    }

    public MessageCallback getMessageListener() {
        return messageListener;
    }
}
