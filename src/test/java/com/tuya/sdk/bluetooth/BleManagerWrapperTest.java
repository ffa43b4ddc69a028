package com.tuya.sdk.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IResultCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * B1's error paths: the BLE manager (BleManagerWrapper over TuyaBleManager and its connector
 * manager) with no device connected.
 */
@RunWith(RobolectricTestRunner.class)
public class BleManagerWrapperTest {
    private final BleManagerWrapper manager = new BleManagerWrapper();

    @Before
    public void setUp() {
        TuyaSdk.init(RuntimeEnvironment.getApplication(), "key", "secret", "android", "5.0", null);
    }

    /** B1: dps for a device the homes don't hold are refused. */
    @Test
    public void publishToUnknownDeviceFails() {
        List<String> errors = new ArrayList<>();
        manager.publishDps("no-such-device", "{\"1\":true}", new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                errors.add(code + ":" + error);
            }

            @Override
            public void onSuccess() {
                errors.add("success");
            }
        });
        assertEquals("[error:not found device]", errors.toString());
    }

    /** B1: a device with no link is not locally online and has no data channel. */
    @Test
    public void unconnectedDeviceIsOfflineAndHasNoChannel() {
        assertFalse(manager.isBleLocalOnline("dev1"));

        List<String> failures = new ArrayList<>();
        manager.postDataChannel("dev1", "start", new DataChannelListener() {
            @Override
            public void onSuccess(String data) {
                failures.add("success");
            }

            @Override
            public void onFail(int code, String msg) {
                failures.add(code + ":" + msg);
            }
        });
        assertEquals("[256:ERROR_DC_INIT]", failures.toString());
    }
}
