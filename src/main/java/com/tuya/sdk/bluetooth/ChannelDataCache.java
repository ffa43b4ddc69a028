/*
 * Keeps two kinds of per-device state in key-value stores. The first half reassembles one bulk of
 * a large transfer from numbered packets and checks it against the CRC16 in the bulk summary.
 * Accepted bulks are persisted as one growing hex string, along with the last accepted bulk index,
 * the CRC32 of the whole transfer and per-packet received flags. The second half keeps data-point
 * batches that failed to upload as JSON strings under cacheKey in a separate store, and
 * loadCachedDps drains them to the server 100 at a time. Store keys are built by string
 * concatenation, so devId must be set before the bulk methods and cacheKey before the batch
 * methods.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.bean.DataParseBean;
import com.tuya.sdk.ble.core.packet.bean.BigDataSummaryRep;
import com.tuya.sdk.ble.core.packet.bean.BulkDataSummaryRep;
import com.tuya.smart.android.base.mmkv.manager.MMKVManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.TuyaSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class ChannelDataCache {

    public final String tag = "tyble_V4ChannelDataCache";

    /**
     * Store for all devId-keyed bulk state; the batch cache uses dpsCacheManager, a separate
     * store, so the two never share keys.
     */
    public MMKVManager cacheManager;

    public String devId;

    public String cacheId;

    /**
     * Set by the caller; appendBulkPacket reads bulkIndex, bulkLen and crc16 from bulkDataSummary,
     * and clearChannelCache drops only bulkDataSummary.
     */
    public BigDataSummaryRep bigDataSummary;
    public BulkDataSummaryRep bulkDataSummary;

    /**
     * Assembly buffer for the bulk in progress, sized to bulkLen, and null again after a bulk is
     * accepted.
     */
    public byte[] bulkBuffer;
    // current bulk data index
    public int bulkOffset = 0;

    /**
     * Suffixes appended to devId to form store keys, e.g. a devId of d1 stores the CRC32 under
     * d1big_data_summary_crc32.
     */
    public final String bigDataCrcKey = "big_data_summary_crc32";

    public final String retransIndexKey = "retrans_bulk_index";

    public final String bulkDataKey = "bulk_data";

    public ChannelDataCache() {
        cacheManager = new MMKVManager(TuyaSdk.getApplication(), "ble_channel_cache_data_V4");
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }


    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }


    public String getCacheId() {
        return cacheId;
    }

    public String getDevId() {
        return devId;
    }

    public void setBulkDataSummary(BulkDataSummaryRep bulkDataSummary) {
        this.bulkDataSummary = bulkDataSummary;
    }

    public void setBigDataSummary(BigDataSummaryRep bigDataSummary) {
        this.bigDataSummary = bigDataSummary;
    }

    public BigDataSummaryRep getBigDataSummary() {
        return bigDataSummary;
    }

    public BulkDataSummaryRep getBulkDataSummary() {
        return bulkDataSummary;
    }

    /**
     * @param bulkOrdinal 蓝牙协议里的 bulk index
     * @param packId      蓝牙协议里的 packet id
     * @param packData    对应的应用数据
     * @return null:废包或者还在收包中  true:是否收到完整且正确的数据包  false:校验错误
     */
    public Boolean appendBulkPacket(int bulkOrdinal, int packId, byte[] packData) {
        // Packets for any other bulk, or arriving before a summary is set, fall through to null.
        if (bulkDataSummary != null && bulkOrdinal == bulkDataSummary.bulkIndex) {
            // A packet id of 0 starts the bulk over and discards any partial data, so a resent
            // bulk never mixes with an earlier attempt.
            if (bulkBuffer == null || packId == 0) {
                bulkBuffer = new byte[bulkDataSummary.bulkLen];
                bulkOffset = 0;
                L.d(tag, "initial bulk");
            }
            // A packet that would run past bulkLen is not copied; e.g. with bulkLen 10 and offset
            // 8, a 4-byte packet is dropped and the call returns null.
            if (bulkOffset + packData.length <= bulkDataSummary.bulkLen) {
                System.arraycopy(packData, 0, bulkBuffer, bulkOffset, packData.length);
                bulkOffset += packData.length;
            }

            L.d(tag, "bulkIndex:" + bulkOrdinal + ",mCurrentBulkDataIndex:" + bulkOffset + ",data.len:" + packData.length);

            // Only an exact fill triggers the check: with bulkLen 10, packets of 4, 4 and 2 bytes
            // give offsets 4, 8 and 10, and the third call verifies.
            if (bulkOffset == bulkDataSummary.bulkLen) {
                // 完整
                L.d(tag, "bulkIndex:" + bulkDataSummary.bulkIndex + ",bulkData:" + ByteUtil.bytesToHexString(bulkBuffer));
                L.e(tag, "bulk data crc16:" + ByteUtil.formatHex(Crc16Util.calculate(bulkBuffer))
                        + ",bulk summary crc16:" + ByteUtil.formatHex(bulkDataSummary.crc16));
                if (Arrays.equals(Crc16Util.calculate(bulkBuffer), bulkDataSummary.crc16)) {
                    // Bulk 0 replaces any stored data and later bulks are appended, so the store
                    // holds bulks 0..n in arrival order.
                    saveBulkData(bulkBuffer, bulkDataSummary.bulkIndex != 0);
                    // getRetransBulkIndex returns this index afterwards; it reads -1 until a bulk
                    // has been verified.
                    saveRetransBulkIndex(bulkDataSummary.bulkIndex);
                    bulkBuffer = null;
                    bulkOffset = 0;
                    return true;
                }
                // 校验失败
                return false;
            }
        }
        // 废包或者还在收包中
        return null;
    }

    public void saveBigDataCrc32(int crc32) {
        cacheManager.putInt(devId + bigDataCrcKey, crc32);
    }

    public int getBigDataCrc32() {
        return cacheManager.getInt(devId + bigDataCrcKey, 0);
    }

    /**
     * Compares against the stored value, which reads as 0 when nothing is stored.
     */
    public boolean isBigDataCrc32Match(int crc32) {
        int cacheCrc32 = cacheManager.getInt(devId + bigDataCrcKey, 0);
        return cacheCrc32 == crc32;
    }

    /**
     * 第一段的 bulkIndex 是 0，接下来是 1、2....
     */
    public void saveRetransBulkIndex(int bulkIndex) {
        cacheManager.putInt(devId + retransIndexKey, bulkIndex);
    }

    public void saveBulkData(byte[] bulkData, boolean isSplitBulk) {
        if (bulkData == null) {
            return;
        }
        //如果是分段传输，bulkIndex 不是 0
        String cacheBulkHexStr = "";
        if (isSplitBulk) {
            cacheBulkHexStr = cacheManager.getString(devId + bulkDataKey, cacheBulkHexStr);
        } else {
            cacheManager.remove(devId + bulkDataKey);
        }

        // Stored as hex text, two characters per byte, and getBulkData converts the whole
        // concatenation back to bytes.
        cacheManager.putString(devId + bulkDataKey, cacheBulkHexStr + ByteUtil.bytesToHexString(bulkData));
    }

    /**
     * Returns an empty array, not null, when nothing is stored.
     */
    public byte[] getBulkData() {
        String hexBulkData = cacheManager.getString(devId + bulkDataKey, "");
        if (!TextUtils.isEmpty(hexBulkData)) {
            return ByteUtil.hexStringToBytes(hexBulkData);
        }
        return new byte[0];
    }

    public int getRetransBulkIndex() {
        return cacheManager.getInt(devId + retransIndexKey, -1);
    }



    /**
     * Removes the stored CRC32, retrans index and bulk data, plus the flag that setPacketReceived
     * keeps under the same devId-plus-number key for bulkIndex; other packet flags, bigDataSummary
     * and bulkOffset are left as they are.
     */
    public void clearChannelCache(int bulkIndex) {
        cacheManager.remove(devId + bigDataCrcKey);
        cacheManager.remove(devId + retransIndexKey);
        cacheManager.remove(devId + bulkDataKey);
        cacheManager.remove(devId + bulkIndex);
        bulkDataSummary = null;
        bulkBuffer = null;
    }



    /**
     * Removes up to 100 entries from the front of the given list and returns them, so the caller's
     * list shrinks; e.g. 250 entries yield 100 and leave 150.
     */
    public List<DataParseBean.BatchDps> pollBatchDps(List<DataParseBean.BatchDps> dpDataList) {
        if (dpDataList == null || dpDataList.size() == 0) {
            return new ArrayList<>();
        }
        int albumSize = dpDataList.size() > 100 ? 100 : dpDataList.size();
        List<DataParseBean.BatchDps> batchDpsList = new ArrayList<>(albumSize);
        for (int i = 0; i < albumSize; i++) {
            DataParseBean.BatchDps batchDps = dpDataList.remove(0);
            batchDpsList.add(batchDps);
        }
        return batchDpsList;
    }

    /**
     * Flags share the store and devId prefix with the bulk keys, keyed by the bare packet number.
     */
    public boolean isPacketReceived(int packId) {
        return cacheManager.getBoolean(devId + packId, false);
    }

    public void setPacketReceived(int packId, boolean success) {
        cacheManager.putBoolean(devId + packId, success);
    }

    /**
     * Unsent data-point batches per device key, kept as a set of JSON strings in their own store
     * and uploaded in chunks of 100.
     */
    public MMKVManager dpsCacheManager = new MMKVManager(TuyaSdk.getApplication(), "ble_channel_cache_data_V2");
    /**
     * Store key for the batch set, set by setKeyAndTag or loadCacheKey and used as is by saveBatch
     * and loadCachedDps.
     */
    public String cacheKey;
    public DeviceBleBusiness uploader = new DeviceBleBusiness();
    /**
     * Channel name passed to BleLogger for upload logs.
     */
    public String logTag;

    public void setKeyAndTag(String key, String tag) {
        cacheKey = key;
        logTag = tag;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    /**
     * Sets the key and uploads what is cached under it.
     */
    public synchronized void loadCacheKey(String key) {
        cacheKey = key;
        loadCachedDps();
    }

    /**
     * Takes the cached batches out of the store and uploads them; failed batches go back.
     */
    public synchronized void loadCachedDps() {
        if (TextUtils.isEmpty(cacheKey)) {
            return;
        }
        // The set is copied and then the key removed, so the batches being uploaded are out of the
        // store; failed ones are written back by the failure callback.
        HashSet<String> result = new HashSet<>(dpsCacheManager.getStringSet(cacheKey, new HashSet<String>()));
        dpsCacheManager.remove(cacheKey);
        if (result.size() > 0) {
            List<DataParseBean.BatchDps> batchDpsList = new ArrayList<>(result.size());
            // A HashSet keeps no order, so batches may upload in any order.
            for (String temp : result) {
                batchDpsList.add(JSON.parseObject(temp, DataParseBean.BatchDps.class));
            }
            uploadBatches(cacheKey, batchDpsList);
        }
    }

    public void saveDps(int time, String dpsStr) {
        DataParseBean.BatchDps batchDps = new DataParseBean.BatchDps();
        // A time of 0 means now, in epoch seconds.
        batchDps.setDpsTime(String.valueOf(time == 0 ? System.currentTimeMillis() / 1000 : time));
        batchDps.setDps(dpsStr);
        List<DataParseBean.BatchDps> batchDpss = new ArrayList<>();
        batchDpss.add(batchDps);
        saveBatch(batchDpss);
    }

    /**
     * Merges into the set stored under the current cacheKey.
     */
    public synchronized void saveBatch(List<DataParseBean.BatchDps> batchDpsList) {
        saveBatch(cacheKey, batchDpsList);
    }

    private synchronized void saveBatch(String key, List<DataParseBean.BatchDps> batchDpsList) {
        if (batchDpsList == null || batchDpsList.size() == 0) {
            return;
        }
        // Merges with what is stored; batches are kept as JSON strings in a set, so a batch equal
        // to one already stored adds nothing.
        HashSet<String> result = new HashSet<>(dpsCacheManager.getStringSet(key, new HashSet<String>()));
        for (DataParseBean.BatchDps bean : batchDpsList) {
            result.add(JSON.toJSONString(bean));
        }
        dpsCacheManager.putStringSet(key, result);
    }

    private void uploadBatches(final String deviceId, final List<DataParseBean.BatchDps> dpsList) {
        // Takes the next chunk of up to 100 from dpsList, shortening it; an empty chunk ends the
        // chain.
        final List<DataParseBean.BatchDps> list = pollBatchDps(dpsList);
        if (list.size() == 0) {
            return;
        }
        BleLogger.INSTANCE.logChannel(logTag, "[upload] size = " + list.size());
        uploader.batchReportDps(deviceId, deviceId, JSON.toJSONString(list), new Business.ResultListener<Boolean>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean result, String s) {
                // Each success sends the next chunk of the same list, so uploads run one request
                // at a time until dpsList is empty.
                uploadBatches(deviceId, dpsList);
            }

            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean s, String errorMessage) {
                // ILLEGAL batches are dropped, not cached again.
                if (!TextUtils.equals(bizResponse.getErrorCode(), "ILLEGAL")) {
                    // The failed chunk has already left dpsList, so both the chunk and the
                    // remainder are written back to keep every unsent batch.
                    saveBatch(deviceId, list);
                    saveBatch(deviceId, dpsList);
                }
            }
        });
    }
}
