/*
 * Holds a project's configuration: a list of AreaConfig under spaceAttributes and string-keyed
 * ValidationConfig entries under validationConditions.
 */
package com.tuya.smart.lighting.sdk.bean;

import java.util.HashMap;
import java.util.List;

public class ProjectConfigRespBean {
    public List<AreaConfig> spaceAttributes;
    /**
     * Declared as HashMap, not Map, so the setter accepts only a HashMap or a subclass.
     */
    public HashMap<String, ValidationConfig> validationConditions;

    public List<AreaConfig> getSpaceAttributes() {
        return spaceAttributes;
    }

    public void setSpaceAttributes(List<AreaConfig> spaceAttributes) {
        this.spaceAttributes = spaceAttributes;
    }

    public HashMap<String, ValidationConfig> getValidationConditions() {
        return validationConditions;
    }

    public void setValidationConditions(HashMap<String, ValidationConfig> validationConditions) {
        this.validationConditions = validationConditions;
    }
}
