/*
 * Caches timestamped dp batches as JSON strings in an MMKV string set stored under cacheKey, and
 * later sends them to the server in chunks. saveDps wraps one dps string with a time in seconds
 * and passes it to saveBatch, which merges serialized batches into the stored set. loadCachedDps
 * reads and removes the whole set, then passes it to uploadToServer3. That method sends at most
 * 100 entries per request and calls itself again after each success until the list is drained; on
 * failure it writes unsent entries back unless the error code is ILLEGAL. A cacheKey has to be set
 * through setKeyAndTag or loadCacheKey before saving.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.bean.DataParseBean;
import com.tuya.smart.android.base.mmkv.manager.MMKVManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.TuyaSdk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ChannelDataCache {

    public static final String CHANNEL_LOG_TAG = "tyble_ChannelData";


    /**
     * Every instance opens a manager on this same store name, so separate devices are kept apart
     * only by their cacheKey values.
     */
    public MMKVManager cacheManager = new MMKVManager(TuyaSdk.getApplication(),"ble_channel_cache_data_V2");
    /**
     * Also passed to the server as the device id when cached data is uploaded.
     */
    public String cacheKey;

    public DeviceBleBusiness uploader = new DeviceBleBusiness();

    public String logTag;

    /**
     * Unlike loadCacheKey, this does not load or upload anything already cached, and it is not
     * synchronized.
     */
    public void setKeyAndTag(String key, String tag) {
        cacheKey = key;
        logTag = tag;
    }

    /**
     * 获取缓存的key
     */
    public String getCacheKey() {
        return cacheKey;
    }

    /**
     * 设置缓存的key并加载缓存的dp点
     */
    public synchronized void loadCacheKey(String key) {
        cacheKey = key;
        loadCachedDps();
    }


    /**
     * 取出缓存的dps并上报
     */
    public synchronized void loadCachedDps() {
        if (TextUtils.isEmpty(cacheKey)) {
            return;
        }
        // The set is removed right after reading, under the lock, so a concurrent saveBatch cannot
        // add entries that are then cleared; entries from a failed upload come back later through
        // saveBatch.
        HashSet<String> result = (HashSet<String>) cacheManager.getStringSet(cacheKey, new HashSet<String>());
        cacheManager.remove(cacheKey);

        if (result != null && result.size() > 0) {
            List<DataParseBean.BatchDps> batchDpsList = new ArrayList<>(result.size());
            for (String temp : result) {
                // Each entry is a string written by saveBatch. HashSet iteration order is
                // unspecified, so batches are not uploaded in time order.
                DataParseBean.BatchDps batchDps = JSON.parseObject(temp, DataParseBean.BatchDps.class);
                batchDpsList.add(batchDps);
            }

            uploadToServer3(cacheKey, batchDpsList);
        }
    }

    /**
     * 缓存dps
     */
    public void saveDps(int time, String dpsStr) {
        DataParseBean.BatchDps batchDps = new DataParseBean.BatchDps();
        // A time of 0 means use the current time in whole seconds; any other value is stored as
        // given.
        batchDps.setDpsTime(String.valueOf(time == 0 ? System.currentTimeMillis() / 1000 : time));
        batchDps.setDps(dpsStr);
        L.d(CHANNEL_LOG_TAG, "saveDpsToCache: batchDps = " + batchDps);
        List<DataParseBean.BatchDps> batchDpss = new ArrayList<>();
        batchDpss.add(batchDps);
        saveBatch(batchDpss);
    }

    /**
     * 缓存dps
     */
    public synchronized void saveBatch(List<DataParseBean.BatchDps> batchDpsList) {
        if (batchDpsList == null || batchDpsList.size() == 0) {
            return;
        }

        HashSet<String> result = null;
        try {
            // If reading fails, result stays null and is replaced by an empty set, so the put
            // below stores only the new entries.
            result = (HashSet<String>) cacheManager.getStringSet(cacheKey, new HashSet<String>());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result == null) {
            result = new HashSet<>();
        }

        for (DataParseBean.BatchDps bean : batchDpsList) {
            // Because the store is a set, two batches with identical time and dps serialize to the
            // same string and are kept once.
            result.add(JSON.toJSONString(bean));
        }
        cacheManager.putStringSet(cacheKey, result);
    }

    /**
     * 分批上报服务端
     */
    private void uploadToServer3(final String deviceId, final List<DataParseBean.BatchDps> dpsList) {
        L.d(CHANNEL_LOG_TAG, "uploadToServer() called with: deviceId = [" + deviceId + "], dpsList = [" + dpsList.size() + "]");
        log("[cache] uploadToServer() called with: deviceId = [" + deviceId + "], dpsList = [" + dpsList.size() + "]");

        // takeBatch removes the chunk from the front of dpsList. The same list object is shared by
        // every recursive call, so it always holds only what has not yet been sent.
        final List<DataParseBean.BatchDps> list = takeBatch(dpsList);
        if (list.size() == 0) {
            L.d(CHANNEL_LOG_TAG, "[upload] data upload over");
            log("[upload] data upload over");
            return;
        }

        log("[upload] uploadToServer size = " + list.size() + ", data = " + JSON.toJSONString(list));

        uploader.batchReportDps(deviceId, deviceId, JSON.toJSONString(list), new Business.ResultListener<Boolean>() {

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean result, String s) {
                L.d(CHANNEL_LOG_TAG, "upload bleDeviceDpReport  onSuccess " + result);
                // Sends the next chunk of what remains, e.g. 250 entries go out as 100, 100, then
                // 50, and the fourth call finds an empty list and stops.
                uploadToServer3(deviceId, dpsList);
                log("[upload][SUCCESS] upload size = " + list.size() + "： upload result " + result);
                L.d(CHANNEL_LOG_TAG, "[upload][SUCCESS] upload size = " + list.size() + "： upload result " + result);
            }

            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean s, String errorMessage) {
                // For any error code except ILLEGAL, the failed chunk and the unsent remainder go
                // back into the cache for the next load; with ILLEGAL both are dropped.
                if (!TextUtils.equals(bizResponse.getErrorCode(), "ILLEGAL")) {
                    saveBatch(list);
                    saveBatch(dpsList);
                }
                log("[upload][ERROR]" + " size = " + list.size() + ",  msg = " + bizResponse.getErrorCode() + "  " + bizResponse.getErrorMsg());
            }
        });
    }

    /**
     * 从列表头部取出最多100个元素
     */
    private List<DataParseBean.BatchDps> takeBatch(List<DataParseBean.BatchDps> dpsList) {
        if (dpsList == null || dpsList.size() == 0) {
            return new ArrayList<>();
        }
        // At most 100 per chunk, e.g. 230 entries are taken as 100, 100, then 30.
        int take = dpsList.size() > 100 ? 100 : dpsList.size();

        List<DataParseBean.BatchDps> result = new ArrayList<>(take);

        for (int i = 0; i < take; i++) {
            result.add(dpsList.remove(0));
        }

        return result;
    }

    /**
     * logTag is set only by setKeyAndTag; with loadCacheKey alone it stays at its previous value.
     */
    private void log(String log) {
        BleLogger.INSTANCE.logChannel(logTag, log);
    }
}
