/*
 * Holds a name and address fixed at construction, the address serving as BluetoothDeviceStore's
 * key. A BLE flag is kept alongside them.
 */
package se.brabevan.ex.plugin.bluetooth.utils;

import se.brabevan.ex.plugin.bluetooth.interfaces.BluetoothDeviceRepresentation;

/**
 * A found u-blox module, as the device store keeps it.
 */
public class UBloxDevice implements BluetoothDeviceRepresentation {
    private final String name;
    private final String address;
    /**
     * False until setBleDevice is called.
     */
    private boolean bleDevice;

    public UBloxDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAddress() {
        return address;
    }

    public void setBleDevice(boolean bleDevice) {
        this.bleDevice = bleDevice;
    }
}
