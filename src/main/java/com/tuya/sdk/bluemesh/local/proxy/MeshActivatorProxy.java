package com.tuya.sdk.bluemesh.local.proxy;

import com.tuya.sdk.bluetooth.AuthKeyUUIDParser;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

/**
 * Hooks for caller-supplied code at fixed points of mesh activation. Implementations should drop
 * each callback after calling its success or error method, so it does not hold references and leak
 * memory.
 */
public interface MeshActivatorProxy {


    /**
     * 提供结束调用接口的外接自定义式接口
     * 需要防止在变量未及时销毁造成的内存泄露 所有callback回调注意 调用成功/失败时销毁callback
     */
    void registCustomCodeForFinale(SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKeyUUIDBean, String customCode, CustomCodeForFinaleCallback callback);


    /**
     * 提供获取MeshNodeId的接口的外接自定义式接口
     * 需要防止在变量未及时销毁造成的内存泄露 所有callback回调注意 调用成功/失败时销毁callback
     */
    void registCustomCodeForFetchNodeId(SearchDeviceBean searchDeviceBean, CustomCodeForFetchNodeIdCallback callback);


    /**
     * 提供获取Mesh配网token的接口的外接自定义式接口
     * 需要防止在变量未及时销毁造成的内存泄露 所有callback回调注意 调用成功/失败时销毁callback
     * @param searchDeviceBean      mesh目标的设备信息
     * @param authKeyUUIDBean       根据beacon解析出来的信息
     * @param callback              回调函数
     */
    void registCustomCodeForFetchMeshToken(SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKeyUUIDBean, CustomCodeForFetchMeshTokenCallback callback);

}
