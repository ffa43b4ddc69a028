package com.tuya.smart.home.sdk.bean.scene;

import java.io.Serializable;

/**
 * A page of scene executors.
 */
public class SceneEntityBean implements Serializable {
}
