package com.tuya.sdk.device.event;

public class HgwUpdateEventModel {
}
