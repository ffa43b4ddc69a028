/*
 * Holds the outcome of a device task. Successes are TaskResultBean objects carrying a device id,
 * and failures are plain device id strings.
 */
package com.tuya.smart.lighting.sdk.bean;

import java.util.List;

public class DeviceTaskResultBean {
    public List<TaskResultBean> success;
    /**
     * Failures are bare strings, unlike the success entries, so callers compare them directly with
     * device ids.
     */
    public List<String> failed;

    public List<TaskResultBean> getSuccess() {
        return success;
    }

    public void setSuccess(List<TaskResultBean> success) {
        this.success = success;
    }

    public List<String> getFailed() {
        return failed;
    }

    public void setFailed(List<String> failed) {
        this.failed = failed;
    }

    /**
     * Static nested class, so it can be created without an outer DeviceTaskResultBean.
     */
    public static class TaskResultBean {
        public String devId;

        public String getDevId() {
            return devId;
        }

        public void setDevId(String devId) {
            this.devId = devId;
        }
    }
}
