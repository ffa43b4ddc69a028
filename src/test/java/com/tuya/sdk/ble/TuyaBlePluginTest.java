package com.tuya.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.tuya.sdk.bluetooth.BeaconManager;
import com.tuya.smart.android.ble.ITuyaBeaconManager;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IResultCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** B4: the beacon manager that the BLE plugin hands out. */
@RunWith(RobolectricTestRunner.class)
public class TuyaBlePluginTest {
    private final List<String> results = new ArrayList<>();
    private final IResultCallback callback = new IResultCallback() {
        @Override
        public void onError(String code, String error) {
            results.add(code + ":" + error);
        }

        @Override
        public void onSuccess() {
            results.add("success");
        }
    };

    @Before
    public void setUp() {
        TuyaSdk.init(RuntimeEnvironment.getApplication(), "key", "secret", "android", "5.0", null);
    }

    /** B4: dps for a beacon the homes don't hold, and for a group they don't hold, are refused. */
    @Test
    public void b4BeaconPublishToUnknownDeviceOrGroupFails() {
        ITuyaBeaconManager beacons = new TuyaBlePlugin().getTuyaBeaconManager();
        assertSame(BeaconManager.getInstance(), beacons);
        beacons.publishDps("no-such-beacon", "{\"1\":true}", callback);
        beacons.publishGroupDps(404L, "{\"1\":true}", callback);
        assertEquals("[error:DeviceBean not found, error:GroupBean not found]", results.toString());
    }
}
