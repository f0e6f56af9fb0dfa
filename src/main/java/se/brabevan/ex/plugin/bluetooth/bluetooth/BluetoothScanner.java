/*
 * Wraps BluetoothLeScanner. scan clears the earlier results, marks the state SCANNING, starts the
 * platform scan with default settings and tells the delegate. The scan callback wraps each new
 * address in a BluetoothDevice, keeps it and reports it. stop acts only while scanning and reports
 * IDLE. A delegate must be set before scan, since scan and every new result call it without a null
 * check.
 */
package se.brabevan.ex.plugin.bluetooth.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A BLE scan on the adapter. Each peripheral is reported to the delegate once per scan; the found
 * peripherals stay after the scan stops, until the next one starts.
 */
public class BluetoothScanner implements BluetoothCentral {
    private final BluetoothAdapter adapter;
    private BluetoothLeScanner leScanner;
    private Delegate delegate;
    private State state = State.IDLE;
    /**
     * Keyed by address, so a device that advertises repeatedly is kept and reported only the first
     * time; iteration order is the order found.
     */
    private final Map<String, BluetoothPeripheral> foundPeripherals = new LinkedHashMap<>();

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String address = result.getDevice().getAddress();
            // Results arriving after stop are ignored because the state is no longer SCANNING.
            if (state == State.SCANNING && !foundPeripherals.containsKey(address)) {
                BluetoothPeripheral peripheral = new BluetoothDevice(result.getDevice());
                foundPeripherals.put(address, peripheral);
                delegate.centralFoundPeripheral(BluetoothScanner.this, peripheral);
            }
        }
    };

    public BluetoothScanner(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public State getState() {
        return state;
    }

    public List<BluetoothPeripheral> getFoundPeripherals() {
        return new ArrayList<>(foundPeripherals.values());
    }

    /**
     * An empty filter list scans for every peripheral.
     */
    public void scan(List<ScanFilter> filters) {
        foundPeripherals.clear();
        state = State.SCANNING;
        // Fetched anew on each scan; the platform returns null while the radio is off, and the
        // next line would then throw.
        leScanner = adapter.getBluetoothLeScanner();
        leScanner.startScan(filters, new ScanSettings.Builder().build(), scanCallback);
        delegate.centralChangedState(this);
    }

    public void stop() {
        if (state == State.SCANNING) {
            leScanner.stopScan(scanCallback);
            state = State.IDLE;
            delegate.centralChangedState(this);
        }
    }
}
