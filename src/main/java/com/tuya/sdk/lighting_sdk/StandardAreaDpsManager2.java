/*
 * Controls one area by sending each command two ways: through an IAreaControlManager created for
 * the area, and through the shared SigMesh publisher. It also reads the area's cached dps to
 * derive values such as a temperature percentage. The control manager exists only when an AreaBean
 * was given; without one, control still reaches the SigMesh publisher, but the manager path only
 * logs an error.
 */
package com.tuya.sdk.lighting_sdk;

import android.text.TextUtils;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.ValueSchemaBean;
import com.tuya.smart.lighting.sdk.api.IAreaControlManager;
import com.tuya.smart.lighting.sdk.api.IAreaSigMeshLocalPublish;
import com.tuya.smart.lighting.sdk.area.StandardDpsHelper;
import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.lighting.sdk.enums.ControlModeEnum;
import com.tuya.smart.sdk.api.IResultCallback;

public class StandardAreaDpsManager2 extends StandardAreaDpsManager {

    public static final String TAG2 = "LightingStandardAreaDpsManager";

    public long projectId;
    public IAreaControlManager controlManager;
    public AreaBean areaBean;
    public final IAreaSigMeshLocalPublish sigMeshPublisher;

    public StandardAreaDpsManager2(long projectId, AreaBean areaBean) {
        this.areaBean = areaBean;
        this.projectId = projectId;
        if (areaBean != null) {
            controlManager = AreaControlManager.getInstance().createControlManager(projectId, this.areaBean.getAreaId());
        }
        sigMeshPublisher = SigMeshPublisherFactory.getInstance();
    }

    /**
     * Same as the other constructor, except that the control manager is created for the given
     * control mode.
     */
    public StandardAreaDpsManager2(long projectId, AreaBean areaBean, ControlModeEnum controlMode) {
        this.areaBean = areaBean;
        this.projectId = projectId;
        if (areaBean != null) {
            controlManager = AreaControlManager.getInstance().createControlManagerForMode(projectId, this.areaBean.getAreaId(), controlMode);
        }
        sigMeshPublisher = SigMeshPublisherFactory.getInstance();
    }

    @Override
    public String getDps() {
        if (areaBean != null) {
            return areaBean.getDps();
        }
        return "";
    }

    @Override
    public void onDestroy() {
        if (controlManager != null) {
            controlManager.onDestroy();
        }
    }

    @Override
    public int getTemperaturePercent() {
        // If areaBean is null, getDps returns an empty string and this returns 0.
        String areaDps = getDps();

        if (TextUtils.isEmpty(areaDps)) {
            return 0;
        }

        // The area's raw temperature value is converted to a percentage of the temperature
        // schema's min to max range.
        int areaTempValue = StandardDpsHelper.getAreaTempValue(areaDps);
        ValueSchemaBean tempSchema = DpsSchemaHelper.getTemperatureSchema();
        return PercentConverter.toPercent(areaTempValue, tempSchema.getMin(), tempSchema.getMax());
    }

    @Override
    public void control(String dps, IResultCallback resultCallback) {
        // The same resultCallback goes to both paths, so the caller may hear from each of them for
        // one command.
        publishControl(dps, resultCallback);
        publishSigMesh(dps, resultCallback);
    }

    private void publishSigMesh(String dps, IResultCallback resultCallback) {
        if (sigMeshPublisher != null) {
            sigMeshPublisher.publish(projectId, dps, areaBean, resultCallback);
        }
    }

    /**
     * Wraps resultCallback so that a null callback is allowed; results are forwarded unchanged.
     */
    private void publishControl(String dps, final IResultCallback resultCallback) {
        if (controlManager != null) {
            controlManager.publish(dps, new IResultCallback() {
                @Override
                public void onError(String errorCode, String errorMessage) {
                    if (resultCallback != null) {
                        resultCallback.onError(errorCode, errorMessage);
                    }
                }

                @Override
                public void onSuccess() {
                    if (resultCallback != null) {
                        resultCallback.onSuccess();
                    }
                }
            });
        } else {
            // With no control manager, this path never calls resultCallback.
            L.e(TAG2, "iAreaControlManager = null");
        }
    }
}
