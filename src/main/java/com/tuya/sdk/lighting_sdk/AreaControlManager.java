package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.lighting.sdk.api.IAreaControlManager;
import com.tuya.smart.lighting.sdk.enums.ControlModeEnum;

/**
 * @description 区域管理
 */
public class AreaControlManager {

    public static AreaControlManager instance;

    public final String tag = "BaseControlManager";

    public long lastUpdateTime;

    public final ITuyaDevicePlugin plugin;

    /**
     * Both checks run inside the class lock, so at most one instance is created even when callers
     * race; every call takes the lock.
     */
    public static AreaControlManager getInstance() {
        synchronized (AreaControlManager.class) {
            if (instance == null) {
                synchronized (AreaControlManager.class) {
                    instance = new AreaControlManager();
                }
            }
        }
        return instance;
    }

    /**
     * The plugin is looked up once here and may be null; createControlManager then logs and
     * returns null instead of throwing.
     */
    public AreaControlManager() {
        plugin = PluginManager.service(ITuyaDevicePlugin.class);
    }

    /**
     * Picks the implementation from the home's stored control mode; any mode other than REMOTE or
     * LOCAL, including null, yields a SmartControlManager.
     */
    public IAreaControlManager createControlManager(long homeId, long areaId) {
        if (plugin != null) {
            HomeBean homeBean = plugin.getDataInstance().getHomeBean(homeId);
            String controlMode = homeBean == null ? null : homeBean.getControlMode();
            // Constant-first equals keeps a null control mode from throwing; a null homeBean is
            // treated as a null control mode.
            if (ControlModeEnum.REMOTE.type.equals(controlMode)) {
                return new CloudAreaControlManager(homeId, areaId);
            } else if (ControlModeEnum.LOCAL.type.equals(controlMode)) {
                return new LocalControlManager(homeId, areaId);
            } else {
                return new SmartControlManager(homeId, areaId);
            }
        } else {
            L.e(tag, "iTuyaDevicePlugin = null");
        }
        return null;
    }

    /**
     * Creates an {@link IAreaControlManager} according to the provided control mode.
     *
     * @param homeId The ID of the home
     * @param areaId The ID of the area
     * @param controlModeEnum The control mode
     * @return An instance of the appropriate {@link IAreaControlManager}
     */
    public IAreaControlManager createControlManagerForMode(long homeId, long areaId, ControlModeEnum controlModeEnum) {
        // A null controlModeEnum throws on the switch; REMOTE and any other value fall through to
        // the cloud manager.
        switch (controlModeEnum) {
            case LOCAL:
                return new LocalControlManager(homeId, areaId);
            case SMART:
                return new SmartControlManager(homeId, areaId);
            case REMOTE:
            default:
                return new CloudAreaControlManager(homeId, areaId);
        }
    }
}
