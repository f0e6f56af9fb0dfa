/*
 * Drives the bridge from a plain text script under Robolectric. run builds an activity, then reads
 * the calls file line by line, skipping blank and # lines and echoing the rest. A "device" or
 * "bluetooth" line goes to Radio; any other line goes to call, which finds a public method of
 * UnityBluetoothBridge by name and argument count, converts the words, invokes it statically and
 * prints the result. The main looper is idled after every line, so posted scan results and GATT
 * answers arrive before the next line runs.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.brabevan.ex.plugin.bluetooth.UnityBluetoothBridge;
import standin.Radio;

/**
 * Plays Unity's part: runs the calls file named by -Dcalls, one line each. "device ADDRESS [NAME]"
 * puts a stand-in peripheral in range, "bluetooth on|off" switches the stand-in radio, and any other
 * line "METHOD ARG..." calls the bridge's static method by name, as Unity does, and prints what it
 * returned. Between lines the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws Exception {
        // call passes this activity wherever a method takes a Context, so it is set before any
        // line runs.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without -Dcalls the default path is resolved against the working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            String[] words = line.trim().split("\\s+");
            // A blank line still splits to one empty word, so words[0] is always there to test.
            if (line.isBlank() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (words[0].equals("device")) {
                // The third word is optional; without it the peripheral is put in range with a
                // null name.
                Radio.peripheral(words[1], words.length > 2 ? words[2] : null);
            } else if (words[0].equals("bluetooth")) {
                // Any word other than "on" switches the radio off.
                Radio.switchOn(words[1].equals("on"));
            } else {
                call(words);
            }
            // Runs every task posted to the main looper, such as scan results and GATT callbacks,
            // before the next line is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void call(String[] words) throws Exception {
        for (Method method : UnityBluetoothBridge.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // Overloads are told apart only by argument count, and the first match that getMethods
            // returns is called; "METHOD A B" needs a method with two parameters.
            if (method.getName().equals(words[0]) && types.length == words.length - 1) {
                Object[] arguments = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    String text = words[i + 1];
                    // Integer.valueOf throws NumberFormatException on non-numeric text,
                    // Boolean.valueOf gives false for anything but "true" in any case, and byte[]
                    // uses the platform charset; a Context parameter takes the activity in place
                    // of its word.
                    arguments[i] = types[i] == int.class ? Integer.valueOf(text)
                            : types[i] == boolean.class ? Boolean.valueOf(text)
                            : types[i] == byte[].class ? text.getBytes()
                            : types[i] == Context.class ? UnityPlayer.currentActivity : text;
                }
                // The null receiver means only static methods can be called this way.
                Object result = method.invoke(null, arguments);
                if (result instanceof byte[]) {
                    System.out.println("  = " + new String((byte[]) result));
                } else if (result instanceof Object[]) {
                    // Arrays print as a count, then one element per line.
                    System.out.println("  = " + ((Object[]) result).length + " element(s)");
                    Arrays.stream((Object[]) result).forEach(element -> System.out.println("    " + element));
                } else if (method.getReturnType() != void.class) {
                    // A non-void method that returns null prints "= null"; void methods print
                    // nothing.
                    System.out.println("  = " + result);
                }
                return;
            }
        }
        // Reached when no method matches both the name and the word count.
        throw new NoSuchMethodException(words[0]);
    }
}
