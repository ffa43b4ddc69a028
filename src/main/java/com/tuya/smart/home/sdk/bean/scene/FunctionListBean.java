package com.tuya.smart.home.sdk.bean.scene;

import java.io.Serializable;

/**
 * A function (data point) that scene actions can set.
 */
public class FunctionListBean implements Serializable {
}
