package com.tuya.sdk.hardware;

import android.app.Notification;

/**
 * The notification of the LAN service, copied from ServiceNotification when the plugin starts.
 */
public class HardwareNotificationManager {
    /**
     * One process-wide instance, created eagerly. Each setNotification call overwrites both
     * fields, so only the last id and notification pair is kept.
     */
    private static final HardwareNotificationManager INSTANCE = new HardwareNotificationManager();

    private int notificationId;
    private Notification notification;

    public static HardwareNotificationManager getInstance() {
        return INSTANCE;
    }

    public void setNotification(int notificationId, Notification notification) {
        this.notificationId = notificationId;
        this.notification = notification;
    }
}
