package com.tuya.smart.home.sdk.bean;

/**
 * Whether there are new messages of each kind.
 */
public class MessageHasNew {
    public boolean alarm;
    public boolean family;
    public boolean notification;
}
