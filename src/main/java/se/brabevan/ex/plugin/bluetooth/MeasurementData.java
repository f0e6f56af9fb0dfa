/*
 * Holds one float measurement together with a flag telling whether it is valid.
 */
package se.brabevan.ex.plugin.bluetooth;

public class MeasurementData {
    public float value;
    public boolean isValid;
}
