// Stand-in for Unity's UnityPlayer (the engine is the host and is not rebuilt here): the activity that
// the plug-in works on, and a UnitySendMessage that logs the message instead of calling into C#.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
