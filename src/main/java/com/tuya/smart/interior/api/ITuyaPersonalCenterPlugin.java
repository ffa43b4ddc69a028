/*
 * Share, message, push and feedback objects come back from getters. The two list methods instead
 * answer asynchronously through an ITuyaResultCallback and return nothing.
 */
package com.tuya.smart.interior.api;

import com.tuya.smart.home.sdk.api.ITuyaHomeDeviceShare;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.interior.device.bean.GroupRespBean;
import com.tuya.smart.sdk.api.ITuyaFeedback;
import com.tuya.smart.sdk.api.ITuyaMessage;
import com.tuya.smart.sdk.api.ITuyaPush;

import java.util.List;

/**
 * The personal center: sharing, messages, push and feedback.
 */
public interface ITuyaPersonalCenterPlugin {

    ITuyaHomeDeviceShare getShareInstance();

    ITuyaMessage getMessageInstance();

    ITuyaPush getPushInstance();

    /**
     * Device entries arrive as DeviceRespBean; getGroupShareList does the same with GroupRespBean.
     */
    void getShareList(ITuyaResultCallback<List<DeviceRespBean>> callback);

    void getGroupShareList(ITuyaResultCallback<List<GroupRespBean>> callback);

    /**
     * The method name is spelled getTuyaFeekback as written, and implementers must match it
     * exactly.
     */
    ITuyaFeedback getTuyaFeekback();
}
