/*
 * Three link states, from no link through connecting to connected.
 */
package se.brabevan.ex.plugin.bluetooth.utils;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
