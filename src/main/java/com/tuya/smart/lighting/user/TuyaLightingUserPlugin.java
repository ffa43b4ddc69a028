/*
 * Exposes, as the ITuyaLightingUserPlugin component service, the lighting user object; it declares
 * no dependencies and does nothing in init.
 */
package com.tuya.smart.lighting.user;

import android.app.Application;

import com.tuya.sdk.core.AbstractComponentService;
import com.tuya.sdk.lighting_sdk.LightingUserManager;
import com.tuya.smart.components.annotation.TuyaComponentsService;
import com.tuya.smart.interior.api.ITuyaLightingUserPlugin;
import com.tuya.smart.lighting.sdk.api.ILightingUser;

@TuyaComponentsService(ITuyaLightingUserPlugin.class)
public class TuyaLightingUserPlugin extends AbstractComponentService implements ITuyaLightingUserPlugin {

    /**
     * 获取照明用户接口实例
     *
     * @return 照明用户接口
     */
    @Override
    public ILightingUser getUserInstance() {
        // No constructor is called here; the user object comes from
        // LightingUserManager.getInstance(), the same pattern used for the permissions object.
        return LightingUserManager.getInstance();
    }

    @Override
    public void dependencies() {

    }

    @Override
    public void init(Application application) {

    }
}
