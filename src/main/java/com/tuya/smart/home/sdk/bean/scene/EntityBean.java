package com.tuya.smart.home.sdk.bean.scene;

import java.io.Serializable;

/**
 * A device or group in an area that scenes can act on.
 */
public class EntityBean implements Serializable {
}
