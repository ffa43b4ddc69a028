/*
 * Listener for the mesh flow. Provisioning, key binding and reset each have separate start,
 * success and failed methods, and search reports its start and each found device. Further hooks
 * carry connection changes, found devices with parsed auth info, credentials with an address, and
 * control messages. Several methods instead return state to the caller: the current connector, a
 * timestamp, the search device bean and a byte-array callback.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.bean.ControlMessage;
import com.tuya.sdk.sigmesh.bean.ProvisioningCapabilities;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

public interface SigMeshCallback {

    void onDeviceFound(SearchDeviceBean bean);

    void onSearchStart();

    void onCapabilities(ProvisioningCapabilities capabilities);

    void onProvisionStart();

    void onProvisionSuccess();

    void onProvisionFailed();

    void onBindStart();

    void onBindSuccess();

    void onBindFailed();

    void onResetStart();

    void onResetSuccess();

    void onResetFailed();

    void onConnected();

    void onDisconnected();
    SigMeshConnector getCurrentState();
    void onDeviceFoundWithCallback(SearchDeviceBean bean,AuthKeyUUIDParser.AuthKeyInfo info);

    void onError3();

    void onCredentials(String credentials,String address);

    void onControlMessage(ControlMessage controlMessage);

    long getTimestamp();

    SigMeshSearchDeviceBean getSearchDeviceBean();

     ByteArrayCallback getMeshDevice();
}
