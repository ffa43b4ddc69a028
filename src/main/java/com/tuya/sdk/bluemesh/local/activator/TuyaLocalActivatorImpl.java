/*
 * Runs a four-stage local activation of one mesh device, with each stage's listener starting the
 * next through mOperator. A successful connect and login requests the auth key and uuid. That
 * result is stored in mAuthKeyMap under the device MAC, and the address reset starts. Address
 * reset success starts the name and password reset. That success passes the stored key to
 * doSubLocalConfigSuccess. Every onFail goes through dealFail, which tears down login and auth
 * notification, reports the error, then calls doNext on the main thread. mCallback receives a step
 * code as each stage completes.
 */
package com.tuya.sdk.bluemesh.local.activator;

import android.os.Handler;
import android.os.Looper;

import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.sdk.bluetooth.AuthKeyUUIDParser;
import com.tuya.sdk.bluemesh.local.authkey.IObtainAuthKeyListerer;
import com.tuya.sdk.bluemesh.local.login.IConnectAndLoginListener;
import com.tuya.sdk.bluemesh.local.reset.IResetMeshDevAddressCallback;
import com.tuya.sdk.bluemesh.local.reset.IResetNameAndPasswordCallback;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TuyaLocalActivatorImpl {
    public static final String TAG = "TuyaLocalActivatorImpl";
    /**
     * Set to null by onDestory, so every report to it is guarded by a null check.
     */
    protected IBlueMeshLocalActivatorListener mCallback;
    protected ITuyaLocalActivitorOperator mOperator;
    /**
     * Written by stage two and read by the last stage and by subclasses, keyed by MAC. It is only
     * emptied in onDestory, so entries from earlier devices stay until then.
     */
    protected Map<String, AuthKeyUUIDParser.AuthKeyInfo> mAuthKeyMap = new HashMap<>();
    protected Handler mHandler;

    /**
     * @param operator 操作层
     * @param callback 回调层
     */
    public TuyaLocalActivatorImpl(ITuyaLocalActivitorOperator operator, IBlueMeshLocalActivatorListener callback) {
        this.mOperator = operator;
        this.mCallback = callback;

        // Bound to the main looper, so the delayed doNext calls run on the main thread whichever
        // thread delivered the callback.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public IConnectAndLoginListener getConnectAndLoginListener() {
        return mConnectAndLoginListener;
    }

    public IObtainAuthKeyListerer getObtainAuthKeyListerer() {
        return mIObtainAuthKeyListerer;
    }

    public IResetMeshDevAddressCallback getResetMeshDevAddressCallback() {
        return mResetMeshDevAddressCallback;
    }

    public IResetNameAndPasswordCallback getResetNameAndPasswordCallback() {
        return mResetNameAndPasswordCallback;
    }


    /**
     * 第一步：连接和登录的回调
     */
    public IConnectAndLoginListener mConnectAndLoginListener = new IConnectAndLoginListener() {
        @Override
        public void onStep(SearchDeviceBean searchBean, String code) {
            if (mCallback != null) {
                mCallback.onStepMessage(searchBean, code);
            }
        }

        @Override
        public void onSuccess(SearchDeviceBean searchDeviceBean, boolean isReConnect) {
            // 第一步成功，获取authkey,uuid
            mOperator.doObtainAuthKeyUuid();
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
     * Shared failure path for every stage and for a missing auth key. Login and auth notification
     * are stopped before the listener hears of the error.
     */
    public void dealFail(SearchDeviceBean searchDeviceBean, String code, String msg) {
        mOperator.stopLogin();
        mOperator.cancelAuthNotify();

        if (mCallback != null) {
            mCallback.onError(searchDeviceBean, code, msg);
        }
        // Posting rather than calling directly lets the current callback return before doNext
        // runs, 300 ms later.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mOperator.doNext();
            }
        }, 300);

    }

    /**
     * Same teardown and deferral as dealFail, but reports onSuccess and waits 500 ms before
     * doNext.
     */
    public void dealSuccess(SearchDeviceBean searchDeviceBean) {
        mOperator.stopLogin();
        mOperator.cancelAuthNotify();

        if (mCallback != null) {
            mCallback.onSuccess(searchDeviceBean);
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mOperator.doNext();
            }
        }, 500);

    }


    /**
     * 第二步: 获取authKey，uuid的回调
     */
    public IObtainAuthKeyListerer mIObtainAuthKeyListerer = new IObtainAuthKeyListerer() {
        @Override
        public void onSuccess(SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKeyUUIDBean) {
            if (mCallback != null) {
                mCallback.onStepMessage(searchDeviceBean, "20012");
            }

            // A second result for the same MAC overwrites the earlier entry.
            mAuthKeyMap.put(searchDeviceBean.getMacAdress(), authKeyUUIDBean);

            // Notification is cancelled once the key is in hand, before the address reset begins.
            mOperator.cancelAuthNotify();

            // 第二步获取到authkey uuid成功，接着修改mesh地址
            mOperator.doResetAddress();

        }

        @Override
        public void onFail(SearchDeviceBean searchDeviceBean, String code, String msg) {
            dealFail(searchDeviceBean, code, msg);
        }
    };


    /**
     * 第三步，重置mesh地址的回调
     */
    public IResetMeshDevAddressCallback mResetMeshDevAddressCallback = new IResetMeshDevAddressCallback() {
        @Override
        public void onSuccess(SearchDeviceBean searchDeviceBean) {

            if (mCallback != null) {
                mCallback.onStepMessage(searchDeviceBean, "20014");
            }

            // 第三步 重置地址成功，接着重置名称和密码
            mOperator.doResetNameAndPassword();
        }

        @Override
        public void onFail(SearchDeviceBean searchDeviceBean, String code, String msg) {
            dealFail(searchDeviceBean, code, msg);
        }
    };


    /**
     * 第四步：修改mesh密码和广播名称的回调
     */
    public IResetNameAndPasswordCallback mResetNameAndPasswordCallback = new IResetNameAndPasswordCallback() {
        @Override
        public void onSuccess(SearchDeviceBean searchDeviceBean) {
            if (mCallback != null) {
                mCallback.onStepMessage(searchDeviceBean, "20016");
            }

            AuthKeyUUIDParser.AuthKeyInfo authKeyUUIDBean = mAuthKeyMap.get(searchDeviceBean.getMacAdress());
            // No entry means stage two never stored a key for this MAC, or onDestory cleared the
            // map. Either way, the device fails with code 20020 and a message naming the MAC.
            if (authKeyUUIDBean == null) {
                dealFail(searchDeviceBean, "20020", searchDeviceBean.getMacAdress() + "  authKeyUUIDBean is null");
                return;
            }

            // Login is stopped only after the key is confirmed present; the failure branch stops
            // it through dealFail instead.
            mOperator.stopLogin();


            // Reads the map a second time rather than reusing authKeyUUIDBean. This yields the
            // same entry unless the map changed in between.
            mOperator.doSubLocalConfigSuccess(searchDeviceBean, mAuthKeyMap.get(searchDeviceBean.getMacAdress()));

        }

        @Override
        public void onFail(SearchDeviceBean searchDeviceBean, String code, String msg) {
            dealFail(searchDeviceBean, code, msg);
        }
    };

    /**
     * After this, step and result reports are dropped, and any later final stage fails with 20020
     * because the map is empty.
     */
    public void onDestory() {
        mCallback = null;

        mAuthKeyMap.clear();
    }

}
