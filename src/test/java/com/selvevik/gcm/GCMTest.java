/*
 * Checks the push path through GCMBind, GCMBroadcastReceiver and GCMIntentService under
 * Robolectric, reading the game's replies from the Unity log tag that UnityPlayer.UnitySendMessage
 * writes. startGame builds UnityPlayerActivity so that a game activity exists, and names the
 * receiving object Push, which prefixes every reply. Registration and unregistration reply from a
 * background task, so reply polls the log for them. receive plays Android's part: it delivers the
 * broadcast, runs the started service by hand and checks the wake lock before and after.
 */
package com.selvevik.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GCMTest {
	Application app;

	@Before
	public void startGame() {
		app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		GCMBind.gameObjectName = "Push";
	}

	/** The first message sent to the game, waiting for the background task that sends it. */
	private String reply() throws InterruptedException {
		// Polls up to 200 times at 50 ms, about ten seconds; if no line arrives by then, get(0)
		// throws.
		for (int i = 0; i < 200 && ShadowLog.getLogsForTag("Unity").isEmpty(); i++)
			Thread.sleep(50);
		return ShadowLog.getLogsForTag("Unity").get(0).msg;
	}

	@Test
	public void registrationSendsIssuedId() throws Exception {
		GCMBind.sendID = "1234";
		GCMBind.Registrar();
		String reply = reply();
		// GoogleCloudMessaging keeps one instance and reuses its ID until unregister, so
		// registering again here returns the ID that was sent, not a new one.
		assertEquals("Push.remoteRegistrationDidSucceed(" + GoogleCloudMessaging.getInstance(app).register("1234") + ")", reply);
	}

	@Test
	public void registrationWithoutSenderFailsAfterThreeAttempts() throws Exception {
		// With a null sender, register throws an IOException with the message INVALID_SENDER, and
		// that message ends up in the fail reply.
		GCMBind.sendID = null;
		GCMBind.Registrar();
		assertEquals("Push.remoteRegistrationDidFail(INVALID_SENDER)", reply());
		// Three failure lines under GCMBind before the single fail reply show how many attempts
		// are made.
		assertEquals(3, ShadowLog.getLogsForTag("GCMBind").stream().filter(l -> l.msg.startsWith("Push register is failed")).count());
	}

	@Test
	public void unregistrationSucceeds() throws Exception {
		GCMBind.UnRegistrar();
		// Unregistration only clears the stored ID, so it succeeds even when nothing was
		// registered.
		assertEquals("Push.remoteUnRegistrationDidSucceed(Unregistered)", reply());
	}

	/** Android's part: delivers the broadcast, then runs the service that the receiver started. */
	private ShadowNotificationManager receive(Intent message) {
		// Uses the action that Google's service broadcasts for an incoming message.
		app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
		// Idling the main looper runs onReceive, which acquires the wake lock and starts the
		// service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// The lock must already be held between delivery and handling.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
		// Handling must end in completeWakefulIntent, which releases the one hold taken for this
		// message.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void gcmMessageReachesGameAndPostsNotification() throws Exception {
		ShadowNotificationManager notifications = receive(new Intent().putExtra("message", "Hello").putExtra("gift", "gold"));

		String reply = reply();
		assertTrue(reply.startsWith("Push.remoteNotificationWasReceived("));
		// The JSON is the text between the first opening parenthesis and the final character.
		JSONObject json = new JSONObject(reply.substring(reply.indexOf('(') + 1, reply.length() - 1));
		// Exactly the two extras are passed on, e.g. message Hello and gift gold.
		assertEquals(2, json.length());
		assertEquals("Hello", json.getString("message"));
		assertEquals("gold", json.getString("gift"));

		Notification notification = notifications.getNotification(0);
		assertEquals("BitmangoExt", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		int icon = app.getResources().getIdentifier("icon_noti", "drawable", app.getPackageName());
		// getIdentifier returns 0 for a missing drawable, so checking for nonzero first keeps a
		// missing resource from matching an unset icon.
		assertNotEquals(0, icon);
		assertEquals(icon, notification.icon);
		// Auto-cancel removes the notification once it is tapped.
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// Tapping the notification opens UnityPlayerActivity.
		assertEquals(UnityPlayerActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void otherMessageTypesAreDropped() {
		// getMessageType returns deleted_messages here instead of gcm, so nothing is sent to the
		// game and no notification is posted.
		ShadowNotificationManager notifications = receive(new Intent().putExtra("message_type", "deleted_messages"));
		assertEquals(List.of(), ShadowLog.getLogsForTag("Unity"));
		assertEquals(0, notifications.size());
	}
}
