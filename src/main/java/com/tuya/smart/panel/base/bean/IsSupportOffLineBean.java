/*
 * Holds a single flag, offlineReminder, which stays false until it is set.
 */
package com.tuya.smart.panel.base.bean;

/**
 * Description :是否支持断电状态记录配置
 */

public class IsSupportOffLineBean {

    /**
     * offlineReminder : true
     */

    private boolean offlineReminder;

    public boolean isOfflineReminder() {
        return offlineReminder;
    }

    public void setOfflineReminder(boolean offlineReminder) {
        this.offlineReminder = offlineReminder;
    }
}
