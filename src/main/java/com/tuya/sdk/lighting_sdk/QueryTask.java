package com.tuya.sdk.lighting_sdk;

public class QueryTask implements Runnable {

    public final DeviceQuery deviceQuery;
    public int totalCount;
    public int successCount;
    public int errorCount;

    public QueryTask(DeviceQuery deviceQuery) {
        super();
        this.deviceQuery = deviceQuery;
        successCount = 0;
        errorCount = 0;
    }

    // 所有查询都返回后结束查询状态
    void checkDone() {
        // The counters are updated from callbacks without locking; each run resets them.
        if ((successCount + errorCount) == totalCount) {
            deviceQuery.querying = false;
        }
    }

    @Override
    public void run() {
        // Runs on a pool thread (on the caller when the pool is full) and sends one query per
        // pending id. Completion is counted in QueryCallback.
        totalCount = deviceQuery.pendingIds.size();
        successCount = 0;
        errorCount = 0;
        for (String id : deviceQuery.pendingIds) {
            deviceQuery.deviceListManager.queryDev(id, new QueryCallback(this));
        }
    }
}
