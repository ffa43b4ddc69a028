package com.tuya.smart.sdk.bean;

/**
 * A product's panel package: "ui" is "uiId_version", and the app RN version the package is built for.
 */
public class UiInfo {
    private String ui;
    private String appRnVersion;

    public String getUi() {
        return ui;
    }

    public void setUi(String ui) {
        this.ui = ui;
    }

    public String getAppRnVersion() {
        return appRnVersion;
    }

    public void setAppRnVersion(String appRnVersion) {
        this.appRnVersion = appRnVersion;
    }
}
