package com.tuya.smart.home.sdk.bean.scene;

import java.io.Serializable;

/**
 * A page of scene runs.
 */
public class SceneLogResBean implements Serializable {
}
