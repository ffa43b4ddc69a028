/*
 * Exposes, as the ILightingAreaPlugin component service, a factory for area objects keyed by
 * project and area ids, plus the area manager and the area observer manager. The empty
 * dependencies and init hooks mean it declares no other services and does no startup work.
 */
package com.tuya.smart.lighting.sdk.area;

import android.app.Application;

import com.tuya.sdk.core.AbstractComponentService;
import com.tuya.sdk.lighting_sdk.AreaManager;
import com.tuya.sdk.lighting_sdk.AreaObserverManager;
import com.tuya.sdk.lighting_sdk.LightingAreaImpl;
import com.tuya.smart.components.annotation.TuyaComponentsService;
import com.tuya.smart.lighting.sdk.api.ILightingArea;
import com.tuya.smart.lighting.sdk.api.ILightingAreaManager;
import com.tuya.smart.lighting.sdk.api.ILightingAreaObserverManager;
import com.tuya.smart.lighting.sdk.api.ILightingAreaPlugin;

@TuyaComponentsService(ILightingAreaPlugin.class)
public class TuyaLightingAreaPlugin extends AbstractComponentService implements ILightingAreaPlugin {
    @Override
    public void dependencies() {

    }

    @Override
    public void init(Application app) {

    }


    @Override
    public ILightingArea newAreaInstance(long projectId, long areaId) {
        // A new object is built on every call, even for the same pair of project and area ids.
        return new LightingAreaImpl(projectId, areaId);
    }

    @Override
    public ILightingAreaManager getAreaManager() {
        // This getter and getAreaObserverManager hand back objects from getInstance() calls rather
        // than constructing them.
        return AreaManager.getInstance();
    }

    /**
     * 获取照明群组观察者管理类接口
     * 实现代码可参考 {@link AreaObserverManager}
     *
     * @return 群组观察者接口实例
     */
    @Override
    public ILightingAreaObserverManager getAreaObserverManager() {
        return AreaObserverManager.getInstance();
    }
}
