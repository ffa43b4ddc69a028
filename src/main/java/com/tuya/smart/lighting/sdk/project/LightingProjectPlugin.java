/*
 * Exposes, as the ITuyaLightingProjectPlugin component service, project objects keyed by project
 * id, the project manager and a project config object. Among these lighting plugins it is the only
 * one that declares a dependency, on ITuyaHomePlugin.
 */
package com.tuya.smart.lighting.sdk.project;

import android.app.Application;

import com.tuya.sdk.core.AbstractComponentService;
import com.tuya.sdk.lighting_sdk.LightingProject;
import com.tuya.sdk.lighting_sdk.LightingProjectConfigImpl;
import com.tuya.sdk.lighting_sdk.LightingProjectManager;
import com.tuya.smart.components.annotation.TuyaComponentsService;
import com.tuya.smart.interior.api.ITuyaHomePlugin;
import com.tuya.smart.interior.api.ITuyaLightingProjectPlugin;
import com.tuya.smart.lighting.sdk.api.ILightingProject;
import com.tuya.smart.lighting.sdk.api.ILightingProjectConfig;
import com.tuya.smart.lighting.sdk.api.ILightingProjectManager;

@TuyaComponentsService(ITuyaLightingProjectPlugin.class)
public class LightingProjectPlugin extends AbstractComponentService implements ITuyaLightingProjectPlugin {

    @Override
    public void dependencies() {
        // This registers the home plugin as a service that this plugin needs. Removing the call
        // drops that declared link.
        dependsOn(ITuyaHomePlugin.class);
    }

    @Override
    public void init(Application application) {

    }


    /**
     * 获取照明 project 项目Object
     *
     * @param projectId 项目 Id
     * @return 照明 project 项目Object
     */
    @Override
    public ILightingProject newProjectInstance(long projectId) {
        // A new project object is built for each call, even when the project id repeats.
        return new LightingProject(projectId);
    }

    /**
     * 获取 lightingProjectManager 对象
     *
     * @return 照明 project manager
     */
    @Override
    public ILightingProjectManager getProjectManager() {
        return LightingProjectManager.getInstance();
    }

    /**
     * 获取照明项目配置接口
     */
    @Override
    public ILightingProjectConfig getProjectConfig() {
        // Unlike getProjectManager, this builds a fresh LightingProjectConfigImpl on every call,
        // so callers never share one config instance.
        return new LightingProjectConfigImpl();
    }
}
