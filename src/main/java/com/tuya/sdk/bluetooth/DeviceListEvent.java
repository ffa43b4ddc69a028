/*
 * Immutable event holding a name and two string lists, items and extraItems, stored as passed.
 */
package com.tuya.sdk.bluetooth;

import java.util.List;

public class DeviceListEvent {
    public final String name;
    public final List<String> items;
    public final List<String> extraItems;

    /**
     * The tag argument is stored as name and returned by getName.
     */
    public DeviceListEvent(String tag, List<String> items, List<String> extraItems) {
        this.name = tag;
        this.items = items;
        this.extraItems = extraItems;
    }

    public String getName() {
        return name;
    }

    public List<String> getItems() {
        return items;
    }

    public List<String> getExtraItems() {
        return extraItems;
    }
}
