import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvevik.bitmangoext.CrashDialog;
import com.selvevik.bitmangoext.MemoryListener;
import com.selvevik.bitmangoext.NativeInterfaceApplication;
import com.selvevik.gcm.GCMBind;
import com.selvevik.gcm.GCMIntentService;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.SentryServer;

/** Plays the game's scripts' part; Robolectric plays Android's. */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@BeforeClass
	public static void installRuntimeHandler() {
		// Before the application starts, Android's runtime installs a handler that kills the process;
		// this one ends the crash by throwing, so the run goes on.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			throw new IllegalStateException("process killed");
		});
	}

	/**
	 * Waits up to about 10 s (200 × 50 ms) until the "Unity" tag holds count messages in total. On
	 * timeout it returns quietly, so later output may be short.
	 */
	static void awaitUnityMessages(int count) throws InterruptedException {
		for (int i = 0; i < 200 && ShadowLog.getLogsForTag("Unity").size() < count; i++)
			Thread.sleep(50);
	}

	@Test
	public void play() throws Exception {
		// 1. The game starts: Android has created the application from the manifest.
		NativeInterfaceApplication app = (NativeInterfaceApplication) RuntimeEnvironment.getApplication();
		// Creating the game activity sets UnityPlayer.currentActivity, and the trim report below
		// needs it.
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		// Shows the SentrySender that the application installed over the handler above.
		System.out.println("Default uncaught-exception handler: " + Thread.getDefaultUncaughtExceptionHandler());

		// 2. A thread of the game crashes; the report goes to the Sentry server of the manifest's DSN.
		SentryServer server = new SentryServer(8977);
		Thread game = new Thread(() -> {
			throw new IllegalStateException("game crashed");
		});
		game.start();
		// The report is sent during the crash handling, so after join the server has it and can
		// stop.
		game.join();
		server.stop();

		// 3. The crash screen opens from the intent that the crash started; Close finishes it.
		Intent crash = shadowOf(app).getNextStartedActivity();
		CrashDialog dialog = Robolectric.buildActivity(CrashDialog.class, crash).setup().get();
		// The content's first child holds the text area at 0 and the button area at 1.
		ViewGroup outer = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("Crash screen:\n" + ((TextView) ((ViewGroup) outer.getChildAt(0)).getChildAt(0)).getText());
		((ViewGroup) outer.getChildAt(1)).getChildAt(0).performClick();
		System.out.println("Close pressed, finishing: " + dialog.isFinishing());

		// 4. Memory report.
		app.SetListener(new MemoryListener() {
			public void onTrimMemory(int level, String pssMB) {
				System.out.println("Listener: onTrimMemory(" + level + ", " + pssMB + " MB)");
			}

			public void onLowMemory() {
				System.out.println("Listener: onLowMemory()");
			}
		});
		app.StartTraceMemory();
		// GetCurrentPSS stays -1 until the tracer takes its first sample. This loop has no time
		// limit.
		while (app.GetCurrentPSS() == -1)
			Thread.sleep(50);
		System.out.println("GetCurrentPSS: " + app.GetCurrentPSS() + " MB");
		app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		app.onLowMemory();

		// 5. Push registration and unregistration; replies come through UnitySendMessage.
		GCMBind.sendID = "1234567890";
		GCMBind.gameObjectName = "PushReceiver";
		GCMBind.Registrar();
		awaitUnityMessages(1);
		GCMBind.UnRegistrar();
		// The counts add up, so 2 means the unregistration reply came after the registration
		// reply.
		awaitUnityMessages(2);

		// 6. A push message arrives as Google's service broadcasts it.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message", "Your energy is full").putExtra("reward", "gems"));
		// Delivers the broadcast to GCMBroadcastReceiver, which takes a wake lock and starts the
		// service.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric only records the started service, so the service is run here by hand.
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		System.out.println("Notification: title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ " text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
				+ " icon=" + app.getResources().getResourceEntryName(notification.icon));
	}
}
