/*
 * Wraps the BLE client's GATT operations (write with and without response, notify, unnotify, read,
 * MTU and connection priority) so callers can pass a CommandBean instead of separate address,
 * service UUID, characteristic UUID and data arguments. Each public method unpacks the bean and
 * forwards straight to the client, with no queuing, retry or state of its own.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.blelib.BluetoothClient;
import com.tuya.sdk.blelib.connect.response.BleMtuResponse;
import com.tuya.sdk.blelib.connect.response.BleNotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleReadResponse;
import com.tuya.sdk.blelib.connect.response.BleUnnotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.util.UUID;

public class MeshCallbacks {

    /**
     * Result callback for a send; the shown methods take BLE response objects instead and never
     * call it.
     */
    public interface SendCallback {
        void onFailure(String errorCode, String errorMsg);

        void onSuccess();
    }

    /**
     * Looked up on every call rather than cached, so each operation uses whatever client
     * BluetoothClientHolder holds at that moment.
     */
    private BluetoothClient getClient() {
        return BluetoothClientHolder.getInstance().getBluetoothClient();
    }

    private void writeCharacteristicNoRsp(String address, UUID serviceUuid, UUID characterUuid, byte[] datas, BleWriteResponse response) {
        getClient().writeNoRsp(address, serviceUuid, characterUuid, datas, response);
    }

    private void enableNotify(String address, UUID serviceUuid, UUID characterUuid, BleNotifyResponse response) {
        getClient().notifyMesh(address, serviceUuid, characterUuid, response);
    }

    private void disableNotify(String address, UUID serviceUuid, UUID characterUuid, BleUnnotifyResponse response) {
        getClient().unnotify(address, serviceUuid, characterUuid, response);
    }

    private void writeCharacteristic(String address, UUID serviceUuid, UUID characterUuid, byte[] datas, BleWriteResponse response) {
        getClient().write(address, serviceUuid, characterUuid, datas, response);
    }

    private void readCharacteristic(String address, UUID serviceUuid, UUID characterUuid, BleReadResponse response) {
        getClient().read(address, serviceUuid, characterUuid, response);
    }

    /**
     * Passes the caller's response through, so write completion is reported to it.
     */
    public void writeNoRsp(CommandBean command, BleWriteResponse response) {
        writeCharacteristicNoRsp(command.macAddress, command.serviceUUID, command.characteristicUUID, command.data, response);
    }

    /**
     * Uses a write with response but installs an empty listener, so the result code, success or
     * failure, is dropped and the caller gets no feedback.
     */
    public void writeQuietly(CommandBean command) {
        writeCharacteristic(command.macAddress, command.serviceUUID, command.characteristicUUID, command.data, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
            }
        });
    }

    /**
     * The requested MTU is passed unchanged to the client; any range check or negotiation happens
     * there.
     */
    public void configMtu(String address, int mtu, BleMtuResponse response) {
        getClient().configMtu(address, mtu, response);
    }

    public void requestConnectionPriority(int connectionPriority, String address) {
        getClient().requestConnectionPriority(connectionPriority, address);
    }

    /**
     * Forwards a null response, so the client is given no listener for this write.
     */
    public void writeNoRsp(CommandBean command) {
        writeCharacteristicNoRsp(command.macAddress, command.serviceUUID, command.characteristicUUID, command.data, null);
    }

    public void unnotify(CommandBean command, BleUnnotifyResponse response) {
        disableNotify(command.macAddress, command.serviceUUID, command.characteristicUUID, response);
    }

    /**
     * Notifications go through the client's notifyMesh call rather than a plain notify.
     */
    public void notify(CommandBean command, BleNotifyResponse response) {
        enableNotify(command.macAddress, command.serviceUUID, command.characteristicUUID, response);
    }

    public void write(CommandBean command, BleWriteResponse response) {
        writeCharacteristic(command.macAddress, command.serviceUUID, command.characteristicUUID, command.data, response);
    }

    /**
     * Calls the client's read directly with the bean's fields, which gives the same call
     * readCharacteristic would make.
     */
    public void read(CommandBean command, BleReadResponse response) {
        getClient().read(command.macAddress, command.serviceUUID, command.characteristicUUID, response);
    }
}
