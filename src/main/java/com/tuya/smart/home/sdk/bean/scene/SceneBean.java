/*
 * A serializable holder of a string id, a name and an enabled flag, with a plain getter for each
 * field and isEnabled as the boolean getter.
 */
package com.tuya.smart.home.sdk.bean.scene;

import java.io.Serializable;

/**
 * A scene (linkage rule) as the cloud keeps it.
 */
public class SceneBean implements Serializable {

    public String id;
    public String name;
    /**
     * Defaults to false until it is set.
     */
    public boolean enabled;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
