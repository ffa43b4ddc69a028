/*
 * Abstract base for activating a batch of SIG mesh devices: startActivator2 clears the stopped
 * flag, stores the listener, seeds tracking parameters and hands the device list to the subclass's
 * startBatch. Subclasses report each device through onDeviceSuccess or onDeviceFail, which write
 * an end time and a result into the shared trackParams map, send it to ActivatorTracker and
 * forward to the listener. finishGroup and stopActivator both cancel pending main-thread work,
 * call onFinish and then drop the listener, so a second call finds no listener to notify;
 * stopActivator also sets stopped and calls stopBatch.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Looper;

import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshActivatorListener;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SigBatchActivator {

    public static final String TAG = "SigBatchActivatorBase";
    public   List<SigMeshSearchDeviceBean> devices;
    public ITuyaBlueMeshActivatorListener activatorListener;
    public   Handler mainHandler = new Handler(Looper.getMainLooper());
    public HashMap<String, Object> trackParams = new HashMap<>();
    /**
     * Set by stopActivator and cleared by startActivator2; initTrackParams skips its reset while
     * it is true.
     */
    public AtomicBoolean stopped = new AtomicBoolean(false);

    public SigBatchActivator(List<SigMeshSearchDeviceBean> devices){
        this.devices = devices;
    }
    public abstract void startBatch(List<SigMeshSearchDeviceBean> devices);
    public abstract void stopBatch();
    public boolean isStopped() {
        return stopped.get();
    }
    //批次结束
    public void finishGroup() {
        L.e(TAG, "onGroupFinish: ");
        // Passing null removes every pending Runnable and message on mainHandler, so delayed work
        // posted to it cannot fire after the batch ends.
        mainHandler.removeCallbacksAndMessages(null);
        if (activatorListener != null) {
            activatorListener.onFinish();
            activatorListener = null;
        }
    }

    public  void initTrackParams(){
        if (stopped.get()){
            return;
        }
        // The same map is reused on every run, so clearing drops the result, errorMsg and endTime
        // of a previous run; beginTime is whole seconds since the epoch.
        trackParams.clear();
        trackParams.put("type", "ble_config_sigmesh_quick");
        trackParams.put("beginTime", String.valueOf(System.currentTimeMillis() / 1000L));
    }

    //单个设备激活成功
    public void onDeviceSuccess(String mac, DeviceBean bean) {
        L.d(TAG, "onPerSuccess() called with: mac = [" + mac + "], bean = [" + bean + "]");
        trackParams.put("result", "success");
        // Removes a failure message left by an earlier device, because one map is shared by every
        // device in the batch.
        trackParams.remove("errorMsg");
        trackParams.put("endTime", String.valueOf(System.currentTimeMillis() / 1000L));
        ActivatorTracker.trackEvent("e6b5236772babeeddbe2f95e5b760eae", trackParams);
        if (activatorListener != null) {
            activatorListener.onSuccess(mac, bean);
        }

    }
    //单个设备激活失败
    public void onDeviceFail(String mac, String errorCode, String errorMsg) {
        L.d(TAG, "onPerFail() called with: mac = [" + mac + "], code = [" + errorCode + "], msg = [" + errorMsg + "]");
        trackParams.put("endTime", String.valueOf(System.currentTimeMillis() / 1000L));
        trackParams.put("result", "failure");
        trackParams.put("errorMsg", "[" + errorCode + "]" + errorMsg);
        ActivatorTracker.trackEvent("e6b5236772babeeddbe2f95e5b760eae", trackParams);
        if (activatorListener != null){
            activatorListener.onError(mac, errorCode, errorMsg);
        }
    }


    public void startActivator2(ITuyaBlueMeshActivatorListener listener) {
        L.d(TAG, "startActivator() called with: listener = [" + listener + "]");
        // Must be cleared before initTrackParams runs, since that method does nothing while
        // stopped is true.
        stopped.set(false);
        activatorListener = listener;
        this.initTrackParams();
        startBatch(devices);
    }

    public void stopActivator(){
        L.e(TAG,"stopActivator: ");
        stopped.set(true);
        mainHandler.removeCallbacksAndMessages(null);
        stopBatch();
        if (activatorListener != null) {
            activatorListener.onFinish();
            activatorListener = null;
        }
    }
}
