/*
 * Describes a product through public fields and getters, and decodes two packed forms. The
 * capability int is a bit set with one bit per link, and the has methods test it through one
 * shared mask helper. The nested schema holder parses its JSON array lazily into two ordered maps,
 * one by dp id and one by dp code. Replacing the schema text drops both maps, so the next read
 * rebuilds them.
 */
package com.tuya.smart.sdk.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.tuya.smart.android.device.bean.SchemaBean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A product as the cloud describes it: capability bits, attribute bits, panel (uiInfo),
 * schema and shortcut dps.
 */
public class ProductBean {
    public String id;
    public String category;
    public String categoryCode;
    public int capability;
    public long attribute;
    public long i18nTime;
    public boolean supportGroup;
    public Map<String, Object> panelConfig;
    public UiInfo uiInfo;
    public SchemaInfo schemaInfo;
    public ShortCutBean shortcut;
    public boolean standard;
    public String standardSchema;

    public String getId() {
        return id;
    }

    public String getCategory() {
        return category;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public int getCapability() {
        return capability;
    }

    public long getAttribute() {
        return attribute;
    }

    public long getI18nTime() {
        return i18nTime;
    }

    public boolean isSupportGroup() {
        return supportGroup;
    }

    public Map<String, Object> getPanelConfig() {
        return panelConfig;
    }

    public UiInfo getUiInfo() {
        return uiInfo;
    }

    public SchemaInfo getSchemaInfo() {
        return schemaInfo;
    }

    public void setSchemaInfo(SchemaInfo schemaInfo) {
        this.schemaInfo = schemaInfo;
    }

    public void setStandard(boolean standard) {
        this.standard = standard;
    }

    public void setStandardSchema(String standardSchema) {
        this.standardSchema = standardSchema;
    }

    public ShortCutBean getShortcut() {
        return shortcut;
    }

    public void setShortcut(ShortCutBean shortcut) {
        this.shortcut = shortcut;
    }

    /** Bits of capability, one a link that the product has. */
    public static final int WIFI = 0;
    public static final int BLUETOOTH = 10;
    public static final int BLUE_MESH = 11;
    public static final int ZIGBEE = 12;
    public static final int INFRARED = 13;
    public static final int RF_433 = 14;
    public static final int SIG_MESH = 15;
    public static final int BEACON = 16;

    /**
     * Shifts 1 left by the bit index and masks capability. For example, 0x801 (bits 0 and 11)
     * makes WIFI and BLUE_MESH true and ZIGBEE false.
     */
    private boolean hasCapability(int bit) {
        return (capability & (1 << bit)) != 0;
    }

    public boolean hasWifi() {
        return hasCapability(WIFI);
    }

    public boolean hasBluetooth() {
        return hasCapability(BLUETOOTH);
    }

    public boolean hasBlueMesh() {
        return hasCapability(BLUE_MESH);
    }

    public boolean hasSigMesh() {
        return hasCapability(SIG_MESH);
    }

    /**
     * True for either mesh kind, that is, when bit 11 or bit 15 is set.
     */
    public boolean hasBleMesh() {
        return hasBlueMesh() || hasSigMesh();
    }

    public boolean hasZigBee() {
        return hasCapability(ZIGBEE);
    }

    public boolean hasInfrared() {
        return hasCapability(INFRARED);
    }

    public boolean has433() {
        return hasCapability(RF_433);
    }

    /**
     * Same test as hasWifi, so a product with Wi-Fi plus other links also counts.
     */
    public boolean isWifi() {
        return hasWifi();
    }

    /**
     * A Bluetooth product with no other link.
     */
    public boolean isBluetooth() {
        // This is exact equality, not a bit test: only capability 1024 passes. So 1025 (Bluetooth
        // plus the Wi-Fi bit) gives false here, while hasBluetooth gives true.
        return capability == 1 << BLUETOOTH;
    }

    /**
     * The product's schema as the cloud sends it: a JSON array of dps, read into maps by dp id
     * and by dp code on first use.
     */
    public static class SchemaInfo {
        public String schema;
        public String schemaExt;
        private Map<String, SchemaBean> schemaMap;
        private Map<String, SchemaBean> dpCodeSchemaMap;

        public String getSchema() {
            return schema;
        }

        public void setSchema(String schema) {
            this.schema = schema;
            // Clearing both caches keeps the maps in step with the new text; otherwise the old
            // parsed maps would still be returned.
            schemaMap = null;
            dpCodeSchemaMap = null;
        }

        public String getSchemaExt() {
            return schemaExt;
        }

        @JSONField(serialize = false)
        public Map<String, SchemaBean> getSchemaMap() {
            // Both maps are built together and assigned only after parsing finishes, so a parse
            // exception leaves the cache null and the next call tries again.
            if (schemaMap == null) {
                Map<String, SchemaBean> byId = new LinkedHashMap<>();
                Map<String, SchemaBean> byCode = new LinkedHashMap<>();
                // A null or empty schema yields two empty maps, not null.
                if (!TextUtils.isEmpty(schema)) {
                    for (SchemaBean bean : JSON.parseArray(schema, SchemaBean.class)) {
                        byId.put(bean.getId(), bean);
                        // A duplicate id or code keeps the last bean but the first insertion
                        // position, as LinkedHashMap does on a re-put.
                        byCode.put(bean.getCode(), bean);
                    }
                }
                schemaMap = byId;
                dpCodeSchemaMap = byCode;
            }
            return schemaMap;
        }

        @JSONField(serialize = false)
        public Map<String, SchemaBean> getDpCodeSchemaMap() {
            // Runs the lazy build first, because dpCodeSchemaMap is filled only as a side effect
            // of getSchemaMap.
            getSchemaMap();
            return dpCodeSchemaMap;
        }
    }
}
