/*
 * Adapts Android's BluetoothDevice to BluetoothPeripheral. toUbloxDevice copies its current name,
 * which may be null, and its address into a new UBloxDevice.
 */
package se.brabevan.ex.plugin.bluetooth.bluetooth;

import se.brabevan.ex.plugin.bluetooth.utils.UBloxDevice;

/**
 * A peripheral found by a scan, wrapping Android's device.
 */
public class BluetoothDevice implements BluetoothPeripheral {
    private final android.bluetooth.BluetoothDevice device;

    public BluetoothDevice(android.bluetooth.BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public String name() {
        return device.getName();
    }

    public UBloxDevice toUbloxDevice() {
        return new UBloxDevice(name(), device.getAddress());
    }
}
