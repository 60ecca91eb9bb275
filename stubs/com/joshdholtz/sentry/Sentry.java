// Stand-in for the Android Sentry client that SentrySender calls; it hands each event on to
// io.sentry's Java SDK, which sends it to the server that the DSN names.
package com.joshdholtz.sentry;

import android.content.Context;

import io.sentry.SentryEvent;
import io.sentry.SentryLevel;

public class Sentry {
	/**
	 * The context is ignored; only the DSN configures the client.
	 */
	public static void init(Context context, String dsn) {
		io.sentry.Sentry.init(options -> options.setDsn(dsn));
	}

	/** Sends the event and waits for it to leave, since a crash kills the process next. */
	public static void captureEvent(SentryEventBuilder builder) {
		io.sentry.Sentry.captureEvent(builder.event);
		io.sentry.Sentry.flush(5000);
	}

	public enum SentryEventLevel {
		ERROR(SentryLevel.ERROR);

		final SentryLevel level;

		SentryEventLevel(SentryLevel level) {
			this.level = level;
		}
	}

	public static class SentryEventBuilder {
		final SentryEvent event = new SentryEvent();

		public SentryEventBuilder setMessage(String message) {
			io.sentry.protocol.Message m = new io.sentry.protocol.Message();
			m.setMessage(message);
			event.setMessage(m);
			return this;
		}

		public SentryEventBuilder setLevel(SentryEventLevel level) {
			event.setLevel(level.level);
			return this;
		}

		public SentryEventBuilder setException(Throwable throwable) {
			event.setThrowable(throwable);
			return this;
		}

		public SentryEventBuilder addTag(String key, String value) {
			event.setTag(key, value);
			return this;
		}
	}
}
