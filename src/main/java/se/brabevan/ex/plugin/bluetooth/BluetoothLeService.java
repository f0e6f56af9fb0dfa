/*
 * Wraps one BluetoothGatt connection. connect opens it with the shared callback, which starts
 * service discovery once connected, hands the FIFO characteristic to fifoListener when discovery
 * finds it, and closes the link and passes null on disconnect. Reads, writes and descriptor writes
 * are queued as BooleanSupplier tasks; enqueue starts one when idle, and each completion callback
 * calls next, so they reach BluetoothGatt one after another. Read values and notifications of
 * other characteristics land in readCharacteristics, while FIFO notifications go to
 * UnityBluetoothBridge.RXCallback as text. initialize must come before connect, which uses the
 * stored context and adapter.
 */
package se.brabevan.ex.plugin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import se.brabevan.ex.plugin.bluetooth.interfaces.BluetoothDeviceRepresentation;

/**
 * One GATT link to a u-blox module. BluetoothGatt takes one operation at a time, so reads and
 * writes wait in a queue until the callback of the one before has come.
 */
final class BluetoothLeService {
    static final UUID SERIAL_PORT_SERVICE = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d701");
    static final UUID SERIAL_PORT_FIFO = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d703");
    static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public int socket;
    /**
     * Values read or notified, by characteristic UUID.
     */
    public final Map<String, byte[]> readCharacteristics = new HashMap<>();
    /**
     * Told of the FIFO when the services of the link are found, and of null when the link drops.
     */
    public Consumer<BluetoothGattCharacteristic> fifoListener = fifo -> { };

    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    /**
     * Pending operations in call order; each supplier starts one GATT operation and returns
     * whether BluetoothGatt accepted it.
     */
    private final Queue<BooleanSupplier> operations = new ArrayDeque<>();
    /**
     * True from the moment an operation starts until a completion callback finds the queue empty.
     */
    private boolean busy;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery starts right after connecting, so the FIFO reaches fifoListener without a
            // separate call.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                fifoListener.accept(null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERIAL_PORT_SERVICE);
            // A link without the serial port service, or a service without the FIFO, leaves
            // fifoListener untold; status is not checked.
            BluetoothGattCharacteristic fifo = service == null ? null : service.getCharacteristic(SERIAL_PORT_FIFO);
            if (fifo != null) {
                fifoListener.accept(fifo);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Keyed by UUID.toString, which is lower case, so lookups must use that form.
            readCharacteristics.put(characteristic.getUuid().toString(), characteristic.getValue());
            // Every completion, whatever its status, lets the queue move on; the write and
            // descriptor callbacks below do the same.
            next();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            next();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            next();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // FIFO notifications are forwarded as text decoded with the platform charset; any
            // other notified characteristic is only stored.
            if (characteristic.getUuid().equals(SERIAL_PORT_FIFO)) {
                UnityBluetoothBridge.RXCallback(new String(characteristic.getValue()));
            } else {
                readCharacteristics.put(characteristic.getUuid().toString(), characteristic.getValue());
            }
        }
    };

    /**
     * The adapter may still be null here: BluetoothServiceLE builds a service before initBluetooth
     * finds the adapter, and a new one for each connect.
     */
    boolean initialize(Context context, BluetoothAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
        // Only a null context fails; the adapter is stored as given.
        return context != null;
    }

    void connect(BluetoothDeviceRepresentation device) {
        // Results come to callback; autoConnect false asks for a direct connection attempt.
        gatt = adapter.getRemoteDevice(device.getAddress()).connectGatt(context, false, callback);
    }

    void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    boolean discoverServices() {
        // False without a link or when BluetoothGatt refuses; the services arrive later in
        // onServicesDiscovered.
        return gatt != null && gatt.discoverServices();
    }

    String[] getSupportedGattServiceUuids() {
        if (gatt == null) {
            // Empty rather than null before a link exists, so callers can always take the length.
            return new String[0];
        }
        // Lists only services already discovered.
        return gatt.getServices().stream().map(s -> s.getUuid().toString()).toArray(String[]::new);
    }

    String[] GetCharacteristicsList(String serviceUuid) {
        BluetoothGattService service = findService(serviceUuid);
        if (service == null) {
            return new String[0];
        }
        return service.getCharacteristics().stream().map(c -> c.getUuid().toString()).toArray(String[]::new);
    }

    void readCharacteristic(String serviceUuid, String characteristicUuid) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
        // An unknown service or characteristic makes the call do nothing, with no error.
        if (characteristic != null) {
            // The value comes back later through onCharacteristicRead into readCharacteristics,
            // not as a return value.
            enqueue(() -> gatt.readCharacteristic(characteristic));
        }
    }

    void writeCharacteristic(String serviceUuid, String characteristicUuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
        if (characteristic != null) {
            writeCharacteristic(characteristic, value);
        }
    }

    void setCharacteristicNotification(String serviceUuid, String characteristicUuid, boolean enable) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
        if (characteristic != null) {
            setCharacteristicNotification(characteristic, enable);
        }
    }

    void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        enqueue(() -> {
            // The value is set only when the task leaves the queue, so an earlier queued write to
            // the same characteristic object still sends its own value.
            characteristic.setValue(value);
            return gatt.writeCharacteristic(characteristic);
        });
    }

    /**
     * Notifications reach the app once it registers for them and the module's client configuration
     * descriptor holds the notification value.
     */
    void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIGURATION);
        // Local registration happens at once, outside the queue. The descriptor write is queued
        // only if registration succeeded and a client configuration descriptor exists. gatt is
        // used without a null check, so this overload needs an open link.
        if (gatt.setCharacteristicNotification(characteristic, enable) && descriptor != null) {
            enqueue(() -> {
                // Set at run time for the same reason as in writeCharacteristic.
                descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
            });
        }
    }

    private BluetoothGattService findService(String serviceUuid) {
        // A malformed UUID string makes UUID.fromString throw IllegalArgumentException.
        return gatt == null ? null : gatt.getService(UUID.fromString(serviceUuid));
    }

    private BluetoothGattCharacteristic findCharacteristic(String serviceUuid, String characteristicUuid) {
        BluetoothGattService service = findService(serviceUuid);
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    /**
     * Synchronized with next, so a caller thread and a GATT callback thread cannot both start an
     * operation.
     */
    private synchronized void enqueue(BooleanSupplier operation) {
        operations.add(operation);
        if (!busy) {
            next();
        }
    }

    /**
     * Starts the next operation; one that BluetoothGatt refuses is skipped.
     */
    private synchronized void next() {
        BooleanSupplier operation = operations.poll();
        busy = operation != null;
        // A refused operation gets no callback, so the following one is tried at once: with three
        // queued and the first refused, the second starts within this same call.
        if (busy && !operation.getAsBoolean()) {
            next();
        }
    }
}
