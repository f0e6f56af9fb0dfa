package se.brabevan.ex.plugin.bluetooth;

/**
 * Typed callbacks for results from the Bluetooth library: error and success messages, plus float,
 * integer and MeasurementData values.
 */
public interface newPluginCallback {
    /*
     *  Message sent back when there are errors in the Bluetooth library
     */
    void onError(final String message);


    void onSuccess(final String message);

    /*
     *  a generic float array callback
     */
    void floatArrayCallback(final float seq[]);
    /*
     *  a generic float callback
     */
    void floatCallback(final float value);

    /*
     * a generic integer callback
     */
    void integerCallback(final int value);

    /*
     *  a generic custom data callback
     */
    void customDataCallback(final MeasurementData customData);
}
