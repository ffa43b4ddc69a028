/*
 * Classifies a DeviceBean by comparing its category strings with StandardCategoryHelper constants:
 * the product bean's category against the SWITCH second category, and the device's parent category
 * against the ELECTRICIAN or LIGHTING top category. Each check returns false for a null device or
 * a missing category instead of throwing, and one shared instance comes from getInstance.
 */
package com.tuya.sdk.lighting_sdk;

import android.text.TextUtils;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.lighting.sdk.api.IAreaDataUtils;
import com.tuya.smart.lighting.sdk.util.StandardCategoryHelper;
import com.tuya.smart.sdk.bean.DeviceBean;

public class DataUtilsManager implements IAreaDataUtils {
    public final String TAG = "TuyaLightingDataUtilsManager";
    public static DataUtilsManager instance;


    public DataUtilsManager() {
        super();
    }

    public static DataUtilsManager getInstance() {
        // The whole check runs under the class lock, so two threads calling at once still end up
        // with a single instance.
        synchronized (DataUtilsManager.class) {
            if (instance == null) {
                synchronized (DataUtilsManager.class) {
                    instance = new DataUtilsManager();
                }
            }
        }
        return instance;
    }

    /**
     * 判断是否是开关设备
     *
     * @return 是否是开关设备
     */
    public boolean isSwitch(DeviceBean deviceBean) {
        if (deviceBean == null) {
            L.e(TAG, "devicebean = null");
            return false;
        } else {
            // A device without a product bean is not treated as a switch.
            if (deviceBean.getProductBean() == null) {
                return false;
            }
            String category = deviceBean.getProductBean().getCategory();
            // equals is called on the constant, so a null category yields false rather than an
            // exception.
            return StandardCategoryHelper.SecondCategory.SWITCH.getType().equals(category);
        }
    }

    /**
     * 判断是否是电工模组
     *
     * @return 是否是电工设备
     */
    public boolean isElectricianDevice(DeviceBean deviceBean) {
        if (deviceBean == null) {
            L.e(TAG, "devicebean = null");
            return false;
        } else {
            if (TextUtils.isEmpty(deviceBean.getParentCategory())) {
                return false;
            }
            return StandardCategoryHelper.Category.ELECTRICIAN.getType().equals(deviceBean.getParentCategory());
        }
    }

    /**
     * 判断是否是灯光设备
     *
     * @return 是否是灯光设备
     */
    public boolean isLightingDevice(DeviceBean deviceBean) {
        // Unlike the other two checks, a null device returns false here without logging an error.
        if (deviceBean == null || TextUtils.isEmpty(deviceBean.getParentCategory())) {
            return false;
        } else {
            return StandardCategoryHelper.Category.LIGHTING.getType().equals(deviceBean.getParentCategory());
        }
    }
}
