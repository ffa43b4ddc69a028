package com.tuya.sdk.sigmesh;

import com.tuya.sdk.bluemesh.mesh.TuyaBlueMeshLocalMonitorManager;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.bluemesh.IMeshDevListener;

import java.util.List;

/**
 * Test help for the mesh parts: a home of a logged-in account on the cloud stand-in, with its
 * meshes, products, devices and groups, loaded as an app loads it; what a mesh's callers hear.
 */
public final class MeshHome {

    /**
     * This is the home id that the mesh tests load and then check devices against.
     */
    public static final long HOME = 7;

    private MeshHome() {
    }

    /**
     * Registers an account (which logs it in), puts its home and the given items into the store
     * ({"collection": {"id": item}}; all but products go into the home) and loads the home.
     */
    public static UserCloud load(String items) throws Exception {
        // The account is the same for every load, and each load builds a new UserCloud.
        return new UserCloud().home("mesh@example.com", HOME, items);
    }

    /** A callback that adds "ok" or the error code to the results. */
    public static IResultCallback into(final List<String> results) {
        // Each call adds one entry, so the list shows both how many results came and in what
        // order.
        return new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                results.add(code);
            }

            @Override
            public void onSuccess() {
                results.add("ok");
            }
        };
    }

    /** Adds each dp report of the mesh's devices to the list: "node dps fromLocal". */
    public static void hearDps(String meshId, final List<String> reports) {
        // The listener is registered on the mesh's own monitor, so it hears only the devices of
        // meshId. Only dp reports are recorded.
        TuyaBlueMeshLocalMonitorManager.getInstance(meshId).registerMeshDevListener(new IMeshDevListener() {
            @Override
            public void onDpUpdate(String nodeId, String dps, boolean isFromLocal) {
                reports.add(nodeId + " " + dps + " " + isFromLocal);
            }

            @Override
            public void onStatusChanged(List<String> online, List<String> offline, String gwId) {
            }

            @Override
            public void onNetworkStatusChanged(String meshId, boolean status) {
            }

            @Override
            public void onRawDataUpdate(byte[] bytes) {
            }

            @Override
            public void onDevInfoUpdate(String devId) {
            }

            @Override
            public void onRemoved(String devId) {
            }
        });
    }
}
