/*
 * Holds a shared HashMap from dp id to a value to pass through, with put, get and clear as thin
 * wrappers around it.
 */
package com.tuya.sdk.lighting_sdk;

import java.util.HashMap;
import java.util.Map;

public class DpTransferTable {
    public static DpTransferTable instance;
    public static final String TABLE_NAME = "dp_transfer_table";

    public final Map<String, Object> table = new HashMap<>();

    /**
     * Creates the table lazily under a class lock; the inner null check stops a second creation
     * when two callers enter together.
     */
    public static DpTransferTable getInstance() {
        if (instance == null) {
            synchronized (DpTransferTable.class) {
                if (instance == null)
                    instance = new DpTransferTable();
            }
        }
        return instance;
    }

    /**
     * 存入一个需要透传的 dp
     *
     * @param dpId  transferableDpId
     * @param value transferableValue
     */
    public void put(String dpId, Object value) {
        // A later put for the same dp id replaces the earlier value; HashMap also accepts a null
        // key.
        table.put(dpId, value);
    }

    /**
     * 取出一个需要透传的 dp
     *
     * @param dpId transferableDpId
     * @return transferableValue
     */
    public Object get(String dpId) {
        // Returns null both for an unknown dp id and for one stored with a null value.
        return table.get(dpId);
    }

    /**
     * 清空透传表
     */
    public void clear() {
        table.clear();
    }
}
