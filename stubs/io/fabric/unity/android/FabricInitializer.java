// Stand-in for Fabric's Unity kit: it only logs that it was called.
package io.fabric.unity.android;

import android.content.Context;
import android.util.Log;

public class FabricInitializer {
	public enum Caller { Android }

	public static void initializeFabric(Context context, Caller caller) {
		Log.i("Fabric", "initializeFabric called by " + caller);
	}
}
