/*
 * Exposes one device's cached server record and its product record through simple getters, and
 * derives connectivity and online state from them. The constructor looks up the device entry by
 * id. It then uses that entry's product id to look up the product entry. Both lookups go through
 * the device plugin's cache manager and are retried lazily whenever a holder is still null. Nearly
 * every getter returns null, false or 0 when the relevant entry or nested block is missing. Online
 * checks combine the cached cloud flag with local status from the hardware, BLE and mesh plugins,
 * and may build a second instance for the communication node and recurse into it.
 */
package com.tuya.sdk.device.bean.cache;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.hardware.bean.HgwBean;
import com.tuya.smart.interior.api.ITuyaBlePlugin;
import com.tuya.smart.interior.api.ITuyaBlueMeshPlugin;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.api.ITuyaHardwarePlugin;
import com.tuya.smart.interior.device.ITuyaDevListCacheManager;
import com.tuya.smart.interior.device.bean.CommunicationEnum;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.interior.enums.ActiveEnum;
import com.tuya.smart.sdk.api.IDeviceCache;
import com.tuya.smart.sdk.bean.ProductBean;
import com.tuya.smart.sdk.bean.cache.CacheObj;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Instances hold nothing beyond the key and the two cache holders, so a new one can be built for
 * any id at any time, as the online checks do for the communication node.
 */
public class DeviceCacheBean {

    /**
     * Holder for the device entry. It stays null if the cache manager was unavailable or had no
     * entry at construction; getDeviceRespBeanFromCacheObj then retries the lookup on each call
     * until a holder is found. It is public, so outside code may replace it.
     */
    public CacheObj<DeviceRespBean> deviceCacheObj;
    /**
     * Holder for the product entry, keyed by the product id taken from the device entry, so it can
     * only be filled once a device entry exists.
     */
    public CacheObj<ProductBean> productCacheObj;

    /**
     * Lookup key for the device entry; getDevId returns the id stored inside the cached entry
     * instead of this value.
     */
    public final String deviceId;

    /**
     * Order matters here. deviceCacheObj is assigned before getProductId runs, because
     * getProductId reads the device entry through getDeviceRespBeanFromCacheObj. Without a device
     * entry the product id is null, and the product lookup is left to getProductBeanFromCacheObj.
     */
    public DeviceCacheBean(String devId) {
        deviceId = devId;
        IDeviceCache iDeviceCache = getDeviceCache();
        if (iDeviceCache != null) {
            deviceCacheObj = iDeviceCache.get(DeviceRespBean.class, deviceId);
            String productId = getProductId();
            if (productId != null) {
                productCacheObj = iDeviceCache.get(ProductBean.class, productId);
            }
        }
    }

    /**
     * Resolves the cache manager from the device plugin on every call rather than storing it.
     * Returns null when the plugin is not registered or has no manager.
     */
    private IDeviceCache getDeviceCache() {
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (plugin != null) {
            IDeviceCache cache = plugin.getDeviceCacheManager();
            if (cache != null) {
                return cache;
            }
        }
        return null;
    }

    /**
     * Fills deviceCacheObj on the first successful lookup and keeps that holder afterwards. Its
     * content is read on every call, and null is returned while no holder exists.
     */
    private DeviceRespBean getDeviceRespBeanFromCacheObj() {
        if (deviceCacheObj == null) {
            IDeviceCache iDeviceCache = getDeviceCache();
            if (iDeviceCache != null) {
                deviceCacheObj = iDeviceCache.get(DeviceRespBean.class, deviceId);
            }
        }
        if (deviceCacheObj != null) {
            return deviceCacheObj.content;
        }
        return null;
    }

    /**
     * True when the communication node id equals the device's own cached id, so the device talks
     * through itself and not through another node. TextUtils.equals treats two nulls as equal, so
     * with no device entry at all both ids are null and this returns true.
     */
    private boolean hasWifi() {
        return TextUtils.equals(getCommunicationId(), getDevId());
    }

    /**
     * Picks the one OTA module whose versions and upgrade status stand for the device, plus a
     * numeric ability tag for the chosen path. Returns null only when the entry has no OTA info.
     * Otherwise it always returns a bean, and that bean has a null deviceModule and ability 0 when
     * none of the checked keys is present.
     */
    private OtaModuleBean getOtaModule(DeviceRespBean deviceRespBean) {
        if (deviceRespBean.getOtaInfo() == null) {
            return null;
        }
        // Each key is looked up in the OTA module map. An absent key yields null, and only
        // presence is tested below.
        DeviceRespBean.OTAMouldeMap wifiModule = deviceRespBean.getOtaInfo().getOtaModuleMap().get("wifi");
        DeviceRespBean.OTAMouldeMap zigbeeModule = deviceRespBean.getOtaInfo().getOtaModuleMap().get("zigbee");
        DeviceRespBean.OTAMouldeMap nbIotModule = deviceRespBean.getOtaInfo().getOtaModuleMap().get("nbIot");
        DeviceRespBean.OTAMouldeMap gprsModule = deviceRespBean.getOtaInfo().getOtaModuleMap().get("gprs");
        DeviceRespBean.OTAMouldeMap subpieces = deviceRespBean.getOtaInfo().getOtaModuleMap().get("subpieces");
        DeviceRespBean.OTAMouldeMap bluetoothModule = deviceRespBean.getOtaInfo().getOtaModuleMap().get("bluetooth");
        DeviceRespBean.OTAMouldeMap infraredModule = deviceRespBean.getOtaInfo().getOtaModuleMap().get("infrared");
        DeviceRespBean.OTAMouldeMap mcuModule = deviceRespBean.getOtaInfo().getOtaModuleMap().get("mcu");

        // ability keeps its default of 0 unless a branch below sets it.
        OtaModuleBean otaModuleBean = new OtaModuleBean();
        // Infrared is set first and is overwritten by any later match. It survives only when no
        // bluetooth, wifi, gprs, subpieces, nbIot or zigbee module exists.
        if (infraredModule != null) {
            otaModuleBean.moduleName = "infrared";
            otaModuleBean.deviceModule = infraredModule;
        }
        // With bluetooth present, wifi wins if it is also present. Example: modules {bluetooth,
        // wifi} give wifi with ability 2; {bluetooth} alone gives bluetooth with ability 5.
        if (bluetoothModule != null) {
            if (wifiModule != null) {
                otaModuleBean.ability = 2;
                otaModuleBean.moduleName = "wifi";
                otaModuleBean.deviceModule = wifiModule;
            } else {
                otaModuleBean.ability = 5;
                otaModuleBean.moduleName = "bluetooth";
                otaModuleBean.deviceModule = bluetoothModule;
            }
        } else {
            // Without bluetooth the priority is wifi, gprs, subpieces, nbIot, zigbee, and the
            // first one present is chosen.
            if (wifiModule != null) {
                // Wifi gets ability 4 only when no mcu module exists. Example: {wifi} gives
                // ability 4, while {wifi, mcu} keeps ability 0 but still selects wifi.
                if (mcuModule == null) {
                    otaModuleBean.ability = 4;
                }
                otaModuleBean.moduleName = "wifi";
                otaModuleBean.deviceModule = wifiModule;
            } else if (gprsModule != null) {
                otaModuleBean.ability = 6;
                otaModuleBean.moduleName = "gprs";
                otaModuleBean.deviceModule = gprsModule;
            } else if (subpieces != null) {
                otaModuleBean.moduleName = "subpieces";
                otaModuleBean.deviceModule = subpieces;
            } else if (nbIotModule != null) {
                otaModuleBean.moduleName = "nbIot";
                otaModuleBean.deviceModule = nbIotModule;
            } else if (zigbeeModule != null) {
                otaModuleBean.moduleName = "zigbee";
                otaModuleBean.deviceModule = zigbeeModule;
            }
        }

        return otaModuleBean;
    }

    /**
     * Public lazy accessor for the product entry. A retry first needs the device entry to supply
     * the product id, so a missing device entry also keeps this returning null.
     */
    public ProductBean getProductBeanFromCacheObj() {
        if (productCacheObj == null) {
            IDeviceCache iDeviceCache = getDeviceCache();
            if (iDeviceCache != null) {
                String productId = getProductId();
                if (productId != null) {
                    productCacheObj = iDeviceCache.get(ProductBean.class, productId);
                }
            }
        }
        if (productCacheObj != null) {
            return productCacheObj.content;
        }
        return null;
    }

    /**
     * False when there is no device entry or it carries no OTA info.
     */
    public boolean isSupportAutoUpgrade() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null && deviceRespBean.getOtaInfo() != null) {
            return deviceRespBean.getOtaInfo().isSupportAuto();
        }
        return false;
    }

    /**
     * Returns the list held by the OTA info as it is, or null when the entry or OTA info is
     * missing.
     */
    public List<Integer> getOtaUpgradeModes() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null && deviceRespBean.getOtaInfo() != null) {
            return deviceRespBean.getOtaInfo().getOtaUpgradeModes();
        }
        return null;
    }

    public Map<String, Long> getDpsTime() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getDpsTime();
        }
        return null;
    }

    /**
     * Returns 0 with no device entry, the same as a stored value of 0.
     */
    public long getSharedTime() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getSharedTime();
        }
        return 0L;
    }

    /**
     * Reads the parent id from the entry's topology block; null when the entry or topology is
     * missing.
     */
    public String getParentDevId() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null && deviceRespBean.getDeviceTopo() != null) {
            return deviceRespBean.getDeviceTopo().getParentDevId();
        }
        return null;
    }

    /**
     * Returns exactly the same value as getParentDevId, read from the same topology field.
     */
    public String getParentId() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null && deviceRespBean.getDeviceTopo() != null) {
            return deviceRespBean.getDeviceTopo().getParentDevId();
        }
        return null;
    }

    public String getDevKey() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getDevKey();
        }
        return null;
    }

    public String getMac() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getMac();
        }
        return null;
    }

    /**
     * Device-level attribute from the entry, separate from the product attribute returned by
     * getAttribute.
     */
    public long getDevAttribute() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getDevAttribute();
        }
        return 0L;
    }

    public Map<String, Object> getSkills() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getSkills();
        }
        return null;
    }

    /**
     * Reads the id stored in the cached entry, not the deviceId field; null when no entry is
     * cached. hasWifi and the online checks compare the communication node against this value.
     */
    public String getDevId() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getDevId();
        }
        return null;
    }

    public String getName() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getName();
        }
        return null;
    }

    /**
     * Product-side getters like this one return null when either the product entry or the nested
     * schema or UI block is absent.
     */
    public String getSchema() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null && productBean.getSchemaInfo() != null) {
            return productBean.getSchemaInfo().getSchema();
        }
        return null;
    }

    public String getUi() {
        ProductBean productBean = getProductBeanFromCacheObj();

        if (productBean != null && productBean.getUiInfo() != null) {
            return productBean.getUiInfo().getUi();
        }
        return null;
    }

    /**
     * The version comes from whichever module getOtaModule selected, so a device with both wifi
     * and bluetooth modules reports the wifi version. Null when no module was selected.
     */
    public String getVerSw() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            OtaModuleBean otaModuleBean = getOtaModule(deviceRespBean);
            if (otaModuleBean != null) {
                DeviceRespBean.OTAMouldeMap otaModule = otaModuleBean.deviceModule;
                if (otaModule != null) {
                    return otaModule.getVerSw();
                }
            }
        }
        return null;
    }

    public String getIconUrl() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getIconUrl();
        }
        return null;
    }

    /**
     * Also used by the constructor and by getProductBeanFromCacheObj to key the product lookup.
     */
    public String getProductId() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getProductId();
        }
        return null;
    }

    public String getUiType() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null && productBean.getUiInfo() != null) {
            return productBean.getUiInfo().getType();
        }
        return null;
    }

    public String getAppRnVersion() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null && productBean.getUiInfo() != null) {
            return productBean.getUiInfo().getAppRnVersion();
        }
        return null;
    }

    public boolean getRnFind() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null && productBean.getUiInfo() != null) {
            return productBean.getUiInfo().getRnFind();
        }
        return false;
    }

    public boolean isSupportGroup() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            return productBean.isSupportGroup();
        }
        return false;
    }

    public String getUiPhase() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null && productBean.getUiInfo() != null) {
            return productBean.getUiInfo().getPhase();
        }
        return null;
    }

    public Map<String, Object> getUiConfig() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null && productBean.getUiInfo() != null) {
            return productBean.getUiInfo().getUiConfig();
        }
        return null;
    }

    public long getTime() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getActiveTime();
        }
        return 0L;
    }

    /**
     * Like getVerSw, this reads the module chosen by getOtaModule.
     */
    public String getBv() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            OtaModuleBean otaModuleBean = getOtaModule(deviceRespBean);
            if (otaModuleBean != null) {
                DeviceRespBean.OTAMouldeMap otaModule = otaModuleBean.deviceModule;
                if (otaModule != null) {
                    return otaModule.getBv();
                }
            }
        }
        return null;
    }

    /**
     * Like getVerSw, this reads the module chosen by getOtaModule.
     */
    public String getPv() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            OtaModuleBean otaModuleBean = getOtaModule(deviceRespBean);
            if (otaModuleBean != null) {
                DeviceRespBean.OTAMouldeMap otaModule = otaModuleBean.deviceModule;
                if (otaModule != null) {
                    return otaModule.getPv();
                }
            }
        }
        return null;
    }

    public Map<String, SchemaBean> getSchemaMap() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null && productBean.getSchemaInfo() != null) {
            return productBean.getSchemaInfo().getSchemaMap();
        }
        return null;
    }

    public Map<String, Object> getDps() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getDps();
        }
        return null;
    }

    public boolean getIsShare() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getIsShare();
        }
        return false;
    }

    public String getRuntimeEnv() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getRuntimeEnv();
        }
        return null;
    }

    /**
     * Encodes the virtual flag as one letter: "v" for virtual, "s" otherwise. Null without a
     * device entry.
     */
    public String getGwType() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.isVirtual() ? "v" : "s";
        }
        return null;
    }

    public String getLon() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getLon();
        }
        return null;
    }

    public String getLat() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getLat();
        }
        return null;
    }

    /**
     * Serializes the shortcut display messages to a JSON string with fastjson. Null when the
     * product entry, its shortcut block or the messages are missing.
     */
    public String getDisplayMessages() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            if (productBean.getShortcut() != null) {
                return productBean.getShortcut().getDisplayMsgs() != null ? JSONObject.toJSONString(productBean.getShortcut().getDisplayMsgs()) : null;
            }
        }
        return null;
    }

    /**
     * Same pattern as getDisplayMessages, for the display data points.
     */
    public String getDisplayDps() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            if (productBean.getShortcut() != null) {
                return productBean.getShortcut().getDisplayDps() != null ? JSONObject.toJSONString(productBean.getShortcut().getDisplayDps()) : null;
            }
        }
        return null;
    }

    /**
     * Same pattern as getDisplayMessages, for the quick-operation data points.
     */
    public String getQuickOpDps() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            if (productBean.getShortcut() != null) {
                return productBean.getShortcut().getQuickOpDps() != null ? JSONObject.toJSONString(productBean.getShortcut().getQuickOpDps()) : null;
            }
        }
        return null;
    }

    /**
     * Returns the tag chosen in getOtaModule, for example 2 for bluetooth plus wifi. It is 0 with
     * no entry, no OTA info, or when no branch set it.
     */
    public int getAbility() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            OtaModuleBean otaModuleBean = getOtaModule(deviceRespBean);
            if (otaModuleBean != null) {
                return otaModuleBean.ability;
            }
        }
        return 0;
    }

    /**
     * Virtual devices take both capabilities from the product. Real devices take the wifi side
     * from hasWifi, that is, whether the device is its own communication node. Example: a real
     * zigbee device whose communication node has a different id gets false from hasWifi, so it
     * counts as a sub-device here.
     */
    public boolean isZigBeeSubDev() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            if (isVirtual()) {
                return productBean.hasZigBee() && !productBean.hasWifi();
            } else {
                return productBean.hasZigBee() && !hasWifi();
            }

        }
        return false;
    }

    /**
     * Same rule as isZigBeeSubDev, applied to the infrared capability.
     */
    public boolean isInfraredSubDev() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            if (isVirtual()) {
                return productBean.hasInfrared() && !productBean.hasWifi();
            } else {
                return productBean.hasInfrared() && !hasWifi();
            }
        }
        return false;
    }

    /**
     * The wifi-side counterpart of isInfraredSubDev: infrared plus the device being its own node,
     * or plus product wifi when virtual.
     */
    public boolean isInfraredWifi() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            if (isVirtual()) {
                return productBean.hasInfrared() && productBean.hasWifi();
            } else {
                return productBean.hasInfrared() && hasWifi();
            }
        }
        return false;
    }

    /**
     * Same rule as isZigBeeSubDev, applied to the 433 capability.
     */
    public boolean is433SubDev() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            if (isVirtual()) {
                return productBean.has433() && !productBean.hasWifi();
            } else {
                return productBean.has433() && !hasWifi();
            }
        }
        return false;
    }

    /**
     * The wifi-side counterpart of is433SubDev, using the same virtual/real split.
     */
    public boolean is433Wifi() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            if (isVirtual()) {
                return productBean.has433() && productBean.hasWifi();
            } else {
                return productBean.has433() && hasWifi();
            }
        }
        return false;
    }

    /**
     * Product-level attribute; isLowPowerDevice tests bit 12 of this value.
     */
    public long getAttribute() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            return productBean.getAttribute();
        }
        return 0L;
    }

    public int getSwitchDp() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null && productBean.getShortcut() != null) {
            return productBean.getShortcut().getSwitchDp();
        }
        return 0;
    }

    public List<Integer> getFaultDps() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null && productBean.getShortcut() != null) {
            return productBean.getShortcut().getFaultDps();
        }
        return null;
    }

    public String getSchemaExt() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null && productBean.getSchemaInfo() != null) {
            return productBean.getSchemaInfo().getSchemaExt();
        }
        return null;
    }

    public long getI18nTime() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            return productBean.getI18nTime();
        }
        return 0L;
    }

    public String getUiName() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null && productBean.getUiInfo() != null) {
            return productBean.getUiInfo().getName();
        }
        return null;
    }

    public String getLocalKey() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getLocalKey();
        }
        return null;
    }

    public String getUuid() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getUuid();
        }
        return null;
    }

    /**
     * Looks up the LAN hardware record by the id stored in the entry. Null without a device entry,
     * without the hardware plugin, or when the plugin has no record.
     */
    public HgwBean getHgwBean() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            // The hardware plugin is guarded here in the same way as the LAN paths further down.
            ITuyaHardwarePlugin hardwarePlugin = PluginManager.service(ITuyaHardwarePlugin.class);
            if (hardwarePlugin != null) {
                return hardwarePlugin.getHardwareInstance().getDevId(deviceRespBean.getDevId());
            }
        }
        return null;
    }

    /**
     * False whenever getHgwBean yields null.
     */
    public boolean isEncrypt() {
        HgwBean hgwBean = getHgwBean();
        if (hgwBean != null) {
            return hgwBean.isEncrypt();
        }
        return false;
    }


    public Map<String, Object> getPanelConfig() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            return productBean.getPanelConfig();
        }
        return null;
    }

    public String getCategory() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getCategory();
        }
        return null;
    }

    public String getTimezoneId() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getTimezoneId();
        }
        return null;
    }

    public String getCadv() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getGatewayVerCAD();
        }
        return null;
    }

    /**
     * For real devices this uses this class's hasZigBee, which reads the same product flag,
     * together with the communication-node check in hasWifi.
     */
    public boolean isZigBeeWifi() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            return isVirtual() ? productBean.hasZigBee() && productBean.hasWifi() : hasZigBee() && hasWifi();
        }
        return false;
    }

    public boolean hasZigBee() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            return productBean.hasZigBee();
        }
        return false;
    }

    /**
     * Computes the same expression as isBlueMeshWifi.
     */
    public boolean isBleMeshWifi() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            return productBean.hasBleMesh() && productBean.hasWifi();
        }
        return false;
    }

    public boolean isBluetooth() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            return productBean.hasBluetooth();
        }
        return false;
    }

    /**
     * Reads the product's isBluetooth, a separate flag from the hasBluetooth read by isBluetooth
     * here. getIsLocalOnline checks isBluetooth first and then this one to decide whether BLE
     * status alone settles the answer.
     */
    public boolean isSingleBle() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            return productBean.isBluetooth();
        }
        return false;
    }

    /**
     * True for either mesh kind; the online checks use this combined test.
     */
    public boolean isBleMesh() {
        return isBlueMesh() || isSigMesh();
    }

    public boolean isBlueMesh() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            return productBean.hasBlueMesh();
        }
        return false;
    }


    public boolean isSigMesh() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            return productBean.hasSigMesh();
        }
        return false;
    }

    public boolean isSigMeshWifi() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            return isVirtual() ? productBean.hasSigMesh() && productBean.hasWifi() : productBean.hasSigMesh() && hasWifi();
        }
        return false;
    }

    /**
     * Tests bit 0 of the protocol attribute. Example: attribute 5 (binary 101) gives true here,
     * false in hasConfigZigbee and true in hasConfigSubPieces. Unlike getProtocolAttribute, these
     * three checks do not require a communication block.
     */
    public boolean hasConfigSigMesh() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return (deviceRespBean.getProtocolAttribute() & 0x01L) > 0L;
        }
        return false;
    }

    /**
     * Tests bit 1 (mask 2) of the protocol attribute.
     */
    public boolean hasConfigZigbee() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return (deviceRespBean.getProtocolAttribute() & 0x02L) > 0L;
        }
        return false;
    }

    /**
     * Tests bit 2 (mask 4) of the protocol attribute.
     */
    public boolean hasConfigSubPieces() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return (deviceRespBean.getProtocolAttribute() & 0x04L) > 0L;
        }
        return false;
    }

    public boolean isBlueMeshWifi() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            return productBean.hasBlueMesh() && productBean.hasWifi();
        }
        return false;
    }

    /**
     * Product-level wifi flag only, unlike hasWifi, which checks the communication node.
     */
    @Deprecated
    public boolean isWifiDevice() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            return productBean.isWifi();
        }
        return false;
    }

    public String getMeshId() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getMeshId();
        }
        return null;
    }

    public String getNodeId() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getNodeId();
        }
        return null;
    }

    public int getDisplayOrder() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getDisplayOrder();
        }
        return 0;
    }

    public int getHomeDisplayOrder() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getHomeDisplayOrder();
        }
        return 0;
    }

    public long getDpMaxTime() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getDpMaxTime();
        }
        return 0L;
    }

    public long getErrorCode() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getErrorCode();
        }
        return 0L;
    }

    /**
     * False without a device entry, which sends the capability checks above down their real-device
     * branch.
     */
    public boolean isVirtual() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.isVirtual();
        }
        return false;
    }

    public Map<String, String> getDpName() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getDpName();
        }
        return null;
    }

    /**
     * Builds a one-element list describing the module chosen by getOtaModule. When no module was
     * selected, module is null and upgradeStatus stays 0. Returns null only without a device entry
     * or OTA info.
     */
    public List<DevUpgradeStatus> getDevUpgradeStatus() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            OtaModuleBean otaModuleBean = getOtaModule(deviceRespBean);
            if (otaModuleBean != null) {
                List<DevUpgradeStatus> statusList = new ArrayList<>();
                DevUpgradeStatus status = new DevUpgradeStatus();
                status.module = otaModuleBean.moduleName;
                if (otaModuleBean.deviceModule != null) {
                    status.upgradeStatus = otaModuleBean.deviceModule.getUpgradeStatus();
                }
                statusList.add(status);
                return statusList;
            }
        }
        return null;
    }


    public String getDeviceCategory() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            return productBean.getCategory();
        }
        return null;
    }

    public String getCategoryCode() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (productBean != null) {
            return productBean.getCategoryCode();
        }
        return null;
    }

    /**
     * Reads data point codes from the device-list cache manager, not from the cached entry, keyed
     * by the stored id. Null if the entry, the plugin or the manager is missing.
     */
    public Map<String, Object> getDpCodes() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            ITuyaDevicePlugin iDevicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
            if (iDevicePlugin != null) {
                ITuyaDevListCacheManager devListCacheManager = iDevicePlugin.getDevListCacheManager();
                if (devListCacheManager != null) {
                    return devListCacheManager.getDpCodes(deviceRespBean.getDevId());
                }
            }
        }
        return null;
    }

    public String getIp() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.getIp();
        }
        return null;
    }

    /**
     * Id of the node the device communicates through. Comparing it with getDevId decides whether
     * the device is its own node or depends on another one.
     */
    public String getCommunicationId() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null && deviceRespBean.getCommunication() != null) {
            return deviceRespBean.getCommunication().getCommunicationNode();
        }
        return null;
    }

    /**
     * Compares each mode's integer type with the enum constant's ordinal, so the declaration order
     * of CommunicationEnum must match the type numbers in the cached data; reordering its
     * constants changes every result. Returns true on the first match, and false with no entry, no
     * communication block or no matching mode.
     */
    private boolean isHasTypedCommunication(CommunicationEnum communicationEnum) {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null && deviceRespBean.getCommunication() != null) {
            List<DeviceRespBean.CommunicationModuleT> modes = deviceRespBean.getCommunication().getCommunicationModes();
            for (DeviceRespBean.CommunicationModuleT communicationModuleT : modes) {
                if (communicationModuleT.getType() == communicationEnum.ordinal()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isHasMqttCommunication() {
        return isHasTypedCommunication(CommunicationEnum.MQTT);
    }

    public boolean isHasLanCommunication() {
        return isHasTypedCommunication(CommunicationEnum.LAN);
    }

    public boolean isHasBleCommunication() {
        return isHasTypedCommunication(CommunicationEnum.BLE);
    }

    public boolean isHasSigmeshCommunication() {
        return isHasTypedCommunication(CommunicationEnum.SIGMESH);
    }

    public boolean isHasHttpCommunication() {
        return isHasTypedCommunication(CommunicationEnum.HTTP);
    }

    public boolean getHasTuyaMeshCommunication() {
        return isHasTypedCommunication(CommunicationEnum.TUYA_MESH);
    }

    /**
     * Returns 0 when the communication block is absent, even if the entry itself holds an
     * attribute value.
     */
    public long getProtocolAttribute() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null && deviceRespBean.getCommunication() != null) {
            return deviceRespBean.getProtocolAttribute();
        }
        return 0L;
    }

    /**
     * Same communication-block condition as getProtocolAttribute.
     */
    public long getBaseAttribute() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null && deviceRespBean.getCommunication() != null) {
            return deviceRespBean.getBaseAttribute();
        }
        return 0L;
    }

    /**
     * Blue-mesh devices without wifi ask the mesh plugin for cloud status; every other device uses
     * the cloud flag cached in its entry.
     */
    public boolean isCloudOnline() {
        if (isBlueMesh() && !isBleMeshWifi()) {
            return isTuyaMeshCloudOnline();
        } else {
            return isOnline();
        }
    }

    /**
     * Checks run in order, and the first that holds decides. Virtual devices are always online.
     * Then any local link counts, then the low-power rule, then reachability through another node,
     * and finally cloud state.
     */
    public Boolean getIsOnline() {
        if (isVirtual()) {
            return true;
        }
        if ((getIsLocalOnline())) {
            return true;
        }
        // Low-power single-BLE or mesh devices count as online regardless of any status. Example:
        // product attribute 4096 (bit 12 set) with isSingleBle true returns true here.
        if ((isSingleBle() || isBleMesh()) && isLowPowerDevice()) {
            return true;
        }
        // The device talks through a different node. Mesh devices defer to the mesh cloud status.
        // Others need both their own cloud flag and the node itself being online, checked on a
        // fresh instance that repeats this logic. The recursion ends once a node passes an earlier
        // check or is its own communication node.
        if (!TextUtils.equals(getCommunicationId(), getDevId())) {
            if (isBleMesh()) {
                return isTuyaMeshCloudOnline();
            } else {
                return new DeviceCacheBean(getCommunicationId()).getIsOnline() && isOnline();
            }
        }
        return isCloudOnline();
    }

    /**
     * Answers for one transport only. MQTT uses cloud state, and LAN requires an active hardware
     * record. BLE and both mesh kinds need the matching capability and then report local status.
     * HTTP is always true. Any constant not listed returns false, and a null argument makes the
     * switch throw NullPointerException.
     */
    public boolean getCommunicationOnline(CommunicationEnum communicationEnum) {
        switch (communicationEnum) {
            case MQTT:
                return isCloudOnline();
            case LAN:
                ITuyaHardwarePlugin hardwarePlugin = PluginManager.service(ITuyaHardwarePlugin.class);
                HgwBean hgwBean = null;
                if (hardwarePlugin != null) {
                    hgwBean = hardwarePlugin.getHardwareInstance().getDevId(getDevId());
                }
                return hgwBean != null && ActiveEnum.ACTIVED.getType() == hgwBean.getActive();
            case BLE:
                if (isBluetooth()) {
                    return isSingleBleLocalOnline();
                } else {
                    return false;
                }
            case TUYA_MESH:
            case SIGMESH:
                // Mesh status is queried only when a mesh id is present, since
                // isAllMeshLocalOnline looks it up by that id.
                if (isBleMesh() && !TextUtils.isEmpty(getMeshId())) {
                    return isAllMeshLocalOnline();
                } else {
                    return false;
                }
            case HTTP:
                return true;
        }
        return false;
    }

    /**
     * Mesh devices, except sig mesh with wifi, return the mesh plugin's local status directly.
     * Single-BLE products return the BLE status. Other bluetooth products return true only if BLE
     * is up; otherwise they fall through to the node and LAN checks below.
     */
    public boolean getIsLocalOnline() {
        if (isBleMesh() && !isSigMeshWifi()) {
            return isAllMeshLocalOnline();
        } else if (isBluetooth()) {
            if (isSingleBle()) {
                return isSingleBleLocalOnline();
            } else {
                if (isSingleBleLocalOnline()) {
                    return true;
                }
            }
        }

        // Through another node, the device is local only if it is cloud-online and the node itself
        // is locally online, checked recursively on a fresh instance. As its own node, local means
        // the hardware plugin has a record marked active for it.
        if (!TextUtils.equals(getCommunicationId(), getDevId())) {
            return isOnline() && new DeviceCacheBean(getCommunicationId()).getIsLocalOnline();
        } else {
            ITuyaHardwarePlugin hardwarePlugin = PluginManager.service(ITuyaHardwarePlugin.class);
            HgwBean hgwBean = null;
            if (hardwarePlugin != null) {
                hgwBean = hardwarePlugin.getHardwareInstance().getDevId(getDevId());
            }
            return hgwBean != null && ActiveEnum.ACTIVED.getType() == hgwBean.getActive();
        }
    }

    /**
     * Queries local status by mesh id and node id; false when the mesh plugin is not registered.
     */
    private boolean isAllMeshLocalOnline() {
        ITuyaBlueMeshPlugin tuyaBlueMeshPlugin = PluginManager.service(ITuyaBlueMeshPlugin.class);
        return tuyaBlueMeshPlugin != null && tuyaBlueMeshPlugin.getMeshStatusInstance().getMeshDeviceLocalStatus(getMeshId(), getNodeId());
    }

    /**
     * Keyed by the id stored in the cached entry; false when the BLE plugin is not registered.
     */
    private boolean isSingleBleLocalOnline() {
        ITuyaBlePlugin iTuyaBlePlugin = PluginManager.service(ITuyaBlePlugin.class);
        return iTuyaBlePlugin != null && iTuyaBlePlugin.getTuyaBleManager().isBleLocalOnline(getDevId());
    }

    /**
     * Keyed by mesh id and the cached device id; false when the mesh plugin is not registered.
     */
    public boolean isTuyaMeshCloudOnline() {
        ITuyaBlueMeshPlugin tuyaBlueMeshPlugin = PluginManager.service(ITuyaBlueMeshPlugin.class);
        return tuyaBlueMeshPlugin != null && tuyaBlueMeshPlugin.getMeshStatusInstance().getMeshDeviceCloudStatus(getMeshId(), getDevId());
    }

    /**
     * Tests bit 12 of the product attribute (mask 4096). Example: attribute 4097 gives true, 4095
     * gives false. Without a product entry the answer is false.
     */
    private boolean isLowPowerDevice() {
        ProductBean productBean = getProductBeanFromCacheObj();
        if (null != productBean) {
            return (productBean.getAttribute() & 1<<12) != 0;
        } else {
            return false;
        }
    }

    /**
     * Cloud flag stored in the device entry, used by isCloudOnline and by both routed checks.
     */
    private boolean isOnline() {
        DeviceRespBean deviceRespBean = getDeviceRespBeanFromCacheObj();
        if (deviceRespBean != null) {
            return deviceRespBean.isCloudOnline();
        }
        return false;
    }

    /**
     * One entry of getDevUpgradeStatus: the module name plus the selected module's upgrade status,
     * which stays 0 if no module was selected.
     */
    public static class DevUpgradeStatus {
        public String module;
        public int upgradeStatus;
    }

    /**
     * Result of getOtaModule: the chosen module, its map key, and the tag that getAbility returns.
     * ability is 0 unless a branch sets it.
     */
    public static class OtaModuleBean {
        public DeviceRespBean.OTAMouldeMap deviceModule;
        public String moduleName;
        public int ability;
    }
}
