package se.brabevan.ex.plugin.bluetooth.bluetooth;

public interface BluetoothPeripheral {
    /**
     * The name the peripheral gives, or null when it gives none.
     */
    String name();
}
