/*
 * Adds a reconnect and Wi-Fi configuration phase to the base activation, reusing its operator,
 * callback and auth key map. The reconnect listener renames two step codes before forwarding them.
 * On success it looks up the key stored for that MAC by the base stage two and asks the operator
 * to configure Wi-Fi. The Wi-Fi callback reports its step, stops login and hands the key plus the
 * device's response to doWifiLocalConfigSuccess. Failures and missing keys go through the
 * inherited dealFail.
 */
package com.tuya.sdk.bluemesh.local.activator;

import android.text.TextUtils;

import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.sdk.bluetooth.AuthKeyUUIDParser;
import com.tuya.sdk.bluemesh.local.login.IConnectAndLoginListener;
import com.tuya.sdk.bluemesh.local.wifi.IConfigWifiInfoCallback;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

import java.util.List;

public class TuyaLocalWifiActivatorImpl extends TuyaLocalActivatorImpl {


    /**
     * @param operator 操作层
     * @param callback 回调层
     */
    public TuyaLocalWifiActivatorImpl(ITuyaLocalActivitorOperator operator, IBlueMeshLocalActivatorListener callback) {
        super(operator, callback);
    }


    public IConnectAndLoginListener getReConnectAndLoginListener() {
        return mReConnectAndLoginListener;
    }

    public IConfigWifiInfoCallback getConfigWifiInfoCallback() {
        return mConfigWifiInfoCallback;
    }

    /**
     * 重新回连时的连接和登录回调
     */
    public IConnectAndLoginListener mReConnectAndLoginListener = new IConnectAndLoginListener() {
        @Override
        public void onStep(SearchDeviceBean searchBean, String code) {
            // Codes are only rewritten when a listener exists. For example, "20010" is forwarded
            // as "20024" and "20018" as "20022"; every other code passes through unchanged.
            if (mCallback != null) {
                // 回连时改用对应的步骤码
                if (TextUtils.equals("20010", code)){
                    code = "20024";
                }else if (TextUtils.equals("20018", code)){
                    code = "20022";
                }

                mCallback.onStepMessage(searchBean, code);
            }
        }

        @Override
        public void onSuccess(SearchDeviceBean searchDeviceBean, boolean isReconnect) {
            // Reconnecting requires the key from the first pass on this same instance. Without it,
            // the device fails with 20020 instead of receiving Wi-Fi info.
            AuthKeyUUIDParser.AuthKeyInfo authKeyUUIDBean = mAuthKeyMap.get(searchDeviceBean.getMacAdress());
            if (authKeyUUIDBean == null) {
                dealFail(searchDeviceBean, "20020", searchDeviceBean.getMacAdress() + "  authKeyUUIDBean is null");
                return;
            }


            mOperator.doConfigWifiInfo(searchDeviceBean, authKeyUUIDBean);

        }

        @Override
        public void onServerFound(List<BleGattService> list) {

        }

        @Override
        public void onFail(SearchDeviceBean searchDeviceBean, String code, String msg) {
            dealFail(searchDeviceBean, code, msg);
        }
    };

    /**
     * wifi 配网回调
     */
    public IConfigWifiInfoCallback mConfigWifiInfoCallback = new IConfigWifiInfoCallback() {
        @Override
        public void onSuccess(SearchDeviceBean searchDeviceBean, String response) {

            if (mCallback != null) {
                mCallback.onStepMessage(searchDeviceBean, "20026");
            }

            // Login is stopped before the key check, so it is already stopped on both the success
            // and the failure branch.
            mOperator.stopLogin();
            AuthKeyUUIDParser.AuthKeyInfo authKeyUUIDBean = mAuthKeyMap.get(searchDeviceBean.getMacAdress());
            if (authKeyUUIDBean == null) {
                dealFail(searchDeviceBean, "20020", searchDeviceBean.getMacAdress() + "  authKeyUUIDBean is null");
                return;
            }

            // The device's response string is passed on unchanged alongside the stored key.
            mOperator.doWifiLocalConfigSuccess(searchDeviceBean, authKeyUUIDBean, response);

        }

        @Override
        public void onFail(SearchDeviceBean searchDeviceBean, String code, String msg) {
            dealFail(searchDeviceBean, code, msg);
        }
    };

}
