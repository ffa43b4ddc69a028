package com.tuya.smart.interior.device;

public interface ITuyaHardwareOnlineStatusListener {
}
