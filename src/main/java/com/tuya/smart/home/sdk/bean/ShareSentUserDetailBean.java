package com.tuya.smart.home.sdk.bean;

/**
 * The devices shared with one user: the same fields as ShareReceivedUserDetailBean, under the
 * name the sent-share call answers with.
 */
public class ShareSentUserDetailBean extends ShareReceivedUserDetailBean {
}
