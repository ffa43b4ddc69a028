/*
 * Enum singleton that builds vendor time and daylight-saving sync commands and sends them over a
 * SIG mesh. Both methods share one flow: find or lazily create the SigMeshDevice for the meshId in
 * the shared map, build a single action, look up the mesh bean in TuyaBlueMeshCache, and send the
 * command list with the mesh appkey to address "FFFF". The DST method also works out which
 * daylight-saving window applies now, in epoch seconds, and the zone's DST offset in minutes. Send
 * results are only logged and are not passed back to the caller.
 */
package com.tuya.sdk.sigmesh.manager;

import com.tuya.sdk.bluetooth.DaylightTimeUtil;
import com.tuya.sdk.bluemesh.mesh.TuyaBlueMeshCache;
import com.tuya.sdk.bluetooth.SigMeshDevice;
import com.tuya.sdk.sigmesh.action.TuyaVendorSyncDSTTimeAction;
import com.tuya.sdk.sigmesh.action.TuyaVendorSyncTimeAction;
import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.sdk.sigmesh.provisioner.VendorDSTRequestStatus;
import com.tuya.sdk.sigmesh.provisioner.VendorTimeRequestStatus;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public enum TuyaSigMeshTimeManager {
    INSTANCE;

    /**
     * One SigMeshDevice per meshId, reused by both sync methods. Entries are added on first use
     * and are never removed here.
     */
    public Map<String, SigMeshDevice> sigDeviceMap = new HashMap<>();
    public static final String TAG = "TuyaSigMeshTimeManager";

    /**
     * 同步指定meshId的时间到蓝牙Mesh设备
     */
    public void syncTimeToSigMeshDevice(final String meshId, String devId, final VendorTimeRequestStatus vendorTimeRequestStatus){
        SigMeshDevice device;
        // The device is stored before the mesh lookup, so it stays in the map even when that
        // lookup later fails.
        if(!sigDeviceMap.containsKey(meshId)) {
            device = new SigMeshDevice(meshId);
            sigDeviceMap.put(meshId, device);
        } else {
            device = sigDeviceMap.get(meshId);
        }
        List sendLst = new ArrayList<>();
        // The payload comes from the request data plus the SDK's current latitude and longitude.
        TuyaVendorSyncTimeAction timeCommand = new TuyaVendorSyncTimeAction(vendorTimeRequestStatus.getData(), TuyaSdk.getLatitude(), TuyaSdk.getLongitude());
        sendLst.add(timeCommand);
        TuyaSigMeshBean sigMeshBean = TuyaBlueMeshCache.getInstance().getTuyaSigMesh(meshId);
        // Without a cached mesh there is nothing to send with, so the method logs and returns. The
        // caller gets no signal of this.
        if(sigMeshBean == null){
            L.e(TAG, "getDevStatus error mesh is null, meshId " + meshId);
            return;
        }
        if (device == null) return;
        // The outcome is only logged, so failures never reach the requester.
        device.sendCommandList(sendLst, sigMeshBean, sigMeshBean.getAppkey(), "FFFF", false, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                L.d(TAG, "syncTimeToSigMeshDevice onError " + code+"  "+ error);
            }

            @Override
            public void onSuccess() {
                L.d(TAG, "syncTimeToSigMeshDevice  onSuccess");
            }
        });
    }

    /**
     * sync dst
     */
    public void syncDSTTimeToSigMeshDevice(final String meshId, String devId, final VendorDSTRequestStatus vendorDSTRequestStatus) {
        SigMeshDevice sigMeshDevice;
        if(!sigDeviceMap.containsKey(meshId)) {
            sigMeshDevice = new SigMeshDevice(meshId);
            sigDeviceMap.put(meshId, sigMeshDevice);
        } else {
            sigMeshDevice = sigDeviceMap.get(meshId);
        }
        List sendPayLoadList = new ArrayList<>();
        int startTime = 0;
        int endTime = 0;
        int locationDstOffset = 0;


        // Gives the current year and the current instant in the default time zone. These pick the
        // window below.
        Calendar c = Calendar.getInstance();
        c.getTimeZone();
        int year = c.get(Calendar.YEAR);
        TimeZone tz = TimeZone.getDefault();

        // Three years are read because the window that applies can start in the previous year or
        // end in the next one.
        DaylightTimeUtil.DaylightTime currTime = DaylightTimeUtil.getDaylightTimeRange(year, tz);
        DaylightTimeUtil.DaylightTime nextTime = DaylightTimeUtil.getDaylightTimeRange(year + 1, tz);
        DaylightTimeUtil.DaylightTime lastTime = DaylightTimeUtil.getDaylightTimeRange(year - 1, tz);
        // If this year has no DST bounds, for example a zone without DST, start and end both stay
        // 0.
        if (currTime.beginDaylightTime != null && currTime.endDaylightTime != null) {
            long current = c.getTimeInMillis();

            // Begin comes before end within the year. Before the end, this year's window is sent.
            // After it, next year's is sent. Example: begin in March, end in November, now
            // December → next year's pair.
            if (currTime.endDaylightTime > currTime.beginDaylightTime) {
                if (current < currTime.endDaylightTime) {
                    // Milliseconds are converted to seconds and narrowed to int.
                    startTime = (int) (currTime.beginDaylightTime / 1000);
                    endTime = (int) (currTime.endDaylightTime / 1000);
                } else {
                    startTime = nextTime.beginDaylightTime == null ? 0 : (int) (nextTime.beginDaylightTime / 1000);
                    endTime = nextTime.endDaylightTime == null ? 0 : (int) (nextTime.endDaylightTime / 1000);
                }
            } else {
                // End comes before begin, so the window spans the new year. Before this year's
                // end, the window began at last year's begin. Otherwise it runs from this year's
                // begin to next year's end.
                if (current < currTime.endDaylightTime) {
                    startTime = lastTime.beginDaylightTime == null ? 0 : (int) (lastTime.beginDaylightTime / 1000);
                    endTime = (int) (currTime.endDaylightTime / 1000);
                } else {
                    startTime = (int) (currTime.beginDaylightTime / 1000);
                    endTime = nextTime.endDaylightTime == null ? 0 : (int) (nextTime.endDaylightTime / 1000);
                }
            }
        }
        // The DST saving is converted from ms to minutes, for example 3600000 → 60. It is 0 for a
        // zone without DST. It is computed even when no window was found.
        locationDstOffset = tz.getDSTSavings() / 1000 / 60;

        TuyaVendorSyncDSTTimeAction timedValueCommand = new TuyaVendorSyncDSTTimeAction(vendorDSTRequestStatus.getData(), startTime, endTime, locationDstOffset);
        sendPayLoadList.add(timedValueCommand);

        TuyaSigMeshBean sigMeshBean = TuyaBlueMeshCache.getInstance().getTuyaSigMesh(meshId);
        if(sigMeshBean == null){
            L.e(TAG, "syncDSTTimeToSigMeshDevice getDevStatus error mesh is null, meshId " + meshId);
            return;
        }
        if (sigMeshDevice == null) return;
        sigMeshDevice.sendCommandList(sendPayLoadList, sigMeshBean, sigMeshBean.getAppkey(), "FFFF", false, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                L.d(TAG, "syncDSTTimeToSigMeshDevice onError " + code+"  "+ error);
            }

            @Override
            public void onSuccess() {
                L.d(TAG, "syncDSTTimeToSigMeshDevice  onSuccess");
            }
        });
    }
}
