/*
 * Gives Unity static entry points for Bluetooth and sends results back as text messages.
 * GetInstance must come first: it attaches the fragment once and makes a new BLE service on every
 * call. The fragment's onCreate and onDestroy register and unregister the broadcast receivers.
 * A_SetupRxCallback then installs the Unity callback and initialises the service. The GATT,
 * discovery, connection and send methods forward to that service, and addresses are checked
 * against BluetoothDeviceStore before connecting or disconnecting.
 */
package se.brabevan.ex.plugin.bluetooth;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;

import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.Adapter;
import se.brabevan.ex.plugin.bluetooth.broadcastreceivers.FilteredBroadcastReceiver;
import se.brabevan.ex.plugin.bluetooth.interfaces.BluetoothDeviceRepresentation;
import se.brabevan.ex.plugin.bluetooth.utils.PluginCallback;
import se.brabevan.ex.plugin.bluetooth.utils.UnityCallback;

public class UnityBluetoothBridge extends Fragment
{
    private static UnityBluetoothBridge instance;
    public static String unityObjectName;

    /**
     * Replaced on each GetInstance call; the forwarding methods dereference it, so GetInstance
     * must be called before any of them.
     */
    public static IBluetoothService bluetoothServiceBLE;
    public static PluginCallback callback;


    /**
     * Holds the regex patterns set by A_SetUnitFilter; while the list is empty, unitFilter lets
     * every name pass.
     */
    private static List<Pattern> unitFilters = new ArrayList<>();
    public static String TAG = "UnityBluetoothBridge";
    public static boolean debugOn = true;

    private static FilteredBroadcastReceiver[] receivers =  { new Adapter()};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        for (FilteredBroadcastReceiver filter : receivers) {
            getActivity().registerReceiver(filter, filter.getIntentFilter());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (FilteredBroadcastReceiver filter : receivers) {
            getActivity().unregisterReceiver(filter);
        }
    }

    /**
     * Makes one pattern per semicolon-separated segment, so "S1;S2" gives two. If a segment is not
     * a valid regex, the exception is reported through warnLog: patterns compiled before it are
     * kept and the rest are dropped. An interior empty segment, as in "a;;b", gives an empty
     * pattern that matches every name.
     */
    public static void A_SetUnitFilter(String filterString) {
        unitFilters.clear();

        try {

            String[] segments = filterString.split(";");
            for (String segment :
                    segments) {
                unitFilters.add(Pattern.compile(segment));
                debugLog("Bluetooth Unit Filter " + segment);
            }
        } catch (Exception e) {
            warnLog(e.getMessage());
        }
    }

    public static String[] A_GetUnitFilter() {
        String[] filters = new String[unitFilters.size()];
        for (int i = 0; i < unitFilters.size(); i++) {
            filters[i] = unitFilters.get(i).pattern();
            debugLog("Bluetooth Unit Filter " + filters[i]);
        }

        return filters;
    }

    /**
     * A name passes when no filter is set, or when at least one pattern is found anywhere in it,
     * because find() matches substrings; for example, pattern S1 accepts XS1-2.
     */
    public static boolean unitFilter(String unitName) {
        if(unitFilters == null) return true;
        if(unitFilters.size() == 0) return true;

        return unitFilters.stream().filter(p -> p.matcher(unitName).find()).count() > 0;
    }

    public static void debugLog(String msg) {
        if (debugOn) {
            Log.d(TAG, unityObjectName + " " + msg);
        }
        // The message goes to Unity whether or not debugOn is set, and the same holds for warnLog
        // and errorLog; the flag only controls the Android log.
        RXCallback("DEBUG:" + msg);
    }

    public static void warnLog(String msg) {
        if (debugOn) {
            Log.w(TAG, unityObjectName + " " + msg);
        }
        RXCallback("WARN:" + msg);
    }
    public static void errorLog(String msg) {
        if (debugOn) {
            Log.e(TAG, unityObjectName + " " + msg);
        }
        RXCallback("ERROR:" + msg);
    }

    /**
     * Every call clears the device store and creates a new BLE service, once the one before has
     * stopped its scan and link, while the fragment is created and attached only once.
     * bluetoothType is only logged.
     */
    public static UnityBluetoothBridge GetInstance(String objectName, int bluetoothType) {
        Log.d(TAG, "GetInstance:" + objectName + ", Mode: " + ((bluetoothType == 0) ? "BLE" : "Classic"));
        unityObjectName = objectName;
        // The store is emptied on every call, so devices must be found again before
        // A_connectDevice accepts their addresses.
        BluetoothDeviceStore.Clear();
        if (instance == null) {
            instance = new UnityBluetoothBridge();
            Log.d(TAG, UnityPlayer.currentActivity.getLocalClassName());
            UnityPlayer.UnitySendMessage("MessageReceiver", "HandleMessage", "MADE FIXTURLASERUNITYBRIDGE");
            // Committing this transaction leads to onCreate, which registers the receivers.
            UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();
        }
        if (bluetoothServiceBLE != null) {
            // The old service stops its scan and its link before it is replaced. A null address is
            // accepted because the LE disconnect does not read its arguments.
            bluetoothServiceBLE.cancelDiscovery();
            bluetoothServiceBLE.disconnectDevice(null, 0);
        }
        // BLE is used for every mode
        bluetoothServiceBLE = new BluetoothServiceLE();

        return instance;
    }

    /**
     * This can be called by the services
     */
    public static void RXCallback(String message) {
        // The static field is read once into a local, so the null check and the call use the same
        // reference even if the field is replaced in between.
        PluginCallback callback = UnityBluetoothBridge.callback;
        if (callback != null) {
            callback.call(message);
        }
    }
    //BLE functions
    public static String[] A_GetServicesUuids()  {
       return bluetoothServiceBLE.GetServicesUuids();
    }

    public static boolean A_DiscoverServices()  {
        return bluetoothServiceBLE.DiscoverServices();
    }

    public static String[] A_GetCharacteristicsList(String serviceUuid) {
        return bluetoothServiceBLE.GetCharacteristicsList(serviceUuid);
    }

    public static byte[] A_GetLastReadCharacteristic(String characteristicUuid) {
        return bluetoothServiceBLE.GetLastReadCharacteristic(characteristicUuid);
    }
    public static void A_ReadCharacteristic(String serviceUuid, String characteristicUuid) {
        bluetoothServiceBLE.ReadCharacteristic(serviceUuid, characteristicUuid);
    }

    public static void A_WriteCharacteristic(String serviceUuid, String characteristicUuid, byte[] valueToSend) {
        bluetoothServiceBLE.WriteCharacteristic(serviceUuid, characteristicUuid, valueToSend);
    }

    public static void A_SetCharacteristicNotification(String serviceUuid, String characteristicUuid, boolean enableNotification) {
        bluetoothServiceBLE.SetCharacteristicNotification(serviceUuid, characteristicUuid, enableNotification);
    }

    public static void A_ComDebugOn(boolean on) {
        debugOn = on;
        if (on) {
            Log.d(TAG, "Debug output is enabled");
        }
    }

    public static void A_SetupRxCallback(String callbackFunction) {
        // The callback is set before initBluetooth, so the setup messages that initBluetooth sends
        // reach Unity. unityObjectName must already have been set by GetInstance.
        callback = new UnityCallback(unityObjectName, callbackFunction);
        bluetoothServiceBLE.initBluetooth();
    }

    public static boolean A_startDiscovery()
    {
        return bluetoothServiceBLE.startDiscovery();
    }

    public static boolean A_startBleDiscovery()
    {
        return bluetoothServiceBLE.startDiscovery();
    }

    public static boolean A_cancelDiscovery() {
        return bluetoothServiceBLE.cancelDiscovery();
    }

    public static String[] A_getFoundDevices()
    {
        // Each entry is the name, a semicolon and the address, in store order.
        List<String> devices = new LinkedList<>();
        ListIterator<BluetoothDeviceRepresentation> it = BluetoothDeviceStore.getAllDevices();

        while(it.hasNext()){
            BluetoothDeviceRepresentation dev = it.next();
            devices.add(dev.getName() + ";" + dev.getAddress());
        }

        return devices.toArray(new String[0]);
    }

    public static boolean A_connectDevice(String address, int socket) {
        // Unity numbers sockets from 1 and the service numbers them from 0, so socket 1 becomes 0;
        // the log prints the converted number.
        Log.d("jry", "A_connectDevice BT " + address +", socket: " + (socket - 1));
        // Only addresses already in the device store can be connected, such as those added from
        // scan results since the last GetInstance.
        if(BluetoothDeviceStore.getDeviceByAddress(address) == null) {
            Log.d(TAG, "jry bt dual A_connectDevice. Could not find device with address " + address + " in device store");
            return false;
        }

        return bluetoothServiceBLE.connectDevice(address, socket - 1);
    }

    public static boolean A_disconnectDevice(String address, int socket) {
        if(BluetoothDeviceStore.getDeviceByAddress(address) == null) {
            Log.d(TAG, "jry bt dual A_connectDevice. Could not find device with address " + address + " in device store");
            return false;
        }

        return bluetoothServiceBLE.disconnectDevice(address, socket - 1);
    }

    public static boolean A_checkIfConnected(String address) {
        return bluetoothServiceBLE.checkIfConnected(address);
    }

    public static String A_sendCommand(String command, int socket){
        // The socket is shifted to zero-based, as it is for connecting, and the boolean result
        // becomes the text Ack or Nack for Unity.
        boolean ok =  bluetoothServiceBLE.sendCommand(command, socket - 1);

        if(ok) {
            return "Ack";
        }

        return "Nack";
    }

    public static String A_getInternalName(){
        return "NA";
    }

    public static String A_getInternalAddress(){
        return "NA";
    }

    public static boolean displayLocationSettingsRequest(Context context) {
        return true;
    }

}
