/*
 * Carries the result of a successful offline-status change: the status that was set and the
 * warning text that goes with it.
 */
package com.tuya.smart.panel.base.interactor.bean;

public class UpdateOffLineBean {

    private boolean status;
    private String warnText;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getWarnText() {
        return warnText;
    }

    public void setWarnText(String warnText) {
        this.warnText = warnText;
    }
}
