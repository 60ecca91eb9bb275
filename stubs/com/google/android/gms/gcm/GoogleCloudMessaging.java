// Stand-in for Google's push service: it issues registration IDs on the device itself and reads a
// message's type from the intent, in place of Google's servers.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging instance;
	private final Context context;
	private String registrationId;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		return instance;
	}

	/** Issues an ID for this app and sender, kept until unregister(). */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds.length == 0 || TextUtils.isEmpty(senderIds[0]))
			throw new IOException("INVALID_SENDER");
		if (registrationId == null)
			registrationId = context.getPackageName() + ":" + senderIds[0] + ":" + UUID.randomUUID();
		return registrationId;
	}

	public synchronized void unregister() throws IOException {
		// This never fails, unlike GCM's unregister, which can throw IOException.
		registrationId = null;
	}

	/** GCM sends the type in message_type; a plain message has none. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? "gcm" : type;
	}
}
