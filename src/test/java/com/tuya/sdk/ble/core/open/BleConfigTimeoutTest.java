/*
 * Seeds the scan cache with an unbound P2 BLE device, starts a configuration for its uuid through
 * BleManagerWrapper, then advances Robolectric's main-looper clock in two steps around the minute
 * and checks the listener's output after each step.
 */
package com.tuya.sdk.ble.core.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.manager.DeviceScanCache;
import com.tuya.sdk.ble.core.manager.DeviceType;
import com.tuya.sdk.bluetooth.BleManagerWrapper;
import com.tuya.smart.android.ble.api.ITuyaBleConfigListener;
import com.tuya.smart.sdk.TuyaSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * B1/B3 error path: a scanned BLE device that never answers the link is reported as a failed
 * configuration once the controller's minute runs out, and nothing is reported before that.
 */
@RunWith(RobolectricTestRunner.class)
public class BleConfigTimeoutTest {

    @Test
    public void silentDeviceFailsTheConfigInTime() {
        TuyaSdk.init(RuntimeEnvironment.getApplication(), "key", "secret", "android", "5.0", null);
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BLEScanDevBean scanned = new BLEScanDevBean("ble", "DC:23:4D:00:00:09", -50, new byte[0]);
        scanned.devUuId = "uuid-silent";
        scanned.productId = "pid";
        scanned.deviceType = DeviceType.SINGLE_BLE_P2;
        // The bean goes into the shared unbind list so the configuration can find it: its devUuId
        // matches the uuid given to startBleConfig below.
        DeviceScanCache.INSTANCE.mUnbindDeviceList.add(scanned);

        // Each callback is recorded as text, so the final string comparison also catches a second
        // failure or a stray success.
        final List<String> results = new ArrayList<>();
        Map<String, Object> options = new HashMap<>();
        new BleManagerWrapper().startBleConfig(1L, "uuid-silent", options, new ITuyaBleConfigListener() {
            @Override
            public void onSuccess(com.tuya.smart.sdk.bean.DeviceBean deviceBean) {
                results.add("success");
            }

            @Override
            public void onFail(String code, String msg, Object handle) {
                results.add(code + ":" + msg);
            }
        });
        // idleFor moves the main looper's virtual clock forward and runs every task due by then;
        // 55 s is still short of the minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
        assertTrue("nothing before the minute is up: " + results, results.isEmpty());
        // 55 + 10 = 65 s is past the minute, so the time-out task has run and exactly one failure
        // with code 106 is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("[106:CONFIG_TIME_OUT]", results.toString());
        // The list belongs to a singleton, so the seeded device is taken out again.
        DeviceScanCache.INSTANCE.mUnbindDeviceList.remove(scanned);
    }
}
