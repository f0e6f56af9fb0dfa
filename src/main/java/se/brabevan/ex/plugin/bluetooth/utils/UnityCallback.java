/*
 * Sends plug-in messages to Unity through UnityPlayer.UnitySendMessage, addressed by a game object
 * name and a function name fixed at construction; each call sends one message.
 */
package se.brabevan.ex.plugin.bluetooth.utils;

import com.unity3d.player.UnityPlayer;

/**
 * Sends each message to the Unity game object's callback function.
 */
public class UnityCallback implements PluginCallback {
    private final String objectName;
    private final String callbackFunction;

    public UnityCallback(String objectName, String callbackFunction) {
        this.objectName = objectName;
        this.callbackFunction = callbackFunction;
    }

    @Override
    public void call(String message) {
        UnityPlayer.UnitySendMessage(objectName, callbackFunction, message);
    }
}
