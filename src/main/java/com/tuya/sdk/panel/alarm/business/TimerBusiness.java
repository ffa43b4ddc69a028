/*
 * Reports the phone's current timezone id as the given device's timezone; unlike the alarm
 * requests it sets no session flag and passes no listener, so the outcome is not reported back.
 */
package com.tuya.sdk.panel.alarm.business;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.common.utils.TyCommonUtil;
import com.tuya.smart.android.network.Business;

public class TimerBusiness extends Business {
    private static String TUYA_M_DEVICE_TIMEZONE_UPDATE = "tuya.m.device.timezone.update";

    public void updateDevTimeZone(String devId){
        ApiParams apiParams = new ApiParams(TUYA_M_DEVICE_TIMEZONE_UPDATE, "1.0");
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("timezoneId", TyCommonUtil.getTimeZoneId());
        asyncRequest(apiParams);
    }
}
