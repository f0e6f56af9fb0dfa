/*
 * A device's name and address; the address keys the store.
 */
package se.brabevan.ex.plugin.bluetooth.interfaces;

public interface BluetoothDeviceRepresentation {
    String getName();

    String getAddress();
}
