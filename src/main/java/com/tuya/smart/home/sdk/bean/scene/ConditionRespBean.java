package com.tuya.smart.home.sdk.bean.scene;

import java.io.Serializable;

/**
 * A condition offered to scenes.
 */
public class ConditionRespBean implements Serializable {
}
