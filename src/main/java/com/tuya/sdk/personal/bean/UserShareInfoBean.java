package com.tuya.sdk.personal.bean;

/**
 * The devices shared with one user: the same fields as UserReceivedShareInfoBean, under the name
 * the sent-share call answers with.
 */
public class UserShareInfoBean extends UserReceivedShareInfoBean {
}
