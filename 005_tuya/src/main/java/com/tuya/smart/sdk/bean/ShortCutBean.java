package com.tuya.smart.sdk.bean;

public class ShortCutBean {
}
