package com.tuya.sdk.sigmesh.provisioner;

import com.tuya.sdk.bluemesh.local.MeshLocalActivatorCode;
import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

/**
 * Config Model App Bind (0x803D, Mesh Profile 4.3.2.46): binds application key 0 to the models
 * that the mesh code sends to on the node's primary element, the Generic OnOff Server (0x1000)
 * and the vendor model 0x07D00004. A model the node lacks (status Invalid Model, 0x02) is left
 * out; done when every model has its Config Model App Status (0x803E).
 */
public class ConfigModelBindState extends ConfigMessageState {
    private static final int[] MODELS = {0x1000, 0x07D00004};
    private static final int STATUS_INVALID_MODEL = 0x02;
    private final IConfigModelBindCallback mCallback;
    private int mPending;

    public ConfigModelBindState(IConfigModelBindCallback callback, MeshTransport meshTransport) {
        super(meshTransport, 0x803E);
        mCallback = callback;
    }

    public void bindAppModlel(SigMeshSearchDeviceBean searchDeviceBean) {
        mCurrentSeachBean = searchDeviceBean;
        mPending = MODELS.length;
        byte[] element = elementAddressLE();
        for (int model : MODELS) {
            // A vendor id goes company id first, each half little-endian: 0x07D00004 gives {0xD0,
            // 0x07, 0x04, 0x00}, and 0x1000 gives {0x00, 0x10}.
            byte[] modelId = model > 0xFFFF
                    ? new byte[]{(byte) (model >> 16), (byte) (model >> 24), (byte) model, (byte) (model >> 8)}
                    : new byte[]{(byte) model, (byte) (model >> 8)};
            // Element address, then the application key index in bytes 2 and 3, left zero for
            // index 0, then the model id: 6 or 8 bytes.
            byte[] parameters = new byte[4 + modelId.length];
            System.arraycopy(element, 0, parameters, 0, 2);
            System.arraycopy(modelId, 0, parameters, 4, modelId.length);
            // One message per model, sent back to back without waiting for a status.
            send(0x803D, parameters);
        }
    }

    @Override
    void onStatus(byte[] parameters) {
        // Invalid Model counts toward completion like success, so a node without the vendor model
        // still finishes.
        if (parameters[0] != 0 && parameters[0] != STATUS_INVALID_MODEL) {
            mCallback.onFail(mCurrentSeachBean, MeshLocalActivatorCode.CONFIG_BIND_MODEL_ERROR, "model bind status " + parameters[0]);
        } else if (--mPending == 0) {
            mCallback.onSuccess(mCurrentSeachBean);
        }
    }

    @Override
    void onSendFail(String code) {
        mCallback.onFail(mCurrentSeachBean, MeshLocalActivatorCode.CONFIG_BIND_MODEL_ERROR, "model bind fail " + code);
    }
}
