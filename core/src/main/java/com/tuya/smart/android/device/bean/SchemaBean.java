package com.tuya.smart.android.device.bean;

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

    public String getSchemaType() {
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
