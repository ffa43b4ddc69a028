package com.tuya.smart.interior.hardware;

/**
 * Wired-gateway pairing, handed out by the hardware plugin.
 */
public interface ITuyaWiredConfig {
}
