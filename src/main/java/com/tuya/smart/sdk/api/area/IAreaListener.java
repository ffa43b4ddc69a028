/*
 * Receives dp reports of an area: its id and its dps as text.
 */
package com.tuya.smart.sdk.api.area;

public interface IAreaListener {
    void onDpUpdate(long areaId, String dps);
}
