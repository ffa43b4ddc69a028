/*
 * Serializable pair of strings for one feedback type, its code and its name, with plain getters
 * and setters.
 */
package com.tuya.smart.sdk.bean.feedback;

import java.io.Serializable;

/**
 * A feedback type to choose from.
 */
public class FeedbackTypeRespBean implements Serializable {

    public String type;
    public String name;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
