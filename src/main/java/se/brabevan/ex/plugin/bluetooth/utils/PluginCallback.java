package se.brabevan.ex.plugin.bluetooth.utils;

/**
 * Receives the text messages that the plug-in sends back to its caller.
 */
public interface PluginCallback {
    void call(String message);
}
