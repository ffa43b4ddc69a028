/*
 * Response to saving devices to a group: a task id and an expiry count in seconds, held as a long,
 * with plain getters and setters.
 */
package com.tuya.smart.sdk.bean;

public class SaveDeviceToGroupResp {
    public String taskId;
    public long expiredSeconds;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public long getExpiredSeconds() {
        return expiredSeconds;
    }

    public void setExpiredSeconds(long expiredSeconds) {
        this.expiredSeconds = expiredSeconds;
    }
}
