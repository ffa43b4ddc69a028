/*
 * Kinds of device a scan targets; LeScanSetting holds a list of them.
 */
package com.tuya.smart.android.ble.api;

public enum ScanType {
    SINGLE, NORMAL, MESH, SIG_MESH, TY_BEACON
}
