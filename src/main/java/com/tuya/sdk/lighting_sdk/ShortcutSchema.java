/*
 * Holder pairing a list of SchemaBean definitions with a ShortCutBean; both are public fields with
 * plain getters and setters and stay null until set.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.sdk.bean.ShortCutBean;

import java.util.List;

public class ShortcutSchema {
    public List<SchemaBean> schemas;

    public ShortCutBean shortcut;

    public List<SchemaBean> getSchemas() {
        return schemas;
    }

    public void setSchemas(List<SchemaBean> schemas) {
        this.schemas = schemas;
    }

    public ShortCutBean getShortcut() {
        return shortcut;
    }

    public void setShortcut(ShortCutBean shortcut) {
        this.shortcut = shortcut;
    }
}
