/*
 * Plain serializable record for one integration entry: eight string fields and two int fields.
 * Each is public and also reachable through a getter and setter pair, with no validation or
 * derived values.
 */
package com.tuya.sdk.user.bean;

import java.io.Serializable;

/**
 * Every field is a public non-transient String or int, so Java serialization covers the whole
 * record without custom hooks.
 */
public class ThirdIntegrationBean implements Serializable {

    /**
     * String fields left unset stay null, and the getters return that null unchanged.
     */
    public String iconV2;
    public String remark;
    public String attributeKey;
    public String url;
    public String iconMini;
    public String iconShow;
    public String nameKey;
    public String group;


    /**
     * Int fields left unset default to 0, so a read of 0 cannot be told apart from a value that
     * was never set.
     */
    public int attributeSign;
    public int id;

    public String getIconV2() {
        return iconV2;
    }

    public void setIconV2(String iconV2) {
        this.iconV2 = iconV2;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getAttributeKey() {
        return attributeKey;
    }

    public void setAttributeKey(String attributeKey) {
        this.attributeKey = attributeKey;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconMini() {
        return iconMini;
    }

    public void setIconMini(String iconMini) {
        this.iconMini = iconMini;
    }

    public String getIconShow() {
        return iconShow;
    }

    public void setIconShow(String iconShow) {
        this.iconShow = iconShow;
    }

    public String getNameKey() {
        return nameKey;
    }

    public void setNameKey(String nameKey) {
        this.nameKey = nameKey;
    }

    public int getAttributeSign() {
        return attributeSign;
    }

    public void setAttributeSign(int attributeSign) {
        this.attributeSign = attributeSign;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
