/*
 * Keeps a list of active ScanRequests behind a single BluetoothLeScanner scan: the first request
 * that gets in starts the scan, and removing the last one stops it. Adding, ending and delivering
 * are all posted to a main-looper Handler, so they run one at a time on the main thread whichever
 * thread the platform's ScanCallback uses. Each result becomes a ScanLeBean that deliver offers to
 * each request in list order; a scan failure ends every request with onScanCancel.
 */
package com.tuya.sdk.blescan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One LE scan shared by every request: it runs while a request is in; each request ends after its
 * duration (onScanStop) or when removed (onScanCancel). Results reach each request whose filter
 * takes them.
 */
public class TuyaBleScanner implements ITuyaBleScanner {
    /**
     * volatile so the double-checked locking in newInstance never hands out a half-built object.
     */
    private static volatile TuyaBleScanner instance;

    private final Context context;
    /**
     * Main-thread handler that puts every change to requests and every delivery in one order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write so loops over the list see a snapshot while end removes entries from inside
     * the loop, without ConcurrentModificationException.
     */
    private final List<ScanRequest> requests = new CopyOnWriteArrayList<>();
    /**
     * Non-null exactly while a scan is running; startScan and stopScan key off it.
     */
    private BluetoothLeScanner scanner;

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanLeBean bean = new ScanLeBean();
            bean.device = result.getDevice();
            bean.address = result.getDevice().getAddress();
            // Prefers the name in the advertisement and falls back to the device's own name when
            // the record has none.
            bean.name = result.getScanRecord() != null && result.getScanRecord().getDeviceName() != null
                    ? result.getScanRecord().getDeviceName() : result.getDevice().getName();
            bean.rssi = result.getRssi();
            bean.scanRecord = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            // Handed to the main thread so deliver reads the request list in the same order as
            // adds and removals.
            handler.post(() -> deliver(bean));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult r : results) {
                // Batched results are treated as separate single results.
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            handler.post(() -> {
                for (ScanRequest r : requests) {
                    // Each end removes one entry; the removal that empties the list also stops the
                    // scan.
                    end(r, false);
                }
            });
        }
    };

    private TuyaBleScanner(Context context) {
        // Keeps the application context, so a passed Activity is not held by the singleton.
        this.context = context == null ? null : context.getApplicationContext();
    }

    /**
     * Only the context of the first call is used; later arguments are ignored once the instance
     * exists.
     */
    public static TuyaBleScanner newInstance(Context context) {
        if (instance == null) {
            synchronized (TuyaBleScanner.class) {
                if (instance == null) {
                    instance = new TuyaBleScanner(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void addScanRequest(ScanRequest request) {
        if (request == null) {
            return;
        }
        handler.post(() -> {
            // The same instance added twice is ignored, so it gets no second start callback or
            // timer.
            if (requests.contains(request)) {
                return;
            }
            // When no scan can run, the request hears onScanCancel at once and is not kept.
            if (!startScan()) {
                if (request.getResponse() != null) {
                    request.getResponse().onScanCancel();
                }
                return;
            }
            // Added only after the scan is known to run, so deliver never serves a request that
            // was refused.
            requests.add(request);
            if (request.getResponse() != null) {
                request.getResponse().onScanStart();
            }
            if (request.getDuration() > 0) {
                // The timer is not cancelled on removal; if the request is gone when it fires, end
                // finds nothing to remove and does nothing.
                handler.postDelayed(() -> end(request, true), request.getDuration());
            }
        });
    }

    @Override
    public void removeScanRequest(ScanRequest request) {
        // A null or unknown request falls through end's removal check without effect.
        handler.post(() -> end(request, false));
    }

    private void end(ScanRequest request, boolean timedOut) {
        // remove returns false for a request already ended, so each request gets at most one of
        // onScanStop and onScanCancel.
        if (!requests.remove(request)) {
            return;
        }
        // The scan stops before the last request hears its callback.
        if (requests.isEmpty()) {
            stopScan();
        }
        if (request.getResponse() != null) {
            if (timedOut) {
                request.getResponse().onScanStop();
            } else {
                request.getResponse().onScanCancel();
            }
        }
    }

    private void deliver(ScanLeBean bean) {
        for (ScanRequest r : requests) {
            ScanFilter filter = r.getScanFilter();
            if (filter != null) {
                // Called for every filter on every result, its return value unused, before filter
                // decides on delivery.
                filter.filterOnly(bean);
            }
            // A request with no filter receives every device; all requests share the same bean, so
            // a parseObject set by one filter is seen by later ones.
            if ((filter == null || filter.filter(bean)) && r.getResponse() != null) {
                r.getResponse().onDeviceFounded(bean);
            }
        }
    }

    private boolean startScan() {
        // A running scan is shared, so later requests just join it.
        if (scanner != null) {
            return true;
        }
        BluetoothManager manager = context == null ? null
                : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // Fails when Bluetooth is off or the LE scanner is not available.
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            return false;
        }
        scanner = adapter.getBluetoothLeScanner();
        try {
            // Starts with no filters and default settings; request filters are applied only in
            // deliver.
            scanner.startScan(callback);
        } catch (SecurityException e) {
            // Cleared so a later request tries to start the scan again.
            scanner = null;
            return false;
        }
        return true;
    }

    private void stopScan() {
        if (scanner != null) {
            try {
                scanner.stopScan(callback);
            } catch (SecurityException | IllegalStateException ignored) {
            }
            // Cleared even when stopScan threw, so the next startScan begins a new scan.
            scanner = null;
        }
    }
}
