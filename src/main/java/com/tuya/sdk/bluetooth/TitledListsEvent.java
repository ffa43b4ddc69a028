package com.tuya.sdk.bluetooth;

import java.util.List;

/**
 * Immutable event holding an id, a title and two string lists, items and extraItems, each exposed
 * by a getter.
 */
public class TitledListsEvent {
    public final String id;
    public final List<String> items;
    public final List<String> extraItems;
    public final String title;


    /**
     * Arguments come in the order id, title, items, extraItems; the lists are stored as passed.
     */
    public TitledListsEvent(String id, String title, List<String> items, List<String> extraItems) {
        this.id = id;
        this.items = items;
        this.extraItems = extraItems;
        this.title = title;
    }


    public String getTitle() {
        return title;
    }

    public List<String> getItems() {
        return items;
    }

    public List<String> getExtraItems() {
        return extraItems;
    }

    public String getId() {
        return id;
    }
}
