/*
 * Checks SentrySender's crash path: a thread that throws is reported to a local Sentry server on
 * the DSN's port, CrashDialog starts with the stack trace unless isDeploy is set, and the crash
 * still reaches the handler that was the default before. RUNTIME is installed before each
 * application starts, so SentrySender finds it as that default. runtimeHandled and server.events
 * are shared by all tests and are cleared after each one.
 */
package com.selvevik.bitmangoext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.SentryServer;

@RunWith(RobolectricTestRunner.class)
public class SentrySenderTest {
	// Stands in for the handler that Android's runtime installs before the application starts: it
	// records the crash and ends it by throwing, where Android would kill the process.
	static final List<Throwable> runtimeHandled = new CopyOnWriteArrayList<>();
	static final Thread.UncaughtExceptionHandler RUNTIME = (t, e) -> {
		runtimeHandled.add(e);
		// The JVM ignores an exception thrown by an uncaught-exception handler, so only the
		// crashing thread ends and the test goes on.
		throw new IllegalStateException("process killed");
	};
	static SentryServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(RUNTIME);
		// The port is bound once for the whole class; binding it again while it is open in the
		// same JVM would fail.
		server = new SentryServer(8977); // the port of the manifest's DSN
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void reset() {
		// Putting RUNTIME back replaces this test's SentrySender, so the next test's application
		// finds RUNTIME as the default and not a leftover SentrySender.
		Thread.setDefaultUncaughtExceptionHandler(RUNTIME);
		runtimeHandled.clear();
		server.events.clear();
	}

	private RuntimeException crashAThread() throws InterruptedException {
		RuntimeException boom = new RuntimeException("boom");
		// The crash happens on its own thread so that the default handler receives it, not JUnit.
		Thread game = new Thread(() -> { throw boom; });
		game.start();
		// Waits at most 20 seconds; reporting includes Sentry.captureEvent's flush of up to 5
		// seconds.
		game.join(20000);
		// Exactly one crash must reach RUNTIME, showing that the throwable is passed on after it
		// is reported.
		assertEquals(List.of(boom), runtimeHandled);
		return boom;
	}

	@Test
	public void crashIsReportedToSentryAndStartsCrashDialog() throws Exception {
		RuntimeException boom = crashAThread();

		assertEquals(1, server.events.size());
		JSONObject event = server.events.get(0);
		// The event's message is the top stack frame as text, such as a class, method, file and
		// line.
		assertEquals(boom.getStackTrace()[0].toString(), event.getJSONObject("message").getString("message"));
		assertEquals("error", event.getString("level"));
		JSONObject exception = event.getJSONObject("exception").getJSONArray("values").getJSONObject(0);
		assertEquals("RuntimeException", exception.getString("type"));
		assertEquals("boom", exception.getString("value"));
		JSONObject tags = event.getJSONObject("tags");
		assertEquals("Native", tags.getString("Depth"));
		// MemorySize is only checked to be a positive number.
		assertTrue(Long.parseLong(tags.getString("MemorySize")) > 0);
		assertEquals("GoogleStore", tags.getString("store"));

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CrashDialog.class.getName(), started.getComponent().getClassName());
		// The dialog content starts with the top frame, indented by four spaces and followed by a
		// newline.
		assertTrue(started.getStringExtra("content").startsWith("    " + boom.getStackTrace()[0] + "\n"));
	}

	@Test
	public void deployBuildStartsNoCrashDialog() throws Exception {
		((SentrySender) Thread.getDefaultUncaughtExceptionHandler()).isDeploy = true;
		crashAThread();

		assertEquals(1, server.events.size());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void crashDialogShowsContentDimmedAndCloses() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CrashDialog.class).putExtra("content", "trace");
		CrashDialog dialog = Robolectric.buildActivity(CrashDialog.class, intent).setup().get();

		// The content text sits in body's first child; buttonArea's first child is the Close
		// button.
		assertEquals("trace", ((TextView) dialog.body.getChildAt(0)).getText().toString());
		WindowManager.LayoutParams window = dialog.getWindow().getAttributes();
		assertTrue((window.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
		// The window dims what lies behind it by 0.8.
		assertEquals(0.8f, window.dimAmount, 0);
		dialog.buttonArea.getChildAt(0).performClick();
		assertTrue(dialog.isFinishing());
	}
}
