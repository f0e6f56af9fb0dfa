/*
 * Drives UnityBluetoothBridge through its static entry points under Robolectric, with Radio
 * supplying the adapter and peripherals and UBloxModule answering GATT. Before each test,
 * startUnity resets the bridge's static state, builds a fresh activity, and redirects System.out;
 * the assertions show that Unity messages appear there as "object.function: message". It then
 * switches the radio on, puts one named peripheral in range, and calls GetInstance and
 * A_SetupRxCallback. Tests read results through heard, which idles the main looper first, so
 * asynchronous scan and GATT answers are included.
 */
package se.brabevan.ex.plugin.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge.*;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Radio;

/**
 * Each job of the plug-in, called as Unity calls it, against the stand-in radio and u-blox module.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityBluetoothBridgeTest {
    /**
     * Address of the peripheral put in range before every test, under the name ROBOT-1.
     */
    private static final String ROBOT = "AA:BB:CC:00:00:01";
    /**
     * Must match the serial port service and FIFO UUIDs that BluetoothLeService and UBloxModule
     * use.
     */
    private static final String SERIAL_PORT = "2456e1b9-26e2-8f83-e744-f34f01e9d701";
    private static final String FIFO = "2456e1b9-26e2-8f83-e744-f34f01e9d703";
    /**
     * UBloxModule fills this characteristic with the peripheral's name.
     */
    private static final String MODEL_NUMBER = "00002a24-0000-1000-8000-00805f9b34fb";

    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    /**
     * Saved so restoreConsole can put the console back after each test.
     */
    private final PrintStream console = System.out;
    private ActivityController<Activity> activity;

    @Before
    public void startUnity() throws Exception {
        // Each test is a new Unity activity, so the bridge fragment is made anew.
        Field instance = UnityBluetoothBridge.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Reset as well, so no service from an earlier test carries over.
        bluetoothServiceBLE = null;
        activity = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = activity.get();
        // Autoflush puts text in the buffer as soon as it is printed.
        System.setOut(new PrintStream(unity, true));
        // Switching on also broadcasts the state change, so every test starts with the adapter
        // enabled.
        Radio.switchOn(true);
        Radio.peripheral(ROBOT, "ROBOT-1");
        // The object name "Robot" is why messages read "Robot.OnRx: ...".
        GetInstance("Robot", 0);
        A_SetupRxCallback("OnRx");
    }

    @After
    public void restoreConsole() {
        System.setOut(console);
    }

    private String heard() {
        // Returns all text captured since the test began, not only new text; counts and contains
        // checks see earlier messages too.
        shadowOf(Looper.getMainLooper()).idle();
        return unity.toString();
    }

    private int count(String message) {
        // With limit -1, trailing empty parts are kept, so the parts minus one is the number of
        // occurrences: "a x b x" split on "x" gives 3 parts, hence 2. The message is treated as a
        // regular expression.
        return heard().split(message, -1).length - 1;
    }

    private void connect() {
        A_startDiscovery();
        A_connectDevice(ROBOT, 1);
        // Lets the connection callback and service discovery run before the test goes on.
        heard();
    }

    @Test
    public void startAttachesTheBridgeAndClearsTheStore() {
        assertTrue(heard().contains("MessageReceiver.HandleMessage: MADE FIXTURLASERUNITYBRIDGE"));
        assertNotNull(activity.get().getFragmentManager().findFragmentByTag(TAG));
        connect();
        A_startDiscovery();
        // A second GetInstance during a connection is expected to empty everything: no new
        // peripheral is announced, no device is found, and the earlier address can no longer be
        // connected.
        GetInstance("Robot", 0);
        Radio.peripheral("AA:BB:CC:00:00:05", "ROBOT-5");
        assertFalse(heard().contains("ROBOT-5"));
        assertEquals(0, A_getFoundDevices().length);
        assertFalse(A_connectDevice(ROBOT, 1));
    }

    @Test
    public void setupReportsTheRadio() {
        assertTrue(heard().contains("Robot.OnRx: Bluetooth enabled"));
        connect();
        A_startDiscovery();
        A_SetupRxCallback("OnRx");
        Radio.peripheral("AA:BB:CC:00:00:05", "ROBOT-5");
        // A_SetupRxCallback during a scan is expected to end it, so a peripheral put in range
        // afterwards is not announced.
        assertTrue(heard().contains("Robot.OnRx: discovery finished"));
        assertFalse(heard().contains("ROBOT-5"));
        // Disabled through the shadow without a broadcast, so only the next A_SetupRxCallback
        // reports it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        A_SetupRxCallback("OnRx");
        assertTrue(heard().contains("Robot.OnRx: Error: Bluetooth not enabled"));
    }

    @Test
    public void radioSwitchedWhileRunningReachesUnityUntilTheBridgeIsDestroyed() {
        heard();
        Radio.switchOn(false);
        assertEquals(1, count("Error: Bluetooth not enabled"));
        Radio.switchOn(true);
        // Two: one from setup and one after switching back on.
        assertEquals(2, count("Bluetooth enabled\n"));
        assertTrue(A_startDiscovery());
        activity.destroy();
        Radio.switchOn(false);
        // Still one, the earlier error only: once the activity is destroyed, the radio broadcast
        // no longer reaches Unity.
        assertEquals(1, count("Error: Bluetooth not enabled"));
    }

    @Test
    public void unitFilterKeepsTheGoodPatternsAndWarnsOfABadOne() {
        A_SetUnitFilter("A.*;B");
        assertArrayEquals(new String[] {"A.*", "B"}, A_GetUnitFilter());
        // A pattern may match anywhere in the name: "xBx" passes by "B".
        assertTrue(unitFilter("xBx"));
        assertFalse(unitFilter("C"));
        A_SetUnitFilter("C;(;D");
        // A pattern that fails to compile is dropped together with the patterns after it, so
        // "C;(;D" keeps only "C", and the compile error reaches Unity as a WARN message.
        assertArrayEquals(new String[] {"C"}, A_GetUnitFilter());
        assertTrue(heard().contains("Robot.OnRx: WARN:Unclosed group"));
    }

    @Test
    public void logMessagesReachUnityWithOrWithoutDebugOutput() {
        // With debug output off, all three levels are still expected at Unity with their prefixes.
        A_ComDebugOn(false);
        debugLog("d");
        warnLog("w");
        errorLog("e");
        assertTrue(heard().endsWith("Robot.OnRx: DEBUG:d\nRobot.OnRx: WARN:w\nRobot.OnRx: ERROR:e\n"));
    }

    @Test
    public void scanAnnouncesEachNamedPeripheralOncePerScan() {
        GetInstance("Robot", 0);
        // After a fresh GetInstance, discovery and cancel are expected to fail until
        // A_SetupRxCallback is called again.
        assertFalse(A_startDiscovery());
        assertFalse(A_cancelDiscovery());
        A_SetupRxCallback("OnRx");
        // A peripheral with no name is never announced, which is why only two found lines are
        // counted.
        Radio.peripheral("AA:BB:CC:00:00:02", null);
        assertTrue(A_startBleDiscovery());
        assertFalse(A_startDiscovery());
        // Already reported at scan start from setup, so announcing it once shows duplicates within
        // a scan are dropped.
        Radio.peripheral(ROBOT, "ROBOT-1");
        Radio.peripheral("AA:BB:CC:00:00:03", "ROBOT-3");
        assertEquals(1, count("Robot.OnRx: discovery started"));
        assertEquals(1, count("Robot.OnRx: found bt:ROBOT-1;"));
        assertEquals(2, count("found bt:"));
        assertTrue(A_cancelDiscovery());
        assertFalse(A_cancelDiscovery());
        assertEquals(1, count("Robot.OnRx: discovery finished"));
        // Found devices are listed as name;address in the order found.
        assertEquals(Arrays.asList("ROBOT-1;" + ROBOT, "ROBOT-3;AA:BB:CC:00:00:03"), Arrays.asList(A_getFoundDevices()));
        A_startDiscovery();
        // A new scan clears the earlier results, so the same peripheral is announced again.
        assertEquals(2, count("Robot.OnRx: found bt:ROBOT-1;"));
    }

    @Test
    public void connectTakesAFoundAddressOnSocketOne() {
        A_startDiscovery();
        // Expected refusals: an address no scan found, and any socket but 1.
        assertFalse(A_connectDevice("AA:BB:CC:00:00:09", 1));
        assertFalse(A_connectDevice(ROBOT, 2));
        assertTrue(A_connectDevice(ROBOT, 1));
        // False right after the call; the link counts only once the looper has delivered the
        // connection callback.
        assertFalse(A_checkIfConnected(ROBOT));
        heard();
        assertTrue(A_checkIfConnected(ROBOT));
    }

    @Test
    public void checkIsTrueOnlyForTheConnectedAddress() {
        connect();
        assertTrue(A_checkIfConnected(ROBOT));
        assertFalse(A_checkIfConnected("AA:BB:CC:00:00:03"));
    }

    @Test
    public void commandIsSentInChunksAndItsEchoReachesUnity() {
        // Nack before any connection.
        assertEquals("Nack", A_sendCommand("EARLY", 1));
        connect();
        assertEquals("Ack", A_sendCommand("MOVE:ARM=120;SPEED=40;WAIT=1;LIGHT=ON", 1));
        // The echo arrives as two messages split after 20 bytes, so the 37-byte command goes out
        // as chunks of 20 and 17. UBloxModule echoes only while FIFO notifications are on, so
        // connecting is expected to enable them.
        assertTrue(heard().endsWith("Robot.OnRx: MOVE:ARM=120;SPEED=4\nRobot.OnRx: 0;WAIT=1;LIGHT=ON\n"));
    }

    @Test
    public void disconnectEndsTheConnection() {
        connect();
        assertTrue(A_disconnectDevice(ROBOT, 1));
        heard();
        assertFalse(A_checkIfConnected(ROBOT));
        // Nack again once the link is gone.
        assertEquals("Nack", A_sendCommand("LATE", 1));
    }

    @Test
    public void gattAccessOnTheConnectedModule() {
        connect();
        assertTrue(A_DiscoverServices());
        assertTrue(Arrays.asList(A_GetServicesUuids()).containsAll(
                Arrays.asList(SERIAL_PORT, "0000180a-0000-1000-8000-00805f9b34fb")));
        assertArrayEquals(new String[] {FIFO}, A_GetCharacteristicsList(SERIAL_PORT));
        A_ReadCharacteristic("0000180a-0000-1000-8000-00805f9b34fb", MODEL_NUMBER);
        A_SetCharacteristicNotification(SERIAL_PORT, FIFO, false);
        A_WriteCharacteristic(SERIAL_PORT, FIFO, "SILENT".getBytes());
        A_SetCharacteristicNotification(SERIAL_PORT, FIFO, true);
        // Operations queue behind one another, and UBloxModule echoes a FIFO write only while
        // notifications are enabled, so SILENT must not come back while LOUD must.
        A_WriteCharacteristic(SERIAL_PORT, FIFO, "LOUD".getBytes());
        assertTrue(heard().endsWith("Robot.OnRx: LOUD\n"));
        assertFalse(heard().contains("SILENT"));
        // The read value is the peripheral's name, as UBloxModule sets it.
        assertEquals("ROBOT-1", new String(A_GetLastReadCharacteristic(MODEL_NUMBER)));
    }

    @Test
    public void lastReadCharacteristicIsGivenOnce() {
        connect();
        A_ReadCharacteristic("0000180a-0000-1000-8000-00805f9b34fb", MODEL_NUMBER);
        heard();
        assertNotNull(A_GetLastReadCharacteristic(MODEL_NUMBER));
        // A second request for the same UUID returns null, so a value is handed out only once.
        assertNull(A_GetLastReadCharacteristic(MODEL_NUMBER));
    }

    @Test
    public void gattAccessWithoutALinkAnswersEmpty() {
        // Without a link, every call answers false, empty or null, and the void calls must not
        // throw.
        assertFalse(A_DiscoverServices());
        assertEquals(0, A_GetServicesUuids().length);
        assertEquals(0, A_GetCharacteristicsList(SERIAL_PORT).length);
        A_ReadCharacteristic(SERIAL_PORT, FIFO);
        A_WriteCharacteristic(SERIAL_PORT, FIFO, "X".getBytes());
        A_SetCharacteristicNotification(SERIAL_PORT, FIFO, true);
        assertNull(A_GetLastReadCharacteristic(FIFO));
    }
}
