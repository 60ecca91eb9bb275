// Stand-in for the Unity engine's player: in place of delivering a message to a game object,
// it writes each call to the log (tag "Unity") and to standard output.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + "." + method + "(" + message + ")";
		Log.i("Unity", line);
		System.out.println("Unity: " + line);
	}
}
