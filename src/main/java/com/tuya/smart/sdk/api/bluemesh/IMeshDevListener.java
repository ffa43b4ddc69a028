package com.tuya.smart.sdk.api.bluemesh;

import java.util.List;

/**
 * What happens to the devices of a mesh: dps reported, devices online or offline, raw data, device
 * data changed or removed, the mesh's network state.
 */
public interface IMeshDevListener {

    /**
     * isFromLocal tells a local report apart from one that did not come locally.
     */
    void onDpUpdate(String nodeId, String dps, boolean isFromLocal);

    /**
     * Online and offline ids come in one call, together with the gateway that reported them.
     */
    void onStatusChanged(List<String> online, List<String> offline, String gwId);

    void onNetworkStatusChanged(String meshId, boolean status);

    void onRawDataUpdate(byte[] bytes);

    void onDevInfoUpdate(String devId);

    void onRemoved(String devId);
}
