/*
 * Implements the Bluetooth service interface over BLE. Scan results arrive through the central
 * delegate callback, where they are stored and announced to Unity. A single SensorConnection wraps
 * the BluetoothLeService that carries the current link, and the GATT calls go straight to that
 * service. initBluetooth and connectDevice discard that connection and build a new one. A link
 * becomes usable only after the service reports its FIFO characteristic, and sendCommand then
 * writes chunked text to it.
 */
package se.brabevan.ex.plugin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import se.brabevan.ex.plugin.bluetooth.bluetooth.BluetoothCentral;
import se.brabevan.ex.plugin.bluetooth.bluetooth.BluetoothDevice;
import se.brabevan.ex.plugin.bluetooth.bluetooth.BluetoothPeripheral;
import se.brabevan.ex.plugin.bluetooth.bluetooth.BluetoothScanner;
import se.brabevan.ex.plugin.bluetooth.interfaces.BluetoothDeviceRepresentation;
import se.brabevan.ex.plugin.bluetooth.utils.ConnectionState;
import se.brabevan.ex.plugin.bluetooth.utils.PacketChunker;
import se.brabevan.ex.plugin.bluetooth.utils.UBloxDevice;

final class BluetoothServiceLE implements IBluetoothService, BluetoothCentral.Delegate {

    private static final String LOG_TAG = "jryBluetoothService";
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothScanner scanner;
    /**
     * Read once, when the object is built; every SensorConnection made later gets this same
     * activity as its context.
     */
    private Context context = UnityPlayer.currentActivity;
    private static final int maxConnections = 1;
    private SparseArray<BluetoothSocket> sockets = new SparseArray<>();
    /**
     * Field initializers run in textual order, so context is already assigned when it is passed in
     * here.
     */
    private SensorConnection sensorConnection = new SensorConnection(context,0);

    //BLE functions
    @Override
    public boolean DiscoverServices() {
        return sensorConnection.mBluetoothLeService.discoverServices();
    }

    @Override
    public String[] GetServicesUuids() {
        return sensorConnection.mBluetoothLeService.getSupportedGattServiceUuids();
    }

    @Override
    public byte[] GetLastReadCharacteristic(String characteristicUuid) {
        // Each stored value is handed out only once: it is fetched and then removed, so a second
        // call for the same UUID doesn't return these bytes again unless another read stores a new
        // value.
        byte[] ret = sensorConnection.mBluetoothLeService.readCharacteristics.get(characteristicUuid);
        sensorConnection.mBluetoothLeService.readCharacteristics.remove(characteristicUuid);
        Log.d("jry", "data removed from readBuffer key: " + characteristicUuid + ", bufSize: " + sensorConnection.mBluetoothLeService.readCharacteristics.size());
        return ret;
    }

    @Override
    public String[] GetCharacteristicsList(String serviceUuid) {
        return sensorConnection.mBluetoothLeService.GetCharacteristicsList(serviceUuid);
    }
    @Override
    public void ReadCharacteristic(String serviceUuid, String characteristicUuid) {
        sensorConnection.mBluetoothLeService.readCharacteristic(serviceUuid, characteristicUuid);
    }

    @Override
    public void WriteCharacteristic(String serviceUuid, String characteristicUuid, byte[] valueToSend) {
        sensorConnection.mBluetoothLeService.writeCharacteristic(serviceUuid, characteristicUuid, valueToSend);
    }
    @Override
    public void SetCharacteristicNotification(String serviceUuid, String characteristicUuid, boolean enableNotification) {
        sensorConnection.mBluetoothLeService.setCharacteristicNotification(serviceUuid, characteristicUuid, enableNotification);
    }

    @Override
    public void centralChangedState(BluetoothCentral central) {
    }

    @Override
    public void centralFoundPeripheral(BluetoothCentral central, BluetoothPeripheral peripheral) {
        Log.d("jry BrabevanBt DeviceFound", "LE Found a ble device: " + peripheral.name());
        // Peripherals without a name are logged, but they are neither stored nor reported to
        // Unity.
        if (peripheral.name() != null){
            // The peripheral is cast to BluetoothDevice and converted, and the record is flagged
            // as BLE before it enters the shared device store.
            BluetoothDevice device = (BluetoothDevice) peripheral;
            UBloxDevice uBloxDevice = device.toUbloxDevice();
            uBloxDevice.setBleDevice(true);
            BluetoothDeviceStore.addDevice(uBloxDevice);
            // For example, a device named S1 gives the message "found bt:S1;".
            UnityBluetoothBridge.RXCallback("found bt:" + peripheral.name() + ";");
        }
    }

    @Override
    public void initBluetooth() {
        Log.d("jry", "initBluetooth BLE ");
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Check for bluetooth adapter
        if (this.mBluetoothAdapter == null) {
            // Either failure returns before the scanner is made, so startDiscovery keeps returning
            // false until a later call gets past these checks.
            UnityBluetoothBridge.RXCallback("Error: Bluetooth adapter not available");
            return;
        } else if (!this.mBluetoothAdapter.isEnabled()) {
            UnityBluetoothBridge.RXCallback("Error: Bluetooth not enabled");
            return;
        }
        // Rebuilt here because SensorConnection hands mBluetoothAdapter to its service. The
        // adapter is only set a few lines above, after the field initializer has already run.
        // A repeated setup first stops the scan and the link that it replaces.
        cancelDiscovery();
        sensorConnection.mBluetoothLeService.disconnect();
        sensorConnection = new SensorConnection(this.context, 0);
        scanner = new BluetoothScanner(this.mBluetoothAdapter);
        scanner.setDelegate(this);

        UnityBluetoothBridge.RXCallback("Bluetooth enabled");
    }

    /**
     * Returns false while a scan is already running, so a second start does not restart it, and
     * before initBluetooth has made the scanner.
     */
    @Override
    public boolean startDiscovery() {
        Log.d("jry", "startDiscovery BLE");
        if ( this.scanner == null || this.scanner.getState() == BluetoothCentral.State.SCANNING ) {
            return false;
        }

        this.scanner.scan(new ArrayList<>());

        UnityBluetoothBridge.RXCallback("discovery started");

        return true;
    }

    @Override
    public boolean cancelDiscovery() {
        Log.d("jry", "cancelDiscovery BLE");

        // The finished message and the true result come only when a running scan was actually
        // stopped. Because initBluetooth calls this first, the first setup sends no such message.
        if ( this.scanner != null && this.scanner.getState() == BluetoothCentral.State.SCANNING ) {
            this.scanner.stop();
        } else {
            return false;
        }

        UnityBluetoothBridge.RXCallback("discovery finished");

        return true;
    }

    @Override
    public boolean isDiscovering() {
        return this.scanner != null && this.scanner.getState() == BluetoothCentral.State.SCANNING;
    }

    @Override
    public String returnBondedDevices() {
        // Not available for BLE
        return "";
    }

    @Override
    public boolean createBond(String address) {
        // Not available for BLE
        return true;
    }

    /**
     * Searches the sockets array by remote address. The first matching socket decides the result;
     * when none matches, the link that connectDevice made decides.
     */
    @Override
    public boolean checkIfConnected(String address) {
        for(int k = 0; k < this.sockets.size(); k++) {
            BluetoothSocket socket = sockets.valueAt(k);
            if(socket.getRemoteDevice().getAddress().equals(address)) {
                return socket.isConnected();
            }
        }
        // Fallback: the address must equal the stored device's address exactly, and the state must
        // already be CONNECTED, so a link that is still CONNECTING counts as not connected.
        return sensorConnection.mDevice != null && sensorConnection.mDevice.getAddress().equals(address)
                && sensorConnection.mConnectionState == ConnectionState.CONNECTED;
    }

    @Override
    public boolean connectDevice(String address, int socketNumber) {
        Log.d("JRY","btconn try connectDevice BLE " + address + ", " + socketNumber);
        scanner.stop();
        // With maxConn at 0, only socket 0 passes. Coming from the bridge, Unity socket 1 becomes
        // 0 and is accepted, while socket 2 becomes 1 and is rejected.
        int maxConn = 0;

        // Only socket 0 is supported
        if(socketNumber < 0 || socketNumber > maxConn) {
            return false;
        }

        Log.d("JRY","btconn try connectDevice BLE scanner.getFoundPeripherals().size(): " + scanner.getFoundPeripherals().size());
        // Peripherals are checked in scan order, and the address test is a substring match. The
        // first peripheral whose address contains the argument is used, and the loop stops there.
        for(int k = 0; k < scanner.getFoundPeripherals().size(); k++) {
            BluetoothDevice btDevice = (BluetoothDevice) scanner.getFoundPeripherals().get(k);
            UBloxDevice uBloxDevice = btDevice.toUbloxDevice();
            if(uBloxDevice.getAddress().contains(address)) {
                Log.d("JRY","btconn Found requested device to connect in scan results");
                // Each connect disconnects and replaces the previous SensorConnection. The state is
                // set to CONNECTING after connect is called, and sendCommand refuses to send until
                // it reads CONNECTED.
                sensorConnection.mBluetoothLeService.disconnect();
                sensorConnection = new SensorConnection(this.context, socketNumber);
                // The FIFO listener passes this socket number on to setCharacteristicFifo, where
                // it appears in the log lines.
                sensorConnection.mBluetoothLeService.socket = socketNumber;
                sensorConnection.mDevice = btDevice.toUbloxDevice();
                sensorConnection.mBluetoothLeService.connect(sensorConnection.mDevice);
                sensorConnection.mConnectionState = ConnectionState.CONNECTING;
                Log.d("JRY","btconn all set");
                break;
            }
        }

        return true;
    }

    @Override
    public boolean disconnectDevice(String address, int socketNumber) {
        Log.d("JRY","btconn try disconnectDevice");
        if (scanner != null) {
            scanner.stop();
        }
        // Neither the address nor the socket is consulted: the link held by the current
        // SensorConnection is closed, and true is returned. The connection object stays in place,
        // and its state changes only when the FIFO listener receives null.
        sensorConnection.mBluetoothLeService.disconnect();
        return true;
    }

    @Override
    public boolean sendCommand(String command, int conn) {
        if(this.sensorConnection == null) {
            Log.d("jry", "jry bt dual sendCommand BLE. Socket " + conn + " is null");
            return false;
        }

        // Only the FIFO listener sets CONNECTED, and it stores the characteristic first. The
        // CONNECTING state that connectDevice sets is refused here as well.
        if(this.sensorConnection.mConnectionState != ConnectionState.CONNECTED) {
            Log.d("jry", "jry bt dual sendCommand BLE. Socket " + conn + " is not connected");
            return false;
        }

        // getBytes uses the platform default charset (UTF-8 on Android). The bytes are cut with a
        // chunk size of 20, and each chunk is written in array order, with its own
        // writeCharacteristic call, to the stored FIFO characteristic.
        byte[] bytesToSend =  command.getBytes();
        int writeChunkSize = 20;
        byte[][] chunks = PacketChunker.chunkify(bytesToSend, writeChunkSize);

        for (byte[] chunk : chunks) {
            this.sensorConnection.mBluetoothLeService.writeCharacteristic(this.sensorConnection.characteristic, chunk);
        }

        Log.d("jry", "jry bt dual sendCommand BLE. Sent message " + command + " to socket "+ conn);
        return true;
    }

    /**
     * Bundles one BLE link: the service that talks to the device, the device record it was opened
     * for, the FIFO characteristic used for commands, and the state kept by the listener.
     */
    private class SensorConnection {
        private BluetoothDeviceRepresentation mDevice;

        private ConnectionState mConnectionState = ConnectionState.DISCONNECTED;

        public BluetoothGattCharacteristic characteristic;

        public BluetoothLeService mBluetoothLeService;

        private SensorConnection(Context context, int socket){
            mBluetoothLeService = new BluetoothLeService();
            // The link is up once its FIFO is found, and down when the service hands on null.
            mBluetoothLeService.fifoListener = fifo -> {
                // The characteristic is stored before the state becomes CONNECTED, so a caller
                // that reads CONNECTED finds the FIFO already set.
                if (fifo != null) {
                    setCharacteristicFifo(fifo, mBluetoothLeService.socket);
                }
                mConnectionState = fifo == null ? ConnectionState.DISCONNECTED : ConnectionState.CONNECTED;
            };

            // mBluetoothAdapter is the outer field as it stands at this moment. A failed
            // initialize is only reported to Unity: the object is still built and becomes the
            // current connection.
            if (!mBluetoothLeService.initialize(context, mBluetoothAdapter)) {
                UnityBluetoothBridge.RXCallback("Error: Could not initialize bluetooth service.");
            }
        }
    }

    /**
     * Stores the FIFO on the connection held by the outer field when the listener runs, then
     * enables notifications for it. After the branches the field refers to the argument in every
     * case. Exceptions are logged and not rethrown, and the listener still sets CONNECTED
     * afterwards.
     */
    private void setCharacteristicFifo(BluetoothGattCharacteristic characteristic, int socket) {
        Log.d(LOG_TAG, "setCharacteristicFifo, setting blue led, socket " + socket);
        try {
            if (sensorConnection.characteristic == null) {
                sensorConnection.characteristic = characteristic;
            } else if (!sensorConnection.characteristic.equals(characteristic)){
                sensorConnection.characteristic = characteristic;
            }
            sensorConnection.mBluetoothLeService.setCharacteristicNotification(characteristic, true);
        } catch (Exception e){
            Log.e(LOG_TAG, "failed setCharacteristicFifo socket " + socket);
            e.printStackTrace();
        }
    }

}
