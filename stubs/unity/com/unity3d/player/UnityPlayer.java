/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer: the game that loads this library brings the
 * real one, so this class is left out of the packaged jar. Only UnitySendMessage, which writes the
 * message to android.util.Log under the game object's name as "method: message".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // This stub only logs; real Unity calls methodName on the named GameObject.
        Log.i(gameObject, methodName + ": " + message);
    }
}
