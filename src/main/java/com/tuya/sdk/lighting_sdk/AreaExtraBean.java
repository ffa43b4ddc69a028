/*
 * Mutable holder of four strings: icon, url, title and code. The getters and setters only read and
 * write the public fields, so either route changes the same state.
 */
package com.tuya.sdk.lighting_sdk;

public class AreaExtraBean {

    public String icon;
    public String url;
    public String title;
    public String code;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
