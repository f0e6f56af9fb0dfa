package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayer (Unity, a whole engine, is not rebuilt): the activity that Unity
 * runs in, and messages to game objects, printed one line each. The plug-in jar leaves it out.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + "." + method + ": " + message);
    }
}
