/*
 * Binds one device to a React panel. The constructor creates the device instance and registers
 * itself as its listener. Panel requests (dp reads, sends in default, local or cloud mode,
 * property reads and writes) go to that instance or to RNPanelBusiness. The device's dp reports,
 * online and network changes and info updates are forwarded to mPanelEventPresenter. getDevInfo
 * packs the cached device and home into the map the panel reads, and onDestroy lets the parent
 * clean up before destroying the device instance.
 */
package com.tuya.sdk.panel.base.presenter;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.tuya.sdk.panel.alarm.activity.AlarmActivity;
import com.tuya.sdk.panel.alarm.activity.NewDpAlarmActivity;
import com.tuya.sdk.panel.base.business.RNPanelBusiness;
import com.tuya.smart.R;
import com.tuya.smart.android.device.api.IPropertyCallback;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.panel.base.utils.TYRCTCommonUtil;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.TYDevicePublishModeEnum;

import java.util.List;
import java.util.Map;

/**
 * Panel presenter for one device: commands go to the device instance, and the device's reports go
 * to the panel as events.
 */
public class RNDevicePanelPresenter extends RNPanelPresenter implements IDevListener {
    private final long mHomeId;
    private final String mDevId;
    private final ITuyaDevice mTuyaDevice;

    /**
     * homeId is used only for the homeId and isAdmin entries of the dev-info map.
     */
    public RNDevicePanelPresenter(Activity context, long homeId, String devId) {
        super(context);
        mHomeId = homeId;
        mDevId = devId;
        mTuyaDevice = TuyaHomeSdk.newDeviceInstance(devId);
        // Registered here, so reports reach the panel from construction until onDestroy.
        mTuyaDevice.registerDevListener(this);
    }

    @Override
    public void getDp(String dpId, IResultCallback callback) {
        mTuyaDevice.getDp(dpId, callback);
    }

    /**
     * Asks the device to report the given dps; they come back as dp changes.
     */
    @Override
    public void getDpsInfo(List<Integer> codes, IResultCallback callback) {
        mTuyaDevice.getInitiativeQueryDpsInfoWithDpsArray(codes, callback);
    }

    @Override
    public void send(String dpStr, IResultCallback callback) {
        // No mode is given, so the device instance picks the channel; the two methods below force
        // local or cloud.
        mTuyaDevice.publishDps(dpStr, callback);
    }

    @Override
    public void sendByIntranet(String dpStr, IResultCallback callback) {
        mTuyaDevice.publishDps(dpStr, TYDevicePublishModeEnum.TYDevicePublishModeLocal, callback);
    }

    @Override
    public void sendByInternet(String dpStr, IResultCallback callback) {
        mTuyaDevice.publishDps(dpStr, TYDevicePublishModeEnum.TYDevicePublishModeInternet, callback);
    }

    @Override
    public void gotoDpAlarmActivity(String dpStr, String title, int repeat, int backgroundColor) {
        Intent intent = new Intent(mActivity, NewDpAlarmActivity.class);
        // Both the gwid and devid extras carry this device's id.
        intent.putExtra("extra_gwid", mDevId);
        intent.putExtra("extra_devid", mDevId);
        intent.putExtra("extra_dp", dpStr);
        intent.putExtra("extra_task_name", title);
        intent.putExtra("extra_repeat_mode", repeat);
        // Unlike gotoAlarmActivity, this screen also gets the task name, the repeat mode and the
        // title colour.
        intent.putExtra("extra_title_background_color", backgroundColor);
        mActivity.startActivity(intent);
    }

    @Override
    public void gotoAlarmActivity(String dpStr) {
        Intent intent = new Intent(mActivity, AlarmActivity.class);
        intent.putExtra("extra_gwid", mDevId);
        intent.putExtra("extra_devid", mDevId);
        intent.putExtra("extra_dp", dpStr);
        mActivity.startActivity(intent);
        // This is called right after startActivity so that the new screen slides in from the
        // right.
        mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void getDeviceProperty(final IPropertyCallback<Map> callback) {
        RNPanelBusiness b = new RNPanelBusiness();
        // bizType 0 is a device's property record.
        b.getDeviceProperty(0, mDevId, new Business.ResultListener<Map>() {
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
        // Each request object is kept in mBusiness alongside the presenter's other requests.
        mBusiness.add(b);
    }

    @Override
    public void saveDeviceProperty(String code, String data, final IResultCallback callback) {
        RNPanelBusiness b = new RNPanelBusiness();
        // Uses the same bizType 0 as getDeviceProperty. Success only reports that the save went
        // through; the returned Boolean is not passed on.
        b.saveDeviceProperty(0, mDevId, code, data, new Business.ResultListener<Boolean>() {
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
        DeviceBean deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(mDevId);
        // Returns null when the device is not in the SDK's cache.
        return deviceBean == null ? null : getDevInfo(deviceBean);
    }

    @Override
    public WritableMap getDevInfo(DeviceBean devInfo) {
        WritableMap devInfoMap = Arguments.createMap();
        // The schema, dps, uiConfig and panelConfig are converted to React arrays and maps by
        // TYRCTCommonUtil.
        devInfoMap.putArray("schema", TYRCTCommonUtil.schemaParseToWritableArray(devInfo.getSchemaMap()));
        devInfoMap.putBoolean("isOnline", devInfo.getIsOnline());
        devInfoMap.putMap("dps", TYRCTCommonUtil.parseToWritableMap(devInfo.getDps()));
        devInfoMap.putInt("ability", devInfo.getAbility());
        devInfoMap.putString("icon", devInfo.getIconUrl());
        devInfoMap.putString("devId", devInfo.getDevId());
        // gwId is filled with the device's own id, as in the alarm extras.
        devInfoMap.putString("gwId", devInfo.getDevId());
        devInfoMap.putString("name", devInfo.getName());
        devInfoMap.putDouble("attribute", devInfo.getAttribute());
        if (null != devInfo.getProductBean()) {
            // capability is left out when the device has no product bean.
            devInfoMap.putInt("capability", devInfo.getProductBean().getCapability());
        }
        devInfoMap.putString("ui", devInfo.getUi());
        devInfoMap.putString("verSw", devInfo.getVerSw());
        devInfoMap.putBoolean("isShare", devInfo.getIsShare());
        devInfoMap.putMap("uiConfig", TYRCTCommonUtil.parseToWritableMap(devInfo.getUiConfig()));
        devInfoMap.putBoolean("isVDevice", false);
        if (devInfo.getUi() != null) {
            // uiId is the part of ui before the first underscore, so "abc_1.0.2" gives "abc"; a ui
            // without an underscore gives the whole string.
            devInfoMap.putString("uiId", devInfo.getUi().split("_")[0]);
        }
        devInfoMap.putString("bv", devInfo.getBv());
        devInfoMap.putString("uiPhase", devInfo.getUiPhase());
        devInfoMap.putString("productId", devInfo.getProductId());
        devInfoMap.putMap("panelConfig", TYRCTCommonUtil.panelConfigToWritableMap(devInfo.getPanelConfig()));
        devInfoMap.putBoolean("isLocalOnline", devInfo.getIsLocalOnline());
        // pcc and nodeId are sent as empty strings, and isVDevice is always false for this
        // presenter.
        devInfoMap.putString("pcc", "");
        devInfoMap.putString("nodeId", "");
        // homeId is sent as a double.
        devInfoMap.putDouble("homeId", mHomeId);
        devInfoMap.putString("parentId", devInfo.getMeshId());
        devInfoMap.putString("uuid", devInfo.getUuid());
        // appId is read from the app's integer resource.
        devInfoMap.putInt("appId", mActivity.getResources().getInteger(R.integer.appId));
        HomeBean homeInfo = TuyaHomeSdk.getDataInstance().getHomeBean(mHomeId);
        if (homeInfo != null) {
            // isAdmin is present only when the home is in the cache.
            devInfoMap.putBoolean("isAdmin", homeInfo.isAdmin());
        }
        return devInfoMap;
    }

    @Override
    public int getMenuType() {
        return 0;
    }

    @Override
    public void onDpUpdate(String devId, String dpStr) {
        // The dp string from the device goes to the panel event presenter exactly as received.
        mPanelEventPresenter.publishDps(dpStr);
    }

    @Override
    public void onRemoved(String devId) {
    }

    @Override
    public void onStatusChanged(String devId, boolean online) {
        mPanelEventPresenter.notifyDevOnline(online);
    }

    @Override
    public void onNetworkStatusChanged(String devId, boolean status) {
        mPanelEventPresenter.networkChanged(status);
    }

    @Override
    public void onDevInfoUpdate(String devId) {
        mPanelEventPresenter.deviceChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The parent's cleanup runs first, then the device instance's onDestroy.
        mTuyaDevice.onDestroy();
    }
}
