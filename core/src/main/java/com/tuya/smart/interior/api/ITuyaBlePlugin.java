/*
 * Bundles four no-argument accessors for the Bluetooth LE side: a manager, an operator, a
 * controller and a beacon manager.
 */
package com.tuya.smart.interior.api;

import com.tuya.smart.android.ble.ITuyaBeaconManager;
import com.tuya.smart.android.ble.ITuyaBleController;
import com.tuya.smart.android.ble.ITuyaBleManager;
import com.tuya.smart.android.ble.ITuyaBleOperator;

public interface ITuyaBlePlugin {
    ITuyaBleManager getTuyaBleManager();

    ITuyaBleOperator getTuyaBleOperator();

    ITuyaBleController getTuyaBleController();

    ITuyaBeaconManager getTuyaBeaconManager();
}
