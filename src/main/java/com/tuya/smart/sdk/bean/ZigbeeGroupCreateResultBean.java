/*
 * Result of a Zigbee group change: the ids listed under success, with plain accessors.
 */
package com.tuya.smart.sdk.bean;

import java.util.List;

public class ZigbeeGroupCreateResultBean {
    public List<String> success;

    public List<String> getSuccess() {
        return success;
    }

    public void setSuccess(List<String> success) {
        this.success = success;
    }
}
