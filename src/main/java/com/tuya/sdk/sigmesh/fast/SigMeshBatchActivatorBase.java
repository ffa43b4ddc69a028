/*
 * Splits the devices to activate into groups of at most five and runs those groups one after
 * another, while subclasses do the per-group work through startBatchActivator and
 * stopBatchActivator. startActivator takes the first group. The subclass then calls onGroupFinish
 * or onGroupFail, which clear pending main-thread tasks and take the next group. This repeats
 * until no group is left or the run is cancelled, and then the listener gets onFinish. Per-device
 * results go through onPerSuccess and onPerFail, which write the end time and result into a shared
 * log map, send it as an event and forward the result to the listener.
 */
package com.tuya.sdk.sigmesh.fast;

import android.os.Handler;
import android.os.Looper;

import com.tuya.sdk.bluemesh.mesh.utils.MeshLogServiceUtil;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshActivatorListener;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SigMeshBatchActivatorBase {

    private static final String TAG = "SigBatchActivatorBase";

    /**
     * Main-looper handler shared with subclasses for their timers;
     * removeCallbacksAndMessages(null) here clears every pending task on it, including tasks
     * posted by subclasses.
     */
    Handler mHandler;

    /**
     * Set by stopActivator and cleared by startActivator; checked before each group starts and
     * read by subclasses through isActivatorCancel.
     */
    private AtomicBoolean cancelActivator;

    /**
     * Queue of pending groups; doNextGroupActivator removes from the front, so each group is
     * handed out once and calling startActivator again does not rerun groups already taken.
     */
    private List<List<SigMeshSearchDeviceBean>> searchDeviceBeans;

    /**
     * Event fields for the current group; per-device calls overwrite result, endTime and errorMsg
     * but keep type and beginTime until the next reset.
     */
    HashMap<String, Object> logMap = new HashMap<>();

    private ITuyaBlueMeshActivatorListener listener;

    public SigMeshBatchActivatorBase(List<SigMeshSearchDeviceBean> searchDeviceBeans) {
        mHandler = new Handler(Looper.getMainLooper());
        this.cancelActivator = new AtomicBoolean(false);
        // Example: 12 devices become groups of 5, 5 and 2; the groups are subList views, so they
        // share elements with the caller's list.
        this.searchDeviceBeans = splitList(searchDeviceBeans, 5);
    }

    public void startActivator(ITuyaBlueMeshActivatorListener listener) {
        this.cancelActivator.set(false);
        this.listener = listener;
        doNextGroupActivator();
    }

    /**
     * Resets the log map with a new begin time unless cancelled, for subclasses that start another
     * search round inside the same group.
     */
    protected void updateEventStartTime() {
        if (!cancelActivator.get()) {
            logMap.clear();
            logMap.put("type", "ble_config_sigmesh_quick");
            logMap.put("beginTime",
                    String.valueOf(System.currentTimeMillis() / 1000));
        }
    }


    /**
     * 数组拆散指定数量
     */
    private <T> List<List<T>> splitList(List<T> list, int groupSize) {
        int length = list.size();
        // 计算可以分成多少组
        int num = (length + groupSize - 1) / groupSize;
        List<List<T>> newList = new ArrayList<List<T>>(num);
        for (int i = 0; i < num; i++) {
            // 开始位置
            int fromIndex = i * groupSize;
            // 结束位置
            int toIndex = (i + 1) * groupSize < length ? (i + 1) * groupSize : length;
            newList.add(list.subList(fromIndex, toIndex));
        }
        return newList;
    }

    private void doNextGroupActivator() {
        L.d(TAG, "doNextGroupActivator() called" + " searchDeviceBeans = " + searchDeviceBeans.size());
        // Cancelled or out of groups leads to onFinish; after stopActivator or onActivatorFinish
        // the listener is null, so no second onFinish is sent.
        if (!cancelActivator.get() && searchDeviceBeans.size() > 0) {
            List<SigMeshSearchDeviceBean> groupDeviceBeans = searchDeviceBeans.remove(0);
            logMap.clear();
            logMap.put("type", "ble_config_sigmesh_quick");
            logMap.put("beginTime", String.valueOf(System.currentTimeMillis() / 1000));
            startBatchActivator(groupDeviceBeans);
        } else {
            if (listener != null) {
                listener.onFinish();
            }
        }
    }

    public void stopActivator() {
        cancelActivator.set(true);
        // Pending timers are dropped before the subclass stops, so no delayed task runs after the
        // stop.
        mHandler.removeCallbacksAndMessages(null);
        stopBatchActivator();
        if (listener != null) {
            listener.onFinish();
            listener = null;
        }
    }

    abstract void startBatchActivator(List<SigMeshSearchDeviceBean> deviceBeanList);

    abstract void stopBatchActivator();

    boolean isActivatorCancel() {
        return cancelActivator.get();
    }

    /**
     * Ends the whole run, skipping any groups still queued, and drops the listener so later
     * per-device callbacks reach no one.
     */
    protected void onActivatorFinish() {
        L.e(TAG, "onGroupFinish: ");
        mHandler.removeCallbacksAndMessages(null);
        if (listener != null) {
            listener.onFinish();
            listener = null;
        }
    }

    protected void onGroupFinish() {
        L.e(TAG, "onGroupFinish: ");
        mHandler.removeCallbacksAndMessages(null);
        doNextGroupActivator();
    }

    /**
     * Sends no per-device errors for the failed group; the run just moves on to the next group.
     */
    protected void onGroupFail(List<SigMeshSearchDeviceBean> beanList, String code, String msg) {
        L.d(TAG, "onGroupFail() called with: " + "beanList = [" + beanList + "], code = [" + code + "], msg = [" + msg + "]");
        mHandler.removeCallbacksAndMessages(null);
        doNextGroupActivator();
    }

    protected void onPerSuccess(String mac, DeviceBean bean) {
        L.d(TAG, "onPerSuccess() called with: " + "mac = [" + mac + "], bean = [" + bean + "]");
        logMap.put("result", "success");
        // Removing errorMsg keeps a success that follows a failure in the same group from carrying
        // the old message.
        logMap.remove("errorMsg");
        logMap.put("endTime", String.valueOf(System.currentTimeMillis() / 1000));
        MeshLogServiceUtil.event("", logMap);
        if (listener != null) {
            listener.onSuccess(mac, bean);
        }
    }

    protected void onPerFail(String mac, String code, String msg) {
        L.d(TAG, "onPerFail() called with: " + "mac = [" + mac + "], code = [" + code + "], msg = [" + msg + "]");
        logMap.put("endTime", String.valueOf(System.currentTimeMillis() / 1000));
        logMap.put("result", "failure");
        logMap.put("errorMsg", "[" + code + "]" + msg);
        MeshLogServiceUtil.event("", logMap);
        if (listener != null) {
            listener.onError(mac, code, msg);
        }
    }

}
