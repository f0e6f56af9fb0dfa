/*
 * Keeps scanned devices in one static map shared across the package, so every caller sees the same
 * entries. Adding a device whose address is already present replaces it but keeps its first
 * position, as LinkedHashMap does.
 */
package se.brabevan.ex.plugin.bluetooth;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;

import se.brabevan.ex.plugin.bluetooth.interfaces.BluetoothDeviceRepresentation;

/**
 * The devices found by scans, keyed by address: one entry per device, in the order found.
 */
final class BluetoothDeviceStore {
    private static final Map<String, BluetoothDeviceRepresentation> devices = new LinkedHashMap<>();

    static void Clear() {
        devices.clear();
    }

    static void addDevice(BluetoothDeviceRepresentation device) {
        devices.put(device.getAddress(), device);
    }

    static BluetoothDeviceRepresentation getDeviceByAddress(String address) {
        return devices.get(address);
    }

    static ListIterator<BluetoothDeviceRepresentation> getAllDevices() {
        // Walks a copy, so the store can change while a caller iterates.
        return new ArrayList<>(devices.values()).listIterator();
    }
}
