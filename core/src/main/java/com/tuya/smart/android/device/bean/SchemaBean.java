package com.tuya.smart.android.device.bean;

import com.alibaba.fastjson.JSON;

/**
 * One data point (dp) of a product schema, as the cloud describes it.
 */
public class SchemaBean {
    public String id;
    public String code;
    public String name;
    public String mode;
    public String type;
    public String schemaType;
    public String property;
    public String iconname;
    public Boolean passive;

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getMode() {
        return mode;
    }

    public String getType() {
        return type;
    }

    /**
     * The dp's value type ("bool", "enum", "value", ...): the cloud's schema gives it as the "type"
     * of the dp's property.
     */
    public String getSchemaType() {
        if (schemaType == null && property != null && property.startsWith("{")) {
            schemaType = JSON.parseObject(property).getString("type");
        }
        return schemaType;
    }

    public String getProperty() {
        return property;
    }

    public String getIconname() {
        return iconname;
    }

    public Boolean getPassive() {
        return passive;
    }
}
