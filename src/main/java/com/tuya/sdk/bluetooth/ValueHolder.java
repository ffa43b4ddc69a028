/*
 * Mutable box around one MeshMessage; the constructor seeds it and setValue replaces it, so every
 * holder of the same reference sees the change.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.transport.MeshMessage;

public class ValueHolder {

    public MeshMessage value;

    public ValueHolder(MeshMessage info){
        this.value = info;
    }

    public MeshMessage getValue() {
        return value;
    }

    public void setValue(MeshMessage value) {
        this.value = value;
    }
}
