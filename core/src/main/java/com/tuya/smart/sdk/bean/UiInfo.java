/*
 * Plain holder for a product's panel description, read through getters that add no logic.
 */
package com.tuya.smart.sdk.bean;

import java.util.Map;

/**
 * A product's panel: ui id and version (id_version), type, name, phase and RN version.
 */
public class UiInfo {
    public String ui;
    public String type;
    public String name;
    public String appRnVersion;
    public String phase;
    public boolean rnFind;
    /**
     * A free-form configuration map returned as the field itself, so changes a caller makes show
     * up in this bean.
     */
    public Map<String, Object> uiConfig;

    public String getUi() {
        return ui;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getAppRnVersion() {
        return appRnVersion;
    }

    public String getPhase() {
        return phase;
    }

    public boolean getRnFind() {
        return rnFind;
    }

    public Map<String, Object> getUiConfig() {
        return uiConfig;
    }
}
