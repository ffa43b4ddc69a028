/*
 * Adapts the shared React Native panel presenter to a device group. Commands go out through an
 * ITuyaGroup created for the group id. Alarm screens open with the group id and the given devId as
 * extras, and cloud properties are read and written by group id through RNPanelBusiness. Panel
 * device info is built from an online member device of the group, with the group's name, the group
 * id and the home id added on top. Group-listener and event-bus callbacks forward dp changes, name
 * edits and general events to the inherited event presenter, which passes them on to the
 * JavaScript side.
 */
package com.tuya.sdk.panel.base.presenter;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.tuya.sdk.panel.alarm.activity.GroupAlarmActivity;
import com.tuya.sdk.panel.alarm.activity.NewDpAlarmActivity;
import com.tuya.sdk.panel.base.business.RNPanelBusiness;
import com.tuya.sdk.panel.common.utils.CommonUtil;
import com.tuya.sdk.panel.event.GeneralEventModel;
import com.tuya.sdk.panel.event.GroupNameEditEvent;
import com.tuya.sdk.panel.event.type.GroupNameEditEventModel;
import com.tuya.sdk.panel.event.type.IGeneralEvent;
import com.tuya.smart.R;
import com.tuya.smart.android.device.api.IPropertyCallback;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.panel.base.utils.TYRCTCommonUtil;
import com.tuya.smart.sdk.api.IGroupListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaGroup;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.enums.TYDevicePublishModeEnum;

import java.util.Map;

/**
 * This instance is the one the base constructor registers on the SDK event bus, and the
 * constructor here also registers it as the group's listener.
 */
public class RNGroupPanelPresenter extends RNPanelPresenter implements GroupNameEditEvent, IGeneralEvent, IGroupListener {
    private final long mGroupId;
    private ITuyaGroup mTuyaGroup;
    private long mHomeId;
    private String mDevId;

    public RNGroupPanelPresenter(Activity context, long homeId, long groupId, String devId) {
        super(context);
        mHomeId = homeId;
        mGroupId = groupId;
        // The group instance and its listener are set up before mDevId is assigned; the group
        // callbacks below never read mDevId.
        mTuyaGroup = TuyaHomeSdk.newGroupInstance(groupId);
        mTuyaGroup.registerGroupListener(this);
        mDevId = devId;
    }


    @Override
    public void getDp(String dpId, IResultCallback callback) {

    }

    @Override
    public void send(String dpStr, IResultCallback callback) {
        // Uses the SDK's default publish mode, while the two methods below force local-network or
        // cloud delivery.
        mTuyaGroup.publishDps(dpStr, callback);
    }

    @Override
    public void sendByIntranet(String dpStr, IResultCallback callback) {
        mTuyaGroup.publishDps(dpStr, TYDevicePublishModeEnum.TYDevicePublishModeLocal, callback);
    }

    @Override
    public void sendByInternet(String dpStr, IResultCallback callback) {
        mTuyaGroup.publishDps(dpStr, TYDevicePublishModeEnum.TYDevicePublishModeInternet, callback);
    }

    @Override
    public void gotoDpAlarmActivity(String dpStr, String title, int repeat, int backgroundColor) {
        Intent intent = new Intent(mActivity, NewDpAlarmActivity.class);
        // The same devId fills both the gateway and the device extras, and the group id is passed
        // alongside them.
        intent.putExtra("extra_gwid", mDevId);
        intent.putExtra("extra_devid", mDevId);
        intent.putExtra("extra_dp", dpStr);
        intent.putExtra("extra_task_name", title);
        intent.putExtra("extra_repeat_mode", repeat);
        intent.putExtra(NewDpAlarmActivity.EXTRA_GROUP_ID, mGroupId);
        intent.putExtra("extra_title_background_color", backgroundColor);
        mActivity.startActivity(intent);
    }

    @Override
    public void gotoAlarmActivity(String devId) {
        Intent intent = new Intent(mActivity, GroupAlarmActivity.class);
        intent.putExtra("extra_group_id", mGroupId);
        intent.putExtra("extra_gwid", mDevId);
        intent.putExtra("extra_devid", mDevId);
        // The parameter, named devId here, is stored under the dp extra rather than used as a
        // device id; the screen then slides in from the right.
        intent.putExtra("extra_dp", devId);
        mActivity.startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void getDeviceProperty(IPropertyCallback<Map> callback) {
        RNPanelBusiness b = new RNPanelBusiness();
        // The leading 1 is passed to RNPanelBusiness as it is, with the group id as text, so group
        // 42 becomes "42". A null callback means the result is dropped.
        b.getDeviceProperty(1,mGroupId+"", new Business.ResultListener<Map>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Map map, String s) {
                if (null != callback) {
                    callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Map map, String s) {
                if (null != callback) {
                    callback.onSuccess(map);
                }
            }
        });
        // The request is kept so the base onDestroy calls its onDestroy.
        mBusiness.add(b);
    }

    @Override
    public void saveDeviceProperty(String code, String data, IResultCallback callback) {
        RNPanelBusiness b = new RNPanelBusiness();
        // Same request pattern as the read above. On success the Boolean result is not passed on,
        // and the callback only hears that the call finished.
        b.saveDeviceProperty(1,mGroupId+"", code, data, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                if (null != callback) {
                    callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                if (null != callback) {
                    callback.onSuccess();
                }
            }
        });
        mBusiness.add(b);
    }

    @Override
    public WritableMap getDevInfo() {
        DeviceBean deviceBean = null;
        // The member is picked by CommonUtil. If the group is not in the SDK cache or no member is
        // picked, null is returned and the panel gets no info map.
        GroupBean groupBean = TuyaHomeSdk.getDataInstance().getGroupBean(mGroupId);
        if (null != groupBean) {
            deviceBean = CommonUtil.getOnlineDev(groupBean.getDeviceBeans());
        }
        if (null == deviceBean) {
            return null;
        }
        return getDevInfo(deviceBean);
    }

    @Override
    public WritableMap getDevInfo(DeviceBean devInfo) {
        WritableMap devInfoMap = Arguments.createMap();
        // Most fields describe the member device, while name and groupId describe the group.
        devInfoMap.putArray("schema", TYRCTCommonUtil.schemaParseToWritableArray(devInfo.getSchemaMap()));
        devInfoMap.putBoolean("isOnline", devInfo.getIsOnline());
        devInfoMap.putMap("dps", TYRCTCommonUtil.parseToWritableMap(devInfo.getDps()));
        devInfoMap.putInt("ability", devInfo.getAbility());
        devInfoMap.putString("icon", devInfo.getIconUrl());
        devInfoMap.putString("devId", devInfo.getDevId());
        // gwId repeats the device id.
        devInfoMap.putString("gwId", devInfo.getDevId());
        GroupBean groupBean = TuyaHomeSdk.getDataInstance().getGroupBean(mGroupId);
        if (null != groupBean) {
            devInfoMap.putString("name", groupBean.getName());
        }
        // The attribute is turned into text and parsed back as a double, so 5 becomes 5.0.
        devInfoMap.putDouble("attribute", Double.parseDouble(String.valueOf(devInfo.getAttribute())));
        if (null != devInfo.getProductBean()) {
            devInfoMap.putInt("capability", devInfo.getProductBean().getCapability());
        }
        devInfoMap.putString("groupId", String.valueOf(mGroupId));
        devInfoMap.putString("ui", devInfo.getUi());
        devInfoMap.putString("verSw", devInfo.getVerSw());
        devInfoMap.putBoolean("isShare", devInfo.getIsShare());
        devInfoMap.putMap("uiConfig", TYRCTCommonUtil.parseToWritableMap(devInfo.getUiConfig()));
        devInfoMap.putBoolean("isVDevice", false);
        // uiId is the part of the ui string before the first underscore, so "abc_1" gives "abc";
        // with no underscore the whole string is used.
        devInfoMap.putString("uiId", devInfo.getUi().split("_")[0]);
        devInfoMap.putString("bv", devInfo.getBv());
        devInfoMap.putString("uiPhase", devInfo.getUiPhase());
        devInfoMap.putString("productId", devInfo.getProductId());
        devInfoMap.putMap("panelConfig", TYRCTCommonUtil.panelConfigToWritableMap(devInfo.getPanelConfig()));
        devInfoMap.putBoolean("isLocalOnline", devInfo.getIsLocalOnline());
        // 增加三个特殊字段
        devInfoMap.putString("pcc", "");
        devInfoMap.putString("nodeId", "");
        // homeId goes in as a double because WritableMap has no long setter.
        devInfoMap.putDouble("homeId", mHomeId);
        // 加字段parentId
        devInfoMap.putString("parentId", devInfo.getMeshId());
        // 加uuid
        devInfoMap.putString("uuid", devInfo.getUuid());
        // 加appId
        devInfoMap.putInt("appId", mActivity.getResources().getInteger(R.integer.appId));
        HomeBean homeInfo = TuyaHomeSdk.getDataInstance().getHomeBean(mHomeId);
        // isAdmin is left out when the home is not in the SDK cache.
        if(homeInfo != null){
            devInfoMap.putBoolean("isAdmin", homeInfo.isAdmin());
        }
        return devInfoMap;
    }

    @Override
    public int getMenuType() {
        return 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Base cleanup runs first and unregisters from the event bus; then the group instance is
        // released.
        mTuyaGroup.onDestroy();
    }

    /**
     * The new name is not sent. A later getDevInfo call reads it from the group bean.
     */
    @Override
    public void onEvent(GroupNameEditEventModel groupNameEditEventModel) {
        // notify the panel to update the device info
        mPanelEventPresenter.deviceChanged();
    }

    @Override
    public void onEvent(GeneralEventModel generalEventModel) {
        mPanelEventPresenter.generalEvent(generalEventModel);
    }

    /**
     * The group id is not checked, so the raw dps string goes straight to the panel as a
     * dpDataChange event.
     */
    public void onDpUpdate(long groupId, String dps) {
        mPanelEventPresenter.publishDps(dps);
    }

    /**
     * Dp-code, group-info and removal updates are ignored by this panel.
     */
    public void onDpCodeUpdate(long groupId, Map<String, Object> dpCodes) {
    }

    public void onGroupInfoUpdate(long groupId) {

    }

    public void onGroupRemoved(long groupId) {

    }
}
