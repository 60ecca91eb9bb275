/*
 * Checks NativeInterfaceApplication under Robolectric: starting it installs a SentrySender as the
 * default uncaught-exception handler and calls Fabric, onTrimMemory and onLowMemory reach a
 * MemoryListener, and StartTraceMemory samples PSS on a single tracer thread. setUp clears
 * UnityPlayer.currentActivity and registers a listener that appends each report to heard. Each
 * test then decides whether a game activity exists by building UnityPlayerActivity or not.
 */
package com.selvevik.bitmangoext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceApplicationTest {
	final List<String> heard = new ArrayList<>();
	NativeInterfaceApplication app;

	@Before
	public void setUp() {
		// The field is static and UnityPlayerActivity.onCreate sets it, so an activity from an
		// earlier test could otherwise still be there when trimWithoutGameActivityPassesNothing
		// runs.
		UnityPlayer.currentActivity = null;
		app = (NativeInterfaceApplication) RuntimeEnvironment.getApplication();
		app.SetListener(new MemoryListener() {
			public void onTrimMemory(int level, String pssMB) {
				// Trim reports are recorded as level:pss, e.g. 10:42 for TRIM_MEMORY_RUNNING_LOW
				// at 42 MB, which the trim test splits on the colon.
				heard.add(level + ":" + pssMB);
			}

			public void onLowMemory() {
				heard.add("low");
			}
		});
	}

	@Test
	public void startInstallsSentrySenderFromManifest() {
		// No test here installs a handler, so a SentrySender found as the default must come from
		// the application's start.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof SentrySender);
		SentrySender sender = (SentrySender) Thread.getDefaultUncaughtExceptionHandler();
		assertFalse(sender.isDeploy);
		// The first Fabric log line shows that initializeFabric ran with Caller.Android.
		assertEquals("initializeFabric called by Android", ShadowLog.getLogsForTag("Fabric").get(0).msg);
	}

	@Test
	public void trimPassesLevelAndPssInMB() {
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		// Reads the expected PSS in KB through the same ActivityManager call, before the trim.
		long kb = ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.getProcessMemoryInfo(new int[] { android.os.Process.myPid() })[0].getTotalPss();

		app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);

		assertEquals(1, heard.size());
		String[] got = heard.get(0).split(":");
		assertEquals(String.valueOf(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW), got[0]);
		// The reported value is compared as whole MB with a delta of 32 for memory the JVM takes
		// between the two readings; e.g. 81920 KB expects 80 and accepts 48 through 112.
		assertEquals(kb / 1024, Long.parseLong(got[1]), 32);
	}

	@Test
	public void trimWithoutGameActivityPassesNothing() {
		app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		app.onLowMemory();
		// With no current activity, onTrimMemory reports nothing while onLowMemory still does, so
		// only low is heard.
		assertEquals(List.of("low"), heard);
	}

	@Test
	public void traceSamplesPssOnceStarted() throws InterruptedException {
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		// Before StartTraceMemory there is no sample yet, and GetCurrentPSS returns -1.
		assertEquals(-1, app.GetCurrentPSS());

		app.StartTraceMemory();
		Thread tracer = app.memoryTracer;
		app.StartTraceMemory();
		// A second start must keep the same tracer thread rather than start another one.
		assertSame(tracer, app.memoryTracer);
		// Polls up to 100 times at 50 ms, about five seconds, for the first sample.
		for (int i = 0; i < 100 && app.GetCurrentPSS() == -1; i++)
			Thread.sleep(50);
		assertTrue(app.GetCurrentPSS() > 0);
	}
}
