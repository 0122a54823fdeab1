// Stand-in for Unity's UnityPlayer (the engine is not rebuilt here): only the members the plugin
// classes use. UnitySendMessage logs each message under one tag, so what reached the engine can be read.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + ": " + message);
    }
}
