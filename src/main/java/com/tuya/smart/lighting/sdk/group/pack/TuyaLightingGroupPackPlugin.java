/*
 * Exposes, as the ITuyaLightingGroupPackPlugin component service, the group pack manager and
 * factories for single group pack objects and their dps managers. Both factories take a project id
 * from the caller, alongside either a group id or a full GroupPackBean. Like the other lighting
 * plugins here, its lifecycle hooks are empty.
 */
package com.tuya.smart.lighting.sdk.group.pack;

import android.app.Application;

import com.tuya.sdk.core.AbstractComponentService;
import com.tuya.sdk.lighting_sdk.AreaGroupPackManager;
import com.tuya.sdk.lighting_sdk.GroupPackDpsManager;
import com.tuya.sdk.lighting_sdk.GroupPackImpl;
import com.tuya.smart.components.annotation.TuyaComponentsService;
import com.tuya.smart.interior.api.ITuyaLightingGroupPackPlugin;
import com.tuya.smart.lighting.sdk.api.ILightingGroupPack;
import com.tuya.smart.lighting.sdk.api.ILightingGroupPackDpsManager;
import com.tuya.smart.lighting.sdk.api.ILightingGroupPackManager;
import com.tuya.smart.lighting.sdk.bean.GroupPackBean;

@TuyaComponentsService(ITuyaLightingGroupPackPlugin.class)
public class TuyaLightingGroupPackPlugin extends AbstractComponentService implements ITuyaLightingGroupPackPlugin {
    /**
     * 获取照明组群管理类接口，可参考 {@link AreaGroupPackManager}
     *
     * @return 组群管理类的实例
     */
    @Override
    public ILightingGroupPackManager getGroupPackManager() {
        return AreaGroupPackManager.getInstance();
    }

    /**
     * 根据 groupId 生成 照明组 object
     *
     * @param groupId groupId mesh 网络唯一 id
     * @return ILightingGroupPack 组对象，可参考 {@link GroupPackImpl}
     */
    @Override
    public ILightingGroupPack newGroupPackInstance(long projectId, String groupId) {
        // The caller must supply the project id that the group belongs to, because it is not
        // derived from groupId here. A new object is made on each call.
        return new GroupPackImpl(projectId, groupId);
    }

    /**
     * 根据 群组信息 GroupPackBean对象生成 GroupPackDps，详见{@link GroupPackDpsManager}
     *
     * @param bean 群组信息Bean 对象
     * @return 详见{@link GroupPackDpsManager}
     */
    @Override
    public ILightingGroupPackDpsManager newGroupPackDpsManager(long projectId, GroupPackBean bean) {
        // A new manager is constructed on every call, even for the same bean.
        return new GroupPackDpsManager(projectId, bean);
    }

    /**
     * No other component services are declared as needed, unlike LightingProjectPlugin, which
     * depends on ITuyaHomePlugin.
     */
    @Override
    public void dependencies() {

    }

    @Override
    public void init(Application application) {

    }
}
