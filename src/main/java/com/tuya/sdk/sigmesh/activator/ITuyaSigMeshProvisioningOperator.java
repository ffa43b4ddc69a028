/*
 * Declares the operations of a mesh provisioning run, one per stage: connect and login, invite,
 * public key, confirm, random, data, composition, app-key add, model bind, publication and network
 * transmit. It adds hooks to advance to the next device, fail the current one, stop login and
 * reach shared state.
 */
package com.tuya.sdk.sigmesh.activator;

import com.tuya.sdk.bluetooth.AuthKeyUUIDParser;
import com.tuya.sdk.sigmesh.bean.ControlMessage;
import com.tuya.sdk.sigmesh.bean.ProvisioningCapabilities;
import com.tuya.sdk.sigmesh.connect.ConnectSigMesh;
import com.tuya.sdk.sigmesh.listener.SigMeshNotifyListener;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

/**
 * 配网流程中多步骤流转封装
 */
public interface ITuyaSigMeshProvisioningOperator {

    void doConnectAndLogin(SearchDeviceBean scanedDevice);

    void doProvisioningInvite();

    void doSendPublicKey(ProvisioningCapabilities provisioningCapabilities);

    void doSendConfirm();

    void doSendRandomConfirm();

    void doSendData();

    void doReConnect();

    void doComposition();

    void doAddAppKey();

    void doBindModel();

    void doModelPublication();

    void doNetworkTransmit();

    void stopLogin();

    void doRefreshCache();

    ConnectSigMesh getConnectSigMesh();

    void doSubLocalConfigSuccess(SearchDeviceBean searchBean, AuthKeyUUIDParser.AuthKeyInfo authKeyUUIDBean);

    /**
     * Moves on to the next queued device; in the activator, an empty queue ends the whole run
     * instead.
     */
    void doNext();

    void currentFail(String errorCode, String errorMsg);

    void sendControlPdu(ControlMessage controlMessage);

    /**
     * Returns when configuration of the current device started, as a currentTimeMillis value in
     * ms, not an elapsed duration.
     */
    long getSingleConfigTime();

    SigMeshSearchDeviceBean getConfigCurrentBean();

    SigMeshNotifyListener getNotifyListenter();
}
