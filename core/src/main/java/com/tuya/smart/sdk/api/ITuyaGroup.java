package com.tuya.smart.sdk.api;

import com.tuya.smart.sdk.enums.TYDevicePublishModeEnum;

/**
 * One group: dp commands to all its devices, and the group listener.
 */
public interface ITuyaGroup {
    void publishDps(String dps, IResultCallback callback);

    /**
     * The mode picks how the dps travel: local, internet, or an automatic choice.
     */
    void publishDps(String dps, TYDevicePublishModeEnum mode, IResultCallback callback);

    void publishZigBeeGroupDpsByLocal(String dps, IResultCallback callback);

    void registerGroupListener(IGroupListener listener);

    void unRegisterGroupListener();

    void onDestroy();
}
