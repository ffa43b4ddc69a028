package com.tuya.smart.home.sdk.bean.scene;

import java.io.Serializable;

/**
 * An action that a device or group offers to scenes.
 */
public class ActRespBean implements Serializable {
}
