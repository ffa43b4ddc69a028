/*
 * Bean holding the list of string values of an enum-typed range, with TYPE_ENUM naming that type.
 */
package com.tuya.sdk.lighting_sdk;

import java.util.List;

public class EnumRange {
    public final static String TYPE_ENUM = "enum";
    public List<String> values;

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }
}
