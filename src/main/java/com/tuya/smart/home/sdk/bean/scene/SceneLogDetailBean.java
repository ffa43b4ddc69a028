package com.tuya.smart.home.sdk.bean.scene;

import java.io.Serializable;

/**
 * A step of a scene run.
 */
public class SceneLogDetailBean implements Serializable {
}
