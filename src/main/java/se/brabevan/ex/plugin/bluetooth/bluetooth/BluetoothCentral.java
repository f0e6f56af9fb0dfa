package se.brabevan.ex.plugin.bluetooth.bluetooth;

/**
 * The phone's side of BLE: it scans for peripherals and tells its delegate what it finds.
 */
public interface BluetoothCentral {
    enum State {
        IDLE,
        SCANNING
    }

    interface Delegate {
        void centralChangedState(BluetoothCentral central);

        void centralFoundPeripheral(BluetoothCentral central, BluetoothPeripheral peripheral);
    }

    State getState();
}
