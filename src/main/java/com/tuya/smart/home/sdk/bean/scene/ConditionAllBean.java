package com.tuya.smart.home.sdk.bean.scene;

import java.io.Serializable;

/**
 * All the conditions a home offers to scenes.
 */
public class ConditionAllBean implements Serializable {
}
