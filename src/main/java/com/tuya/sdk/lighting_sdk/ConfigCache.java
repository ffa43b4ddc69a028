/*
 * Holds per-project area configuration lists and tag-keyed validation configuration maps in one
 * process-wide instance, keyed by project id. Each put replaces a project's contents but keeps the
 * same list or map object. Each get returns that object, or null when nothing was ever stored for
 * the id.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.lighting.sdk.bean.AreaConfig;
import com.tuya.smart.lighting.sdk.bean.ValidationConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>
 *     存储工程或区域中配置信息
 * </p>
 */
public final class ConfigCache {

    public static ConfigCache instance;

    /**
     * Creation happens under the class lock, so concurrent first calls get one shared instance.
     */
    public synchronized static ConfigCache getInstance(){
        if (instance == null){
            instance = new ConfigCache();
        }
        return instance;
    }

    public HashMap<Long, List<AreaConfig>> areaConfigs = new HashMap<>();

    public HashMap<Long, HashMap<String, ValidationConfig>> validationConfigs= new HashMap<>();

    /**
     * The existing list is cleared and refilled rather than replaced, so a list returned earlier
     * by getAreaConfig shows the new contents. A null areaConfigList fails at addAll after the old
     * entries are already cleared.
     */
    public void putAreaConfig(long projectId, List<AreaConfig> areaConfigList){
        if (areaConfigs.get(projectId) == null){
            areaConfigs.put(projectId, new ArrayList<AreaConfig>());
        }
        areaConfigs.get(projectId).clear();
        areaConfigs.get(projectId).addAll(areaConfigList);
    }

    public void putValidationConfig(long projectId, HashMap<String, ValidationConfig> validationConfigMap){
        if (validationConfigs.get(projectId) == null){
            validationConfigs.put(projectId, new HashMap<String, ValidationConfig>());
        }
        validationConfigs.get(projectId).clear();
        validationConfigs.get(projectId).putAll(validationConfigMap);
    }


    /**
     * Returns the stored list itself rather than a copy, or null for a project id that was never
     * put.
     */
    public List<AreaConfig> getAreaConfig(long projectId){
        return areaConfigs.get(projectId);
    }

    public HashMap<String, ValidationConfig> getValidationConfig(long projectId){
        return validationConfigs.get(projectId);
    }

    /**
     * Removes every project from both maps; later gets return null until a project is put again.
     */
    public void clear2(){
        areaConfigs.clear();
        validationConfigs.clear();
    }
}
