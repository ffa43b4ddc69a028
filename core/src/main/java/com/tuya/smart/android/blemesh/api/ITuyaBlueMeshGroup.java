package com.tuya.smart.android.blemesh.api;

import com.tuya.smart.android.blemesh.callback.ILocalQueryGroupDevCallback;
import com.tuya.smart.sdk.api.IGroupListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.TYDevicePublishModeEnum;

import java.util.List;

public interface ITuyaBlueMeshGroup {
    void registerGroupListener(IGroupListener listener);

    void unRegisterGroupListener();

    void addDevice(String devId, IResultCallback callback);

    void removeDevice(String devId, IResultCallback callback);

    void removeAllDevice(List<DeviceBean> deviceBeans, IResultCallback callback);

    void queryDeviceInGroupByLocal(ILocalQueryGroupDevCallback callback);

    void publishDps(String dps, IResultCallback callback);

    void publishDps(String dps, TYDevicePublishModeEnum mode, IResultCallback callback);

    void publishZigBeeGroupDpsByLocal(String dps, IResultCallback callback);

    void onDestroy();
}
