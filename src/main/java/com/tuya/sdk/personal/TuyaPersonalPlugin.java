/*
 * Registers as the personal-center component and hands out singletons for sharing, messages, push
 * and feedback, delegating every call to the personallib classes without keeping state of its own.
 * The two share-list queries pass the caller's callback unchanged to ShareServiceImpl, so results
 * and errors arrive however that service delivers them. The component declares the device plugin
 * as a dependency, and its init is empty, so each service is created only when first requested
 * through its getInstance.
 */
package com.tuya.sdk.personal;

import android.app.Application;

import com.tuya.sdk.core.AbstractComponentService;
import com.tuya.sdk.personallib.FeedbackService;
import com.tuya.sdk.personallib.MessageManager;
import com.tuya.sdk.personallib.ShareServiceFactory;
import com.tuya.sdk.personallib.ShareServiceImpl;
import com.tuya.sdk.personallib.TuyaPushManager;
import com.tuya.smart.home.sdk.api.ITuyaHomeDeviceShare;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.api.ITuyaPersonalCenterPlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.interior.device.bean.GroupRespBean;
import com.tuya.smart.sdk.api.ITuyaFeedback;
import com.tuya.smart.sdk.api.ITuyaMessage;
import com.tuya.smart.sdk.api.ITuyaPush;

import java.util.List;

public class TuyaPersonalPlugin extends AbstractComponentService implements ITuyaPersonalCenterPlugin {

    @Override
    public ITuyaHomeDeviceShare getShareInstance() {
        return ShareServiceFactory.getInstance();
    }

    @Override
    public ITuyaMessage getMessageInstance() {
        return MessageManager.getInstance();
    }

    @Override
    public ITuyaPush getPushInstance() {
        return TuyaPushManager.getInstance();
    }

    @Override
    public void getShareList(ITuyaResultCallback<List<DeviceRespBean>> ipcCallBack) {
        ShareServiceImpl.getInstance().queryShareDeviceList(ipcCallBack);
    }

    @Override
    public void getGroupShareList(ITuyaResultCallback<List<GroupRespBean>> ipcCallBack) {
        ShareServiceImpl.getInstance().queryShareGroupList(ipcCallBack);
    }

    @Override
    public ITuyaFeedback getTuyaFeekback() {
        return FeedbackService.getInstance();
    }

    @Override
    public void dependencies() {
        dependsOn(ITuyaDevicePlugin.class);
    }

    @Override
    public void init(Application app) {
    }

}
