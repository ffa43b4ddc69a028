package com.tuya.smart.home.sdk.bean.scene;

import java.io.Serializable;

/**
 * A city for weather conditions.
 */
public class PlaceFacadeBean implements Serializable {
}
