package se.brabevan.ex.plugin.bluetooth.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/**
 * A receiver that names the broadcasts it hears, so the bridge can register it.
 */
public abstract class FilteredBroadcastReceiver extends BroadcastReceiver {
    public abstract IntentFilter getIntentFilter();
}
