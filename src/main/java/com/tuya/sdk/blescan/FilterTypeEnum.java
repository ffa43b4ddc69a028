package com.tuya.sdk.blescan;

/**
 * How a scan request joins the running scan.
 */
public enum FilterTypeEnum {
    ADD
}
