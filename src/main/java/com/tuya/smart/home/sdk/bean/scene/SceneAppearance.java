package com.tuya.smart.home.sdk.bean.scene;

import java.io.Serializable;

/**
 * Cover pictures and colours of scenes.
 */
public class SceneAppearance implements Serializable {
}
