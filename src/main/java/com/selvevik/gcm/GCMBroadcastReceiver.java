package com.selvevik.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Receives GCM messages, holds a partial wake lock and starts GCMIntentService with the message;
 * the service calls completeWakefulIntent when done, which releases the lock.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
	// Reference-counted: one acquire per message, one release per completed message.
	private static PowerManager.WakeLock wakeLock;

	@Override
	public void onReceive(Context context, Intent intent) {
		synchronized (GCMBroadcastReceiver.class) {
			// A new lock is made only when none is held. Messages that arrive while one is held
			// add to its count.
			if (wakeLock == null || !wakeLock.isHeld()) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GCMBroadcastReceiver");
			}
			// There is no timeout, so the lock is held until completeWakefulIntent releases it.
			wakeLock.acquire();
		}
		// The copy keeps the action and extras; only the target component changes.
		context.startService(new Intent(intent).setComponent(new ComponentName(context, GCMIntentService.class)));
	}

	/**
	 * The intent is ignored. Each call releases one count, so calls must pair with onReceive
	 * calls.
	 */
	public static void completeWakefulIntent(Intent intent) {
		synchronized (GCMBroadcastReceiver.class) {
			// This check turns an extra call into a no-op instead of an under-locked error.
			if (wakeLock != null && wakeLock.isHeld())
				wakeLock.release();
		}
	}
}
