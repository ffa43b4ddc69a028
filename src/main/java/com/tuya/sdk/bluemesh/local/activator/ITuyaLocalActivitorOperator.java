package com.tuya.sdk.bluemesh.local.activator;

import com.tuya.sdk.bluetooth.AuthKeyUUIDParser;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

/**
 * @description 配网操作接口
 */
public interface ITuyaLocalActivitorOperator {

    /**
     * 连接并登录
     */
    void doConnectAndLogin(SearchDeviceBean searchDeviceBean);


    /**
     * 停止登录
     */
    void stopLogin();


    /**
     * 获取authKeyUUID
     */
    void doObtainAuthKeyUuid();


    /**
     * 取消auth通知
     */
    void cancelAuthNotify();


    /**
     * reset address
     */
    void doResetAddress();


    /**
     * reset name and password
     */
    void doResetNameAndPassword();

    /**
     * 子设备配网成功
     */
    void doSubLocalConfigSuccess(SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKeyUuid);

    /**
     * 配置wifi信息
     */
    void doConfigWifiInfo(SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKeyUuid);

    /**
     * wifi设备配网成功
     */
    void doWifiLocalConfigSuccess(SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKeyUuid, String searchCode);

    /**
     * 执行下一步
     */
    void doNext();


}
