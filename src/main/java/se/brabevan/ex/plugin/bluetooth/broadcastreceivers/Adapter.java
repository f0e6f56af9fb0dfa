package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;

/**
 * Hears the radio switched on or off while the app runs: on, the BLE service is set up again; off,
 * Unity is told.
 */
public class Adapter extends FilteredBroadcastReceiver {
    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            UnityBluetoothBridge.bluetoothServiceBLE.initBluetooth();
        } else if (state == BluetoothAdapter.STATE_OFF) {
            UnityBluetoothBridge.RXCallback("Error: Bluetooth not enabled");
        }
    }
}
