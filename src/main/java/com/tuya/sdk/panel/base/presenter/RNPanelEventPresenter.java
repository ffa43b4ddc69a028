/*
 * Sends native events into the React Native panel under fixed event names, each built as a
 * WritableMap and passed to TYRCTCommonUtil.sendEvent. Each sending method first checks that a
 * ReactContext was set through setReactContext and still has an active catalyst instance.
 * Otherwise the event is dropped silently, so anything raised before the JS side is ready, or
 * after it is torn down, is lost. Panel presenters own one instance and call it from SDK,
 * event-bus and lifecycle callbacks.
 */
package com.tuya.sdk.panel.base.presenter;

import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.tuya.sdk.panel.event.GeneralEventModel;
import com.tuya.sdk.panel.event.type.ScanEventModel;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.panel.base.utils.TYRCTCommonUtil;

public class RNPanelEventPresenter extends BasePresenter implements IRNPanelEvent {
    private static final String TAG = "RNPanelEventPresenter";
    /**
     * Null until setReactContext is called, and a later call replaces it.
     */
    private ReactContext mReactContext;

    public void setReactContext(ReactContext reactContext) {
        this.mReactContext = reactContext;
    }

    @Override
    public void publishDps(String dps) {
        // Logged even when the event is then dropped.
        L.logInLocal(TAG, "dps " + dps);
        if(mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            // The dps string is parsed into a map, so JS receives an object.
            TYRCTCommonUtil.sendEvent(mReactContext, "dpDataChange", TYRCTCommonUtil.parseToWritableMap(dps));
        }
    }

    public void publishSubDevDps(String devId, String dps) {
        L.logInLocal(TAG, "dps " + dps);
        if(mReactContext == null || !mReactContext.hasActiveCatalystInstance()) {
            return;
        }

        WritableMap params = Arguments.createMap();
        params.putString("devId", devId);
        // Unlike publishDps, the dps stay a raw string here.
        params.putString("dps", dps);

        TYRCTCommonUtil.sendEvent(mReactContext, "subDevDpDataChange", params);
    }

    @Override
    public void deviceChanged() {
        if(mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            TYRCTCommonUtil.sendEvent(mReactContext, "deviceChanged", Arguments.createMap());
        }
    }

    @Override
    public void notifyDevOnline(boolean isOnline) {
        if(mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            L.logInLocal(TAG, "deviceStateChange:" + isOnline);
            WritableMap params = Arguments.createMap();
            // The payload is a single state flag, and the same shape is used for the local-online,
            // network and bluetooth events.
            params.putBoolean("state", isOnline);
            TYRCTCommonUtil.sendEvent(mReactContext, "deviceStateChange", params);
        }
    }

    @Override
    public void notifyDevLocalOnline(boolean isOnline) {
        if(mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            L.logInLocal(TAG, "deviceLocalStateChange:" + isOnline);
            WritableMap params = Arguments.createMap();
            params.putBoolean("state", isOnline);
            TYRCTCommonUtil.sendEvent(mReactContext, "deviceLocalStateChange", params);
        }
    }

    @Override
    public void networkChanged(boolean isOk) {
        if(mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            L.logInLocal(TAG, "networkChanged:" + isOk);
            WritableMap params = Arguments.createMap();
            params.putBoolean("state", isOk);
            // The event name is networkStateChange, not the method name.
            TYRCTCommonUtil.sendEvent(mReactContext, "networkStateChange", params);
        }
    }

    @Override
    public void alarmTimerUpdate() {
        if(mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            // The empty map only signals that timers changed, under the name linkageTimeUpdate.
            TYRCTCommonUtil.sendEvent(mReactContext, "linkageTimeUpdate", Arguments.createMap());
        }
    }

    @Override
    public void scanResult(ScanEventModel scanEventModel) {

        if(mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            WritableMap params = Arguments.createMap();
            params.putString("result", scanEventModel.getResult());
            params.putString("source", scanEventModel.getSource());
            TYRCTCommonUtil.sendEvent(mReactContext, "scanResult", params);
        }
    }

    @Override
    public void notifyBluetoothChanged(boolean bluetoothEnable) {
        if(mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            L.logInLocal(TAG, "bluetoothChanged:" + bluetoothEnable);
            WritableMap params = Arguments.createMap();
            params.putBoolean("state", bluetoothEnable);
            TYRCTCommonUtil.sendEvent(mReactContext, "bluetoothChange", params);
        }
    }

    public void sendEnterForegroundEvent() {
        if(mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            // The foreground and background events carry a null payload, unlike the empty maps
            // used elsewhere.
            TYRCTCommonUtil.sendEvent(mReactContext, "enterForegroundEvent", null);
        }
    }

    public void sendEnterBackgroundEvent() {
        if(mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            TYRCTCommonUtil.sendEvent(mReactContext, "enterBackgroundEvent", null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void generalEvent(GeneralEventModel generalEventModel) {
        if (null == mReactContext || !mReactContext.hasActiveCatalystInstance()) {
            return;
        }
        WritableMap params = Arguments.createMap();
        Bundle bundle = generalEventModel.getBundle();
        // A missing bundle, or an action other than the two below, sends nothing.
        if (null != bundle) {
            if (TextUtils.equals(bundle.getString("action"), "createFamilyMember")) {
                // Longs are sent as strings, so homeId 12 becomes "12", and a missing key reads as
                // 0.
                params.putString("homeId", bundle.getLong("homeId") + "");
                params.putString("nickName", bundle.getString("nickName"));
                params.putBoolean("admin", bundle.getBoolean("admin"));
                params.putString("memberId", bundle.getLong("memberId") + "");
                // Appending an empty string turns a missing headPic or account into the text
                // "null" rather than a null value. The linkMember branch passes account unchanged.
                params.putString("headPic", bundle.getString("headPic") + "");
                params.putString("account", bundle.getString("account") + "");
                TYRCTCommonUtil.sendEvent(mReactContext, "addMember", params);
            } else if (TextUtils.equals(bundle.getString("action"), "linkMember")) {
                params.putBoolean("admin", bundle.getBoolean("admin"));
                params.putString("memberId", bundle.getLong("memberId") + "");
                params.putString("account", bundle.getString("account"));
                TYRCTCommonUtil.sendEvent(mReactContext, "linkMember", params);
            }
        }
    }

    public void publishWifiSubDevDpDataChange(String devId, String dps) {
        // Any exception, such as dps that are not valid JSON, is caught, and the event is skipped.
        try {
            if(mReactContext == null || !mReactContext.hasActiveCatalystInstance()) {
                return;
            }
            WritableMap params = Arguments.createMap();
            // The dps are parsed with fastjson first, unlike publishSubDevDps, which forwards the
            // string.
            WritableMap dpsMap = TYRCTCommonUtil.parseToWritableMap(JSON.parseObject(dps));
            params.putString("devId", devId);
            params.putMap("dps", dpsMap);

            TYRCTCommonUtil.sendEvent(mReactContext, "wifiSubDevDpDataChange", params);
        }catch (Exception e){

        }
    }

    public void publishSubDevAddOrRemove(String devId, String action, WritableMap devMap) {
        if (mReactContext == null || !mReactContext.hasActiveCatalystInstance()) {
            return;
        }

        WritableMap params = Arguments.createMap();
        params.putString("devId", devId);
        params.putString("action", action);
        // devInfo is only added when a map is given.
        if (devMap != null) {
            params.putMap("devInfo", devMap);
        }

        TYRCTCommonUtil.sendEvent(mReactContext, "subDevAddOrRemove", params);
    }

    public void publishSubInfoUpdate(String devId, WritableMap devMap) {
        if (mReactContext == null || !mReactContext.hasActiveCatalystInstance()) {
            return;
        }
        WritableMap params = Arguments.createMap();
        params.putString("devId", devId);
        // Here devMap is put even when it is null.
        params.putMap("devInfo", devMap);

        TYRCTCommonUtil.sendEvent(mReactContext, "subDevInfoUpdate", params);
    }
}
