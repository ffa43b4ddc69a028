/*
 * Thin base for the mesh actions: each public method unpacks a CommandBean's MAC, service UUID,
 * characteristic UUID and data, then hands them to the shared BLE client for a read, write, write
 * without response, notify or unnotify. getClient fetches that client from the BlueMeshClient
 * singleton on every call, so subclasses hold no connection state of their own. Results reach
 * callers only through the blelib response callbacks passed in.
 */
package com.tuya.sdk.tuyamesh.blemesh.action;

import com.tuya.sdk.blelib.BluetoothClient;
import com.tuya.sdk.blelib.connect.response.BleMtuResponse;
import com.tuya.sdk.blelib.connect.response.BleNotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleReadResponse;
import com.tuya.sdk.blelib.connect.response.BleUnnotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.tuyamesh.bean.CommandBean;
import com.tuya.sdk.tuyamesh.blemesh.BlueMeshClient;

import java.util.UUID;

/**
 * 扫描到设备后的操作管理
 */
public class BlueMeshAction {

    /**
     * Completion callback that subclasses pass to their commands; onFailure gets the failure code
     * as a string plus a message.
     */
    public interface IAction {
        void onSuccess();

        void onFailure(String code, String msg);
    }

    private void write(String mac, UUID strService, UUID strCharacter, byte[] bytes, BleWriteResponse response) {
        getClient().write(mac, strService, strCharacter, bytes, response);
    }

    private void read(String mac, UUID strService, UUID strCharacter, BleReadResponse response) {
        getClient().read(mac, strService, strCharacter, response);
    }

    public void read(CommandBean commandBean, BleReadResponse readResponse) {
        getClient().read(commandBean.macAddress, commandBean.serviceUUID, commandBean.characteristicUUID, readResponse);
    }

    public void write(CommandBean commandBean, BleWriteResponse response) {
        write(commandBean.macAddress, commandBean.serviceUUID, commandBean.characteristicUUID, commandBean.data, response);
    }

    private void notify(String mac, UUID strService, UUID strCharacter, BleNotifyResponse bleNotifyResponse) {
        // Goes through the client's notifyMesh rather than a plain notify call.
        getClient().notifyMesh(mac, strService, strCharacter, bleNotifyResponse);
    }

    /**
     * Fire-and-forget write: the callback body is empty, so the result code is discarded.
     */
    public void write(CommandBean commandBean) {
        write(commandBean.macAddress, commandBean.serviceUUID, commandBean.characteristicUUID, commandBean.data, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {

            }
        });
    }

    public void writeNoResponse(CommandBean commandBean) {
        // Passes a null response, so the caller gets no result for this write.
        writeNoResponse(commandBean.macAddress, commandBean.serviceUUID, commandBean.characteristicUUID, commandBean.data, null);
    }

    public void writeNoResponse(CommandBean commandBean, BleWriteResponse bleWriteResponse) {
        writeNoResponse(commandBean.macAddress, commandBean.serviceUUID, commandBean.characteristicUUID, commandBean.data, bleWriteResponse);
    }

    private void writeNoResponse(String mac, UUID strService, UUID strCharacter, byte[] bytes, BleWriteResponse response) {
        getClient().writeNoRsp(mac, strService, strCharacter, bytes, response);
    }

    public void notify(CommandBean commandBean, BleNotifyResponse response) {
        notify(commandBean.macAddress, commandBean.serviceUUID, commandBean.characteristicUUID, response);
    }

    public void unNotify(CommandBean commandBean, BleUnnotifyResponse response) {
        unNotify(commandBean.macAddress, commandBean.serviceUUID, commandBean.characteristicUUID, response);
    }

    private void unNotify(String mac, UUID strService, UUID strCharacter, BleUnnotifyResponse response) {
        getClient().unnotify(mac, strService, strCharacter, response);
    }

    /**
     * The MTU request and its outcome go straight to the client; the mtu value is passed
     * unchanged.
     */
    public void configMtu(String mac, int mtu, BleMtuResponse response) {
        getClient().configMtu(mac, mtu, response);
    }

    /**
     * Argument order is priority first, then MAC, matching the client's call.
     */
    public void requestConnectionPriority(int connectionPriority, String mac) {
        getClient().requestConnectionPriority(connectionPriority, mac);
    }

    /**
     * Looked up on each call through the BlueMeshClient singleton, whose client is fixed when that
     * singleton is built.
     */
    private BluetoothClient getClient() {
        return BlueMeshClient.getInstance().getClient();
    }
}
