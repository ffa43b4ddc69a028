package com.tuya.smart.android.panel.api;

import android.app.Activity;

public interface ITuyaPanel {

    /**
     * 暴露为UI提供的方法跳转至面板
     *
     * @param context        入口页面
     * @param homeId         该设备或群组所属家庭homeId
     * @param devId          设备id
     * @param callbackEntity 面板加载回调
     */
    void gotoPanelViewControllerWithDevice(Activity context, long homeId, String devId, ITuyaPanelLoadCallback
            callbackEntity);

    /**
     * 暴露为UI提供的方法跳转至面板
     *
     * @param context        入口页面
     * @param homeId         该设备或群组所属家庭homeId
     * @param groupId        群组Id
     * @param callbackEntity 面板加载回调
     */
    void gotoPanelViewControllerWithGroup(Activity context, long homeId, long groupId, ITuyaPanelLoadCallback
            callbackEntity);

    void setPressedRightMenuListener(ITuyaPressedRightMenuListener listener);

    void setOpenUrlListener(ITuyaOpenUrlListener listener);

    /**
     * TYRCTPublicManager.jumpToRNActivity passes this callback on when it opens another device or
     * group panel.
     */
    ITuyaPanelLoadCallback getTuyaPanelLoadCallback();

    /**
     * 清空面板缓存
     */
    void clearPanelCache();

    void onDestroy();
}
