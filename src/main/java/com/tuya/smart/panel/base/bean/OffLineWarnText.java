/*
 * Holds two raw strings, a domain whitelist and an offline switch reminder setting, with no
 * parsing.
 */
package com.tuya.smart.panel.base.bean;

/**
 * Description :白名单
 */

public class OffLineWarnText {


    /**
     * domainWhiteList : tn
     * offlineSwitchRemind : 1,2,6
     */

    private String domainWhiteList;
    /**
     * Held as one comma-separated string such as "1,2,6"; splitting it is left to the caller.
     */
    private String offlineSwitchRemind;

    public String getDomainWhiteList() {
        return domainWhiteList;
    }

    public void setDomainWhiteList(String domainWhiteList) {
        this.domainWhiteList = domainWhiteList;
    }

    public String getOfflineSwitchRemind() {
        return offlineSwitchRemind;
    }

    public void setOfflineSwitchRemind(String offlineSwitchReind) {
        this.offlineSwitchRemind = offlineSwitchReind;
    }
}
