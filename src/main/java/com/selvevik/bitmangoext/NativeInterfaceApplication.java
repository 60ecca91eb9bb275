/*
 * Application subclass that runs at process start. It initialises Fabric and installs a
 * SentrySender, configured from manifest meta-data, as the default uncaught exception handler. It
 * also forwards memory callbacks to an optional MemoryListener. The pss field is shared:
 * onTrimMemory and the tracer thread from StartTraceMemory write it, and GetCurrentPSS reads it.
 * It holds megabytes, or -1 until a reading succeeds. GetPSS goes through
 * UnityPlayer.currentActivity, so it returns -1 while no Unity activity exists.
 */
package com.selvevik.bitmangoext;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import io.fabric.unity.android.FabricInitializer;

public class NativeInterfaceApplication extends Application  {

	/*
	 * get System Memory Information
	 */
	long pss = -1;
	/**
	 * This is set through SetListener. While it is null, the memory callbacks only reach the
	 * superclass.
	 */
	MemoryListener listener;
	Thread memoryTracer;

	// Uncaught exception handler variable
	Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

	boolean sharedPreferenceCracked = false;

	@Override
	public void onCreate() {
		Log.e("NativeInterface", "NativeInterfaceApplication onCreate Called");
		super.onCreate();
		
		FabricInitializer.initializeFabric(this,
				FabricInitializer.Caller.Android);

		// Uncaught exception handler setting
		Log.v("Sentry","Start Routine of Sentry");
		
		uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		
		try {
			// GET_META_DATA is required; without it appinfo.metaData is not filled in.
			ApplicationInfo appinfo = getPackageManager().getApplicationInfo( getPackageName(), PackageManager.GET_META_DATA);
			Bundle metadata = appinfo.metaData;
		
			// SentrySender is constructed before setDefaultUncaughtExceptionHandler runs. Its
			// defaultUEH field initializer therefore captures the handler that was in place, and
			// it calls that handler after reporting. A missing "isDeploy" entry reads as false,
			// which enables the crash dialog.
			Thread.setDefaultUncaughtExceptionHandler(new SentrySender(getApplicationContext(), metadata.getString("sentryKey"), metadata.getBoolean("isDeploy")));
			
		} 
		catch (PackageManager.NameNotFoundException e1) {
			Log.v("Sentry", e1.toString());
		}
	}

	@Override
	public void onTrimMemory(int level) {

		if (listener != null) {
			// Each trim callback takes a fresh reading. Only a positive value is forwarded, so a
			// failed reading (-1) or a process under 1 MB is not reported.
			pss = GetPSS();

			if (pss > 0) {
				listener.onTrimMemory(level, Long.toString(pss));
			}
		}
		super.onTrimMemory(level);

	}

	@Override
	public void onLowMemory() {
		if (listener != null)
			listener.onLowMemory();
		super.onLowMemory();
	}

	public void SetListener(MemoryListener _listener) {
		listener = _listener;
	}

	/**
	 * Only one tracer thread is started per application instance; later calls just log.
	 */
	public void StartTraceMemory() {
		if (memoryTracer != null) {
			Log.d("MemoryTracer", "MemoryTracer aleady running.");
		} else {
			memoryTracer = new Thread(new Runnable() {
				@Override
				public void run() {
					// Refreshes pss about once a second and never exits. An interrupt is only
					// printed, and polling continues.
					while (true) {
						try {
							pss = GetPSS();
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			memoryTracer.start();
		}

	}

	public long GetCurrentPSS() {
		return pss;
	}

	long GetPSS() {
		long value = -1;
		if (UnityPlayer.currentActivity != null) {
			ActivityManager am = (ActivityManager) UnityPlayer.currentActivity
					.getSystemService(Context.ACTIVITY_SERVICE);

			if (am != null) {
				// The query covers only this process's pid, so at most one entry comes back.
				Debug.MemoryInfo[] pmi = am.getProcessMemoryInfo(new int[] {
						android.os.Process.myPid() }
				);
				if (pmi.length > 0) {
					// getTotalPss reports kilobytes, and integer division by 1024 gives whole
					// megabytes. For example, 153600 KB becomes 150 and 1023 KB becomes 0.
					value = pmi[0].getTotalPss() / 1024L;
				}
			}
		}
		return value;
	}
}
