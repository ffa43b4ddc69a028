/*
 * Plain holder for one user message; its date and time are kept as text.
 */
package com.tuya.smart.sdk.bean.message;

/**
 * A message to the user.
 */
public class MessageBean {
    public String id;
    public String msgContent;
    public String msgTypeContent;
    public String dateTime;
    public int msgType;

    public String getId() {
        return id;
    }
}
