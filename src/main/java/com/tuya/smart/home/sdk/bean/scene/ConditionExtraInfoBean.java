package com.tuya.smart.home.sdk.bean.scene;

import java.io.Serializable;
import java.util.Map;

/**
 * Extra info of a geofence condition: the center (latitude, longitude) and the radius.
 */
public class ConditionExtraInfoBean implements Serializable {

    /**
     * Read latitude and longitude from center as boxed Doubles. A missing key gives null.
     */
    public Map<String, Double> center;
    public float radius;

    public Map<String, Double> getCenter() {
        return center;
    }

    public void setCenter(Map<String, Double> center) {
        this.center = center;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }
}
