/*
 * Carries one device's offline-behavior setting: a function type, an on/off flag, a data point id
 * with its value, and an associated logic rule id. The fields are plain data with no validation;
 * unset ints read as 0 and unset strings as null.
 */
package com.tuya.smart.panel.base.bean;

/**
 * Description :断电记录配置修改时的类
 */

public class OffLineStatusBean {

    /**
     * functionType : 1
     * enabled : true
     * dpId : 1
     * dpValue : false
     */

    private String devId;
    /**
     * Numeric code, for example 1 as in the sample above; its meanings are not defined here.
     */
    private int functionType;
    private boolean enabled;
    private int dpId;
    /**
     * Kept as a string, so a boolean such as false is carried as the text "false".
     */
    private String dpValue;
    /**
     * Stays null until it is set.
     */
    private String logicRuleId;

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public int getFunctionType() {
        return functionType;
    }

    public void setFunctionType(int functionType) {
        this.functionType = functionType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getDpId() {
        return dpId;
    }

    public void setDpId(int dpId) {
        this.dpId = dpId;
    }

    public String getDpValue() {
        return dpValue;
    }

    public void setDpValue(String dpValue) {
        this.dpValue = dpValue;
    }

    public String getLogicRuleId() {
        return logicRuleId;
    }

    public void setLogicRuleId(String logicRuleId) {
        this.logicRuleId = logicRuleId;
    }
}
