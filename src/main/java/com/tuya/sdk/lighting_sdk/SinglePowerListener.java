/*
 * Completes a power save for exactly one device after the server accepts it. For Zigbee
 * sub-devices and Sig Mesh devices, it updates the cached power directly. For other devices, it
 * queries the device and lets DeviceQueryCallback finish. Failures are passed straight to the
 * wrapped listener.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;

public class SinglePowerListener implements Business.ResultListener<Boolean> {

    public final Business.ResultListener listener;
    /**
     * Only the first element is read, so the list should hold a single device ID, as publishDps
     * ensures.
     */
    public final List devIds;
    public final String power;
    public final PowerBusiness business;

    public SinglePowerListener(PowerBusiness business,
                               Business.ResultListener listener,
                               List devIds,
                               String power) {
        this.business = business;
        this.listener = listener;
        this.devIds = devIds;
        this.power = power;
    }

    @Override
    public void onFailure(BusinessResponse bizResponse, Boolean o, String errorMsg) {
        if (null != listener) {
            listener.onFailure(bizResponse, o, errorMsg);
        }

    }

    @Override
    public void onSuccess(BusinessResponse bizResponse, Boolean o, String errorMsg) {
        String devId = (String) devIds.get(0);
        DeviceBean entity = PowerBusiness.getDevicePlugin(business).getSyteNoDeviceInstance().getDev(devId);
        // A device missing from the cache falls through to the query path below.
        if (null != entity && (entity.isZigBeeSubDev() || entity.isSigMesh())) {
            DeviceRespBean deviceRespBean = PowerBusiness.getDevicePlugin(business).getSyteNoDeviceInstance().getDevRespBean(devId);
            if (null != deviceRespBean) {
                deviceRespBean.setPower(power);
            }
            if (null != listener) {
                // The caller gets a fresh response with true, not the server's bizResponse and o.
                listener.onSuccess(new BusinessResponse(), true, "");
            }
            return;
        }
        //查询设备后更新power
        PowerBusiness.getDevicePlugin(business).getSyteNoDeviceInstance().queryDev((String) devIds.get(0), new DeviceQueryCallback(this));
    }

}
