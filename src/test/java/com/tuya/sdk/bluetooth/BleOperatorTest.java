/*
 * Drives the operator that the BLE plugin hands out against Robolectric's Bluetooth shadows; each
 * test builds a fresh operator after setUp has started the SDK and switched the shadow adapter on.
 * A scan is checked by taking the callback the operator registered with the shadow LE scanner,
 * feeding it a scan result by hand, and idling the main looper so the result reaches the test's
 * list. The other tests toggle the adapter, read an RSSI with no link, and scan with the adapter
 * off.
 */
package com.tuya.sdk.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import com.tuya.sdk.ble.TuyaBlePlugin;
import com.tuya.smart.android.ble.ITuyaBleOperator;
import com.tuya.smart.android.ble.api.ScanDeviceBean;
import com.tuya.smart.android.ble.api.ScanType;
import com.tuya.smart.sdk.TuyaSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * B2: the BLE operator (as the BLE plugin hands it out): its LE scan on Robolectric's Bluetooth shadows, and the adapter's on/off state.
 */
@RunWith(RobolectricTestRunner.class)
public class BleOperatorTest {
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        TuyaSdk.init(RuntimeEnvironment.getApplication(), "key", "secret", "android", "5.0", null);
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Every test starts with Bluetooth on: bluetoothOnOff expects isBluetoothOpened to be true
        // at first, and noScanWhileBluetoothIsOff switches it off itself.
        adapter.enable();
    }

    /** B2: a scan started, a device seen, the scan stopped. */
    @Test
    public void scanStartedAndStopped() {
        ITuyaBleOperator operator = new TuyaBlePlugin().getTuyaBleOperator();
        List<ScanDeviceBean> found = new ArrayList<>();
        operator.startLeScan(10000, ScanType.NORMAL, found::add);
        // The main looper is idled so that any scan start posted to it runs before the scanner's
        // callbacks are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<ScanCallback> callbacks = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        // Exactly one registered callback shows that the operator started a single LE scan.
        assertEquals(1, callbacks.size());
        // The bytes are AD structures, each a length, a type and data: a flags entry (length 2,
        // type 1, value 6) and a complete local name (length 5, type 9) holding the four bytes
        // TyBl, which the bean must report as its name.
        byte[] advert = {2, 1, 6, 5, 9, 'T', 'y', 'B', 'l'};
        callbacks.get(0).onScanResult(1, new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"),
                ScanRecord.parseFromBytes(advert), -40, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, found.size());
        assertEquals("AA:BB:CC:DD:EE:01", found.get(0).getMac());
        assertEquals("TyBl", found.get(0).getName());

        operator.stopLeScan();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty callback set shows that stopLeScan unregistered the scan from the shadow
        // scanner.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /** B2: Bluetooth switched off and on through the operator. */
    @Test
    public void bluetoothOnOff() {
        ITuyaBleOperator operator = new TuyaBlePlugin().getTuyaBleOperator();
        assertTrue(operator.isBluetoothOpened());

        assertTrue(operator.closeBluetooth());
        assertFalse(operator.isBluetoothOpened());

        assertTrue(operator.openBluetooth());
        assertTrue(operator.isBluetoothOpened());
    }

    /** B2's error path: the rssi of an address never connected is a failure, with no value. */
    @Test
    public void rssiOfUnconnectedAddressFails() {
        List<String> results = new ArrayList<>();
        new TuyaBlePlugin().getTuyaBleOperator().readBluetoothRssi("AA:BB:CC:DD:EE:09",
                (success, rssi) -> results.add(success + " " + rssi));
        shadowOf(Looper.getMainLooper()).idle();
        // For an address with no link, the callback gets success false and an RSSI of 0.
        assertEquals("[false 0]", results.toString());
    }

    /** B2's error path: with Bluetooth off no scan runs and nothing is reported. */
    @Test
    public void noScanWhileBluetoothIsOff() {
        adapter.disable();
        List<ScanDeviceBean> found = new ArrayList<>();
        new TuyaBlePlugin().getTuyaBleOperator().startLeScan(10000, ScanType.NORMAL, found::add);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue(found.isEmpty());
    }
}
