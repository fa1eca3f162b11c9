// Stand-in for the Unity engine, the host that loads this plug-in: only the two members the
// plug-in uses. UnitySendMessage logs each message and records it for the example and the tests.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Every message sent, in order, as {gameObject, method, message}. */
	public static final List<String[]> sentMessages = new CopyOnWriteArrayList<String[]>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
		sentMessages.add(new String[] { gameObject, method, message });
	}
}
