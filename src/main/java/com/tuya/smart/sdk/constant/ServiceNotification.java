/*
 * Process-wide holder of one notification and its id. A single instance is built eagerly;
 * setNotification stores the id and notification together, and the getters read them back.
 */
package com.tuya.smart.sdk.constant;

import android.app.Notification;

/**
 * The notification that the SDK's long-running services show, as the app sets it.
 */
public class ServiceNotification {
    private static final ServiceNotification INSTANCE = new ServiceNotification();

    /**
     * Zero and null until setNotification is first called.
     */
    private int notificationId;
    private Notification notification;

    public static ServiceNotification getInstance() {
        return INSTANCE;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(int notificationId, Notification notification) {
        this.notificationId = notificationId;
        this.notification = notification;
    }
}
