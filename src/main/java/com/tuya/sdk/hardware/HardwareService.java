/*
 * Contract for a hardware service that is started and stopped with an Android Context. It takes a
 * logger and add/remove pairs for find, device, string and lifecycle listeners. It keeps HgwBean
 * entries that can be added, queried, looked up and deleted, and it sends a command byte array to
 * a device id.
 */
package com.tuya.sdk.hardware;

import android.content.Context;

import com.tuya.smart.android.hardware.bean.HgwBean;

import java.util.List;

public interface HardwareService {

    void startService(Context context);

    void setLogger(HardwareLogger logger);

    void addFindListener(HgwFindListener findListener);

    void removeFindListener(HgwFindListener findListener);

    void addDeviceListener(DeviceListener deviceListener);

    void removeDeviceListener(DeviceListener deviceListener);

    void addStringListener(StringCallback callback);

    void removeStringListener(StringCallback callback);

    void stopService(Context context);

    void justStopService(Context context);

    void deleteDev(String devId);

    List<HgwBean> queryDev();

    HgwBean getDevId(String dev);

    void addHgw(HgwBean hgwBean, String ssid);

    void addHgw(HgwBean hgwBean);

    void removeHgwFromMonitorService(String keywordFilter);

    void addActionListener(LifecycleCallback lifecycleCallback);

    void removeActionListener(LifecycleCallback lifecycleCallback);

    void sendCommand(String devId, int cmd, byte[] data, ResultCallback callback);
}
