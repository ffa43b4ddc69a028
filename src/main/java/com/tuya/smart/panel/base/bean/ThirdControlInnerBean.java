/*
 * Plain data holder for one control entry: several icon variants, a URL, remark, attribute key and
 * sign, id, group, name key and a flag for whether the entry still needs handling. It has no logic
 * beyond getters and setters.
 */
package com.tuya.smart.panel.base.bean;

public class ThirdControlInnerBean {

    private String iconV2;
    private String remark;
    private String attributeKey;
    private String url;
    private String iconMini;
    /**
     * An int that reads 0 until it is set.
     */
    private int attributeSign;
    /**
     * Starts true, unlike every other field, which starts as null or 0; isIsNeedDeal reports true
     * until setIsNeedDeal(false) is called.
     */
    private boolean isNeedDeal = true;
    private String iconShow;
    /**
     * Numeric id that reads 0 until it is set, so 0 cannot be told apart from a missing id.
     */
    private int id;
    private String group;
    private String nameKey;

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

    /**
     * Returns the isNeedDeal field, which defaults to true.
     */
    public boolean isIsNeedDeal() {
        return isNeedDeal;
    }

    public void setIsNeedDeal(boolean needDeal) {
        isNeedDeal = needDeal;
    }
}
