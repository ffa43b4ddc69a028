package com.tuya.sdk.bluetooth;

/**
 * Mutable box so a callback can replace the device info in place.
 */
public class ValueHolder {

    public SigMeshDeviceInfo value;

    public ValueHolder(SigMeshDeviceInfo info){
        this.value = info;
    }

    public SigMeshDeviceInfo getValue() {
        return value;
    }

    public void setValue(SigMeshDeviceInfo value) {
        this.value = value;
    }
}
