/*
 * Declares the operations the Unity bridge forwards to a Bluetooth implementation: GATT access by
 * UUID, adapter setup, scanning, bonding, connecting by address and socket, and sending text
 * commands.
 */
package se.brabevan.ex.plugin.bluetooth;

public interface IBluetoothService {
   boolean DiscoverServices();
   String[] GetServicesUuids();
    byte[] GetLastReadCharacteristic(String characteristicUuid);
    String[] GetCharacteristicsList(String uuid);
   void ReadCharacteristic(String serviceUuid, String characteristicUuid);
   void WriteCharacteristic(String serviceUuid, String characteristicUuid, byte[] valueToSend);
    void SetCharacteristicNotification(String serviceUuid, String characteristicUuid, boolean enable);

    void initBluetooth();

    boolean startDiscovery();

    boolean cancelDiscovery();

    boolean isDiscovering();

    String returnBondedDevices();

    boolean createBond(String mac);

    boolean checkIfConnected(String macaddress);

    /**
     * The bridge calls this with a zero-based socket, after subtracting one from Unity's number.
     */
    boolean connectDevice(String macaddress, int socket);

    boolean disconnectDevice(String macaddress, int socket);

    boolean sendCommand(String command, int socket);
}
