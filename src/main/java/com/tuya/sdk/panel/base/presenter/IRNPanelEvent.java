/*
 * Callback contract through which the SDK pushes dp data, device, network, Bluetooth and
 * online-state changes, scan results, alarm timer updates and general events to the RN page, plus
 * a teardown hook.
 */
package com.tuya.sdk.panel.base.presenter;

import com.tuya.sdk.panel.event.GeneralEventModel;
import com.tuya.sdk.panel.event.type.ScanEventModel;

/**
 * sdk的事件传递给RN
 *
 */
public interface IRNPanelEvent {
    /**
     * 发布dp数据到RN页面
     *
     * @param data dp数据
     */
    void publishDps(String data);


    /**
     * Carries no payload, so the receiver must re-read device state itself.
     */
    void deviceChanged();

    /**
     * 通知设备状态改变
     *
     * @param isOnLine 是否在线
     */
    void notifyDevOnline(boolean isOnLine);

    /**
     * 通知本地设备状态改变
     */
    void notifyDevLocalOnline(boolean isOnLine);


    void networkChanged(boolean connected);

    void alarmTimerUpdate();

    void scanResult(ScanEventModel scanEventModel);

    void notifyBluetoothChanged(boolean connected);


    /**
     * Teardown signal for the event receiver.
     */
    void onDestroy();

    void generalEvent(GeneralEventModel generalEventModel);

}
