/*
 * Model contract for removing mesh devices, one by meshId or several by an id array.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.mvp.model.IModel;

public interface BlueMeshModel extends IModel {


    void removeDevice(String meshId);

    void removeDevices(String[] ids);
}
