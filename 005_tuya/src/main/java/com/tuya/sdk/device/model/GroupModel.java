package com.tuya.sdk.device.model;

public class GroupModel {
}
