package com.tuya.sdk.bluetooth;

import com.tuya.crypto.Manufacture;
import com.tuya.sdk.bluemesh.interior.TuyaCloudBlueMeshDevice;
import com.tuya.sdk.bluemesh.mesh.TuyaBlueMeshCache;
import com.tuya.sdk.bluemesh.mesh.utils.ParseMeshUtils;
import com.tuya.sdk.tuyamesh.TuyaBlueMeshBean;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;
import com.tuya.sdk.tuyamesh.blemesh.builder.CommandBuilder;
import com.tuya.sdk.tuyamesh.utils.BlueMeshErrorCode;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshDevice;
import com.tuya.smart.android.blemesh.bean.DpsParseBean;
import com.tuya.smart.sdk.api.IResultCallback;

/**
 * The devices of one classic (Tuya) mesh. Local group control needs a connected classic mesh
 * (its session with a node); without one the mesh is off line. The dps go to the group's local
 * address as a command of the category's parser, encrypted with the session key.
 */
public class BlueMeshDevice extends TuyaCloudBlueMeshDevice implements ITuyaBlueMeshDevice {

    public BlueMeshDevice(String meshId) {
        super(meshId);
    }

    @Override
    public void localMulticastDps(String localId, String category, String dps, final IResultCallback callback) {
        TuyaBlueMeshBean mesh = TuyaBlueMeshCache.getInstance().getTuyaBlueMesh(mMeshId);
        // The error is reported before returning. With no callback, a missing mesh just ends the
        // call.
        if (mesh == null && callback != null) {
            callback.onError("13006", "mesh_off_line");
        }
        if (mesh == null) {
            return;
        }
        // A null command means the category's parser cannot express these dps.
        DpsParseBean command = ParseMeshUtils.getTuyaMeshParse(category).sendGroupParse(dps);
        if (command == null) {
            if (callback != null) {
                callback.onError(BlueMeshErrorCode.DEV_PUBLISH_DPS_FAILURE_WITH_DP_FORMAT_ERROR, "dps not supported");
            }
            return;
        }
        // The group's local id is used as the node id and parsed as hex, so "8001" gives address
        // 0x8001 = 32769.
        publishDps(category, localId, command, callback);
    }

    /** A command already parsed from dps, to one node (its hex node id) of the connected classic mesh. */
    public void publishDps(String category, String nodeId, DpsParseBean command, final IResultCallback callback) {
        // The mesh is looked up again here because publishDps can be called directly, not only
        // from localMulticastDps.
        TuyaBlueMeshBean mesh = TuyaBlueMeshCache.getInstance().getTuyaBlueMesh(mMeshId);
        if (mesh == null) {
            if (callback != null) {
                callback.onError("13006", "mesh_off_line");
            }
            return;
        }
        // The hex node id must parse: "1a" gives mesh address 26. A null or non-hex id throws
        // NumberFormatException before anything is sent.
        new CommandBuilder()
                .setMacAddress(mesh.getMacAdress())
                .setSessionKey(mesh.getSessionKey())
                .setVendorId(Manufacture.getDefault().getVendorId())
                .setMeshAddress(Integer.parseInt(nodeId, 16))
                .setOpcode(command.getOpCode())
                .setParams(command.getParams())
                .setCommandAction(toAction(callback))
                .build()
                .sendCommand();
    }

    /** A classic mesh action's result, handed to the callback (if any). */
    static BlueMeshAction.IAction toAction(final IResultCallback callback) {
        // With a null callback, both results are dropped.
        return new BlueMeshAction.IAction() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(String code, String msg) {
                if (callback != null) {
                    callback.onError(code, msg);
                }
            }
        };
    }

    @Override
    public void localSigMeshMulticastDps(String localId, String maskAddress, String category, String dps, IResultCallback callback) {
        // maskAddress is not used. This sends the same classic multicast as localMulticastDps.
        localMulticastDps(localId, category, dps, callback);
    }
}
