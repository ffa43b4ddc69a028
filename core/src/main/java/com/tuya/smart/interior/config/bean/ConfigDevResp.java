package com.tuya.smart.interior.config.bean;

import com.tuya.smart.interior.device.bean.GwDevResp;

import java.util.ArrayList;

/**
 * The cloud's answer on a config token: the devices that went online with it.
 */
public class ConfigDevResp {
    /**
     * Neither list is initialized here, so each stays null unless it is set.
     */
    public ArrayList<GwDevResp> successDevices;
    public ArrayList<GwDevResp> errorDevices;

    public ArrayList<GwDevResp> getErrorDevices() {
        return errorDevices;
    }

    public ArrayList<GwDevResp> getSuccessDevices() {
        return successDevices;
    }
}
