package standin;

import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the robot's u-blox module (a device, not rebuilt), as the shadow of the GATT link to
 * it. It offers the serial port service with its FIFO and the Device Information service with a
 * readable Model Number String holding its name. Like a phone, the link takes one operation at a
 * time and answers on the main looper. While the FIFO's client configuration descriptor holds the
 * notification value, each FIFO write comes back as a notification (an echo).
 */
@Implements(BluetoothGatt.class)
public class UBloxModule extends ShadowBluetoothGatt {
    private static final UUID SERIAL_PORT = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d701");
    private static final UUID FIFO = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d703");
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

    @RealObject
    private BluetoothGatt gatt;
    private final Handler mainLooper = new Handler(Looper.getMainLooper());
    private boolean busy;

    void start(String address, String name) {
        BluetoothGattCharacteristic fifo = new BluetoothGattCharacteristic(FIFO, PROPERTY_WRITE | PROPERTY_NOTIFY, PERMISSION_WRITE);
        fifo.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, PERMISSION_READ | PERMISSION_WRITE));
        BluetoothGattService serialPort = new BluetoothGattService(SERIAL_PORT, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        serialPort.addCharacteristic(fifo);
        BluetoothGattCharacteristic modelNumber = new BluetoothGattCharacteristic(MODEL_NUMBER, PROPERTY_READ, PERMISSION_READ);
        modelNumber.setValue(name);
        BluetoothGattService deviceInformation = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        deviceInformation.addCharacteristic(modelNumber);
        addDiscoverableService(serialPort);
        addDiscoverableService(deviceInformation);
        allowCharacteristicNotification(fifo);
        mainLooper.post(() -> notifyConnection(address));
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return answer(() -> getGattCallback().onCharacteristicRead(gatt, characteristic, characteristic.getValue(), GATT_SUCCESS));
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        boolean echo = characteristic.getUuid().equals(FIFO) && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                characteristic.getDescriptor(CLIENT_CONFIGURATION).getValue());
        return answer(() -> {
            getGattCallback().onCharacteristicWrite(gatt, characteristic, GATT_SUCCESS);
            if (echo) {
                characteristic.setValue(value);
                getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
            }
        });
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return answer(() -> getGattCallback().onDescriptorWrite(gatt, descriptor, GATT_SUCCESS));
    }

    /**
     * Refuses an operation while the one before still waits for its answer.
     */
    private boolean answer(Runnable callback) {
        if (busy) {
            return false;
        }
        busy = true;
        mainLooper.post(() -> {
            busy = false;
            callback.run();
        });
        return true;
    }
}
