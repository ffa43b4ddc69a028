/*
 * Stores device data-point batches per device as a set of JSON strings in MMKV and uploads them to
 * the cloud in chunks of at most 100. saveDpsToCache wraps one dps string with a time and merges
 * it into the stored set under the current deviceId. uploadHistory removes that set, parses it and
 * hands it to uploadToServer. uploadToServer sends one chunk and, from the success callback, calls
 * itself with what remains; a failure writes the unsent data back. deviceId must be set through
 * setInfo or uploadHistory(devId) before saving or uploading, and both the saving and uploading
 * paths share it as the storage key.
 */
package com.tuya.sdk.ble.core.channel;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.BusinessLog;
import com.tuya.sdk.ble.core.bean.DataParseBean;
import com.tuya.sdk.ble.core.business.BLEBusiness;
import com.tuya.smart.android.base.mmkv.manager.MMKVManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.TuyaSdk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ChannelDataCache {

    private static final String TAG = "tyble_ChannelData";

    /**
     * Key for both reading and writing the cache; uploadHistory(devId) overwrites it, so later
     * saves also go under that id.
     */
    private String deviceId;
    /**
     * Entries are keyed by device id, and each holds a set of JSON-encoded BatchDps strings.
     */
    private MMKVManager mmkv = new MMKVManager(TuyaSdk.getApplication(), "ble_channel_cache_data_V2");
    private BLEBusiness mBLEBusiness;

    /**
     * Used only as the key for the batch log in saveBatchData.
     */
    private String address;

    public ChannelDataCache() {
        mBLEBusiness = new BLEBusiness();
    }

    public void setInfo(String deviceId, String address) {
        this.deviceId = deviceId;
        this.address = address;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * The id stays in the field after this call, so it also redirects later saveDpsToCache calls.
     */
    public synchronized void uploadHistory(String devId) {
        deviceId = devId;
        uploadHistory();
    }

    public synchronized void uploadHistory() {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        // The cache is removed before uploading; failed batches are written back by
        // saveToFailCache.
        HashSet<String> caches = (HashSet<String>) mmkv.getStringSet(deviceId, new HashSet<String>());
        mmkv.remove(deviceId);
        if (caches != null && caches.size() > 0) {
            List<DataParseBean.BatchDps> dpsList = new ArrayList<>(caches.size());
            for (String perDps : caches) {
                // Entries come from a set, so their upload order is not preserved.
                DataParseBean.BatchDps batchDps = JSON.parseObject(perDps, DataParseBean.BatchDps.class);
                dpsList.add(batchDps);
            }
            // The list passed in is consumed: each chunk is removed from it before upload.
            uploadToServer(deviceId, dpsList);
        }
    }

    public void saveDpsToCache(int time, String dps) {
        DataParseBean.BatchDps batchDps = new DataParseBean.BatchDps();
        // A time of 0 means unknown and is replaced by the current time in seconds.
        batchDps.setDpsTime(String.valueOf(time == 0 ? System.currentTimeMillis() / 1000 : time));
        batchDps.setDps(dps);
        L.d(TAG, "saveDpsToCache: batchDps = " + batchDps);
        List<DataParseBean.BatchDps> batchDpsList = new ArrayList<>();
        batchDpsList.add(batchDps);

        saveToFailCache(batchDpsList);
    }

    /**
     * Synchronized with uploadHistory so that read-merge-write on the stored set does not lose
     * entries.
     */
    synchronized void saveToFailCache(List<DataParseBean.BatchDps> batchDpsList) {
        // Uses the deviceId field as it stands at call time.
        saveToFailCache(deviceId, batchDpsList);
    }

    private synchronized void saveToFailCache(String devId, List<DataParseBean.BatchDps> batchDpsList) {
        if (batchDpsList == null || batchDpsList.size() == 0) {
            return;
        }
        HashSet<String> caches = null;
        try {
            // Read failures fall back to an empty set, which then overwrites the stored value.
            caches = (HashSet<String>) mmkv.getStringSet(devId, new HashSet<String>());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (caches == null) {
            caches = new HashSet<>();
        }
        for (DataParseBean.BatchDps batchDps : batchDpsList) {
            String newDps = JSON.toJSONString(batchDps);
            // Identical JSON strings collapse in the set, so duplicate records are stored once.
            caches.add(newDps);
        }
        // The merged set replaces whatever is stored under devId.
        mmkv.putStringSet(devId, caches);
    }

    private void uploadToServer(final String deviceId, final List<DataParseBean.BatchDps> dpsList) {
        L.d(TAG, "uploadToServer() called with: deviceId = [" + deviceId + "], dpsList = [" + dpsList.size() + "]");
        saveBatchData("[cache] uploadToServer() called with: deviceId = [" + deviceId + "], dpsList = [" + dpsList.size() + "]");
        // Takes up to 100 entries off the front of dpsList, so dpsList then holds only the rest;
        // 250 entries go as 100, 100 and 50, then an empty subset ends the chain.
        final List<DataParseBean.BatchDps> subSet = getSubsetBatchDps(dpsList);
        if (subSet.size() == 0) {
            L.d(TAG, "[upload] data upload over");
            saveBatchData("[upload] data upload over");
        } else {
            saveBatchData("[upload] uploadToServer size = " + subSet.size() + ", data = " + JSON.toJSONString(subSet));
            mBLEBusiness.bleBatchDpsReport(deviceId, deviceId, JSON.toJSONString(subSet), new Business.ResultListener<Boolean>() {
                @Override
                public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                    //失败数据存入缓存以便重试，ILLEGAL 错误除外
                    if (!TextUtils.equals(businessResponse.getErrorCode(), "ILLEGAL")) {
                        // Writes back the failed chunk and every entry not yet sent, under the
                        // captured deviceId rather than the field.
                        saveToFailCache(deviceId, subSet);
                        saveToFailCache(deviceId, dpsList);
                    }
                    saveBatchData("[upload][ERROR] size = " + subSet.size() + ",  msg = " + businessResponse.getErrorCode() + "  " + businessResponse.getErrorMsg());
                }

                @Override
                public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                    L.d(TAG, "upload bleDeviceDpReport  onSuccess " + aBoolean);
                    // On success the next batch of up to 100 follows; on failure the remaining
                    // ones are not sent.
                    uploadToServer(deviceId, dpsList);
                    saveBatchData("[upload][SUCCESS] upload size = " + subSet.size() + "： upload result " + aBoolean);
                    L.d(TAG, "[upload][SUCCESS] upload size = " + subSet.size() + "： upload result " + aBoolean);
                }
            });
        }
    }

    /**
     * Returns the first min(size, 100) entries and removes them from the given list; null or empty
     * input gives an empty list.
     */
    private List<DataParseBean.BatchDps> getSubsetBatchDps(List<DataParseBean.BatchDps> dpsList) {
        if (dpsList == null || dpsList.size() == 0) {
            return new ArrayList<>();
        }
        int size = dpsList.size();
        if (size > 100) {
            size = 100;
        }
        List<DataParseBean.BatchDps> subSet = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Always takes index 0 because each removal shifts the remaining entries forward.
            subSet.add(dpsList.remove(0));
        }
        return subSet;
    }

    private void saveBatchData(String log) {
        BusinessLog.mInstance.saveBatchLog(address, log);
    }
}
