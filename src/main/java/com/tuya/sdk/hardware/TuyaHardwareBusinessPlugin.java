/*
 * Component plugin that returns the hardware, AP, EZ and wired configuration managers from each
 * manager's getInstance. On init it passes the notification id and notification from
 * ServiceNotification to HardwareNotificationManager.
 */
package com.tuya.sdk.hardware;

import android.app.Application;

import com.tuya.sdk.core.AbstractComponentService;
import com.tuya.smart.interior.api.ITuyaHardwarePlugin;
import com.tuya.smart.interior.hardware.ITuyaAPConfig;
import com.tuya.smart.interior.hardware.ITuyaEZConfig;
import com.tuya.smart.interior.hardware.ITuyaHardware;
import com.tuya.smart.interior.hardware.ITuyaWiredConfig;
import com.tuya.smart.sdk.constant.ServiceNotification;

/**
 * 硬件相关
 *
 */
public class TuyaHardwareBusinessPlugin extends AbstractComponentService implements ITuyaHardwarePlugin {


    @Override
    public ITuyaHardware getHardwareInstance() {
        return HardwareManager.getInstance();
    }

    @Override
    public ITuyaAPConfig getAPInstance() {
        return ApConfigManager.getInstance();
    }

    @Override
    public ITuyaEZConfig getEZInstance() {
        return EzConfigManager.getInstance();
    }

    @Override
    public ITuyaWiredConfig getWareConfigInstance() {
        return WiredConfigManager.getInstance();
    }

    @Override
    public void init(Application application) {
        // init only forwards the notification pair; the Application argument is not read here.
        HardwareNotificationManager.getInstance().setNotification(ServiceNotification.getInstance().getNotificationId(), ServiceNotification.getInstance().getNotification());
    }


    @Override
    public void dependencies() {

    }
}
