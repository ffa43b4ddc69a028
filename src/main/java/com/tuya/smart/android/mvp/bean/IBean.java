package com.tuya.smart.android.mvp.bean;

/**
 * Marker for beans that are parsed from cloud answers.
 */
public interface IBean {
}
